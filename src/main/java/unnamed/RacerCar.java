/*
 * Player car that turns latched key input into steering, braking, driving, item use and respawns,
 * then moves the car along the current waypoint. update runs simulate only while phase is 0, and
 * always refreshes the world and the camera. simulate goes in a fixed order: it latches input,
 * steers and accelerates, collects pickup points from the select screen, handles collisions and
 * items, and sends the car back to the fallback waypoint on request or when it faces the wrong
 * way. It then moves the car or slides it along the border, ticks the item effects and ages
 * skidMarks. Each skid mark is a short[] {surface, counter, level}.
 */
package unnamed;

import java.util.Vector;

public final class RacerCar extends Engine {
    
    public Vector skidMarks;
    
    private Waypoint fallbackWaypoint;
    
    public byte phase;
    
    public boolean wrongWay;
    
    private short respawnTimer;
    
    private byte steering;
    
    public RacerCar() {
        segment = 1;
        skidMarks = new Vector();
    }
    
    public final void resetState() {
        speed = 0.0F;
        wheelAngle = 0.0F;
        position = Config.START_POS.copy();
        heading = Config.START_DIR.copy();
        budget = 0;
        for (int i = 0; i < animations.length; i++) {
            fill(animations[i], 0, 0, animations[i].length);
        }
        for (int i = 0; i < lapTimes.length; i++) {
            fill(lapTimes[i], 0, 0, lapTimes[i].length);
        }
        for (int i = 0; i < 2; i++) {
            // Only rows 0 and 1 of itemSlots are set to -1 here. start instead fills every row of
            // a new 3x2 array with -1.
            fill(itemSlots[i], -1, 0, itemSlots[i].length);
        }
        collisions = 0;
        for (int i = 0; i < itemEffects.length; i++) {
            // In cheat mode, effects 0, 1, 4, 5 and 6 keep their state. Otherwise all 8 are
            // disabled.
            if (!KartGame.cheatMode || i != 0 && i != 1 && i != 4 && i != 5 && i != 6) {
                itemEffects[i].setEnabled(false);
            }
        }
        checkpoint = 0;
        swapped = false;
        trackLocked = false;
        // The camera is set to the reset position and heading in the same call, so it follows the
        // car from the start point.
        camera.eye.set(position);
        camera.target.set(heading);
        camera.snapToTarget();
    }
    
    public final boolean start(int stage) {
        // When the base init fails, start returns false before itemSlots is rebuilt and before
        // phase is set.
        if (!super.init(stage, 2, (int) KartGame.getInstance().recordSlots.startY())) {
            return false;
        }
        setStart(KartGame.getInstance().recordSlots.startX, KartGame.getInstance().recordSlots.startY());
        itemSlots = new short[3][2];
        for (int i = 0; i < itemSlots.length; i++) {
            fill(itemSlots[i], -1, 0, itemSlots[i].length);
        }
        // Phase 0 is the only phase in which update runs simulate.
        phase = 0;
        return true;
    }
    
    public final void update(int elapsed) {
        if (phase == 0) {
            simulate(elapsed);
        }
        updateWorld();
        updateCamera(elapsed);
    }
    
    public final void setSteering(byte steering) {
        // Nothing changes unless the value differs and state is at most 7. Values 3 and 4 (the
        // wheel at full lock) record the speed and heading at that moment as the drift state.
        if (this.steering != steering && state <= 7) {
            this.steering = steering;
            if (this.steering > 2) {
                driftSpeed = speed;
                driftHeading = heading.copy();
            }
            if (state < 7) {
                // Straight uses animation 3. Steering values 1 and 3 share animation 5, and 2 and
                // 4 share animation 4. State 7 changes the value without changing the animation.
                switch (this.steering) {
                    case 0:
                        setAnimation((byte) 3, (byte) 1, (byte) 1);
                        return;
                    case 1:
                    case 3:
                        setAnimation((byte) 5, (byte) 1, (byte) 1);
                        break;
                    case 2:
                    case 4:
                        setAnimation((byte) 4, (byte) 1, (byte) 1);
                        return;
                }
            }
        }
    }
    
    public final void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
        // Only waypoints with index up to 6 become the respawn fallback, so a respawn returns to
        // the last such waypoint set.
        if (this.waypoint.index <= 6) {
            fallbackWaypoint = this.waypoint;
        }
    }
    
    public final int getSpeedKmh() {
        // For example, kmh 100 reports 172.
        return (int) (kmh * 1.728);
    }
    
    private boolean isOnTrack(float distance) {
        // The probe point is distance ahead along moveDirection. It counts as on track only if the
        // current waypoint contains it.
        Config target = VecMath.add(position, VecMath.scale(moveDirection, distance));
        if (!waypoint.contains(target)) {
            return false;
        }
        return true;
    }
    
    /**
     * Splits speed into a part along the piece's direction and a part across it. Pieces with index
     * up to 6 use forward. Others use the tangent at the car, found by crossing the vector to
     * centre with UP. The dot product is clamped to at least 0.7. For example, speed 10 and dot
     * 0.9 give 9 and about 4.36. Only curved pieces return a non-zero headingDot.
     */
    private float computeSteer(float[] result) {
        float headingDot = 0.0F;
        Config dir;
        if (waypoint.index <= 6) {
            dir = waypoint.forward.copy();
        } else {
            Config subtract;
            dir = VecMath.cross(subtract = VecMath.subtract(waypoint.centre, position), Config.UP);
            headingDot = subtract.dot(heading);
        }
        float angle;
        if ((angle = dir.dot(heading)) < 0.7F) {
            angle = 0.7F;
        }
        result[0] = speed * Math.abs(angle);
        result[1] = (float) (speed * Math.sqrt(1.0F - angle * angle));
        return headingDot;
    }
    
    private void simulate(int elapsed) {
        advance();
        if (state != 12) {
            applyFriction(elapsed);
        }
        if (state > 7) {
            wheelAngle = 0.0F;
        } else if (wasReleased(49232)) {
            wheelAngle = 0.0F;
        } else if (budget > 0 && (swapped ? isKeyDown(32832) : isKeyDown(16400))) {
            if (wheelAngle > -maxSteer) {
                setSteering((byte) 2);
                // The step is capped at 100 ms, so a 250 ms frame still turns the wheel by only
                // steerRate.
                int step = elapsed > 100 ? 100 : elapsed;
                wheelAngle -= this.steerRate * step / 100.0F;
            } else {
                setSteering((byte) 4);
            }
        } else if (budget > 0 && (swapped ? isKeyDown(16400) : isKeyDown(32832))) {
            if (wheelAngle < maxSteer) {
                setSteering((byte) 1);
                int step = elapsed > 100 ? 100 : elapsed;
                wheelAngle += this.steerRate * step / 100.0F;
            } else {
                setSteering((byte) 3);
            }
        } else {
            setSteering((byte) 0);
        }
        if (state <= 7) {
            // 8448 is the braking mask. Braking at zero or negative speed pins the speed to 0
            // instead of acting.
            if (isKeyDown(8448)) {
                if (speed > 0.0F) {
                    setAction((byte) 2);
                } else {
                    speed = 0.0F;
                }
            } else {
                // The bitwise test equals state < 7 && steering == 0. Otherwise driftSpeed grows
                // by accelRate per second; for example, accelRate 2 over 50 ms adds 0.1.
                if (driftSpeed <= 0.0F && ((state < 7 ? 1 : 0) & (steering == 0 ? 1 : 0)) != 0) {
                    setAction((byte) 1);
                } else {
                    driftSpeed += accelRate * elapsed / 1000.0F;
                }
                if (speed < 0.0F) {
                    speed = 0.0F;
                }
            }
        }
        // Values 1 and 2 apply the current wheelAngle. At full lock, 3 and 4 apply maxSteer scaled
        // by elapsed / 100 and also trigger actions 4 and 5.
        switch (steering) {
            case 1:
                applySteer(wheelAngle);
                break;
            case 2:
                applySteer(wheelAngle);
                break;
            case 3:
                applySteer(maxSteer * elapsed / 100.0F);
                setAction((byte) 4);
                break;
            case 4:
                applySteer(-maxSteer * elapsed / 100.0F);
                setAction((byte) 5);
        }
        float[][] trackPoints = ((SelectScreen) KartGame.getInstance().screen).trackPoints;
        byte pointCount = ((SelectScreen) KartGame.getInstance().screen).pointCount;
        // A point is collected when it lies closer than this frame's travel and the track is not
        // locked. The break limits collection to one point per frame.
        for (int i = 0; i < pointCount; i++) {
            Config dist;
            if ((dist = VecMath.subtract(position, new Config(trackPoints[i][0], 0.0F, trackPoints[i][1]))).length() < speed * elapsed / 1000.0F && !trackLocked) {
                flash(10, 3000);
                ((SelectScreen) KartGame.getInstance().screen).removePoint(i);
                break;
            }
        }
        applyCollisions(elapsed);
        // Keys 128, 512 and 32 use item slots 0, 1 and 2 in that priority, so only the first
        // pressed one acts.
        if (isKeyPressed(128)) {
            useItem(0);
        } else if (isKeyPressed(512)) {
            useItem(1);
        } else if (isKeyPressed(32)) {
            if (KartGame.getInstance().recordSlots.stars > 0) {
                useItem(2);
            } else if (KartGame.getInstance().saveVersion == 1) {
                short[] entry = new short[] { -1, -1, -2 };
                ((SelectScreen) KartGame.getInstance().screen).addEntry(-1, entry, (byte) 1);
                itemCount--;
            }
        }
        // Jump back to the fallback waypoint, paying the difference in order from the budget
        if (isKeyPressed(1) && respawnTimer <= 0) {
            // A 3000 ms cooldown is shared with the automatic respawn below. Pieces 3 and 1 cost 2
            // from the budget.
            respawnTimer = 3000;
            // The absolute difference means direction does not matter. For example, orders 9 and 4
            // cost 5 either way.
            int orderDiff = Math.abs(waypoint.order - fallbackWaypoint.order);
            budget -= orderDiff;
            setWaypoint(fallbackWaypoint);
            speed = 0.0F;
            heading = fallbackWaypoint.forward.copy();
            teleport(fallbackWaypoint.middle, fallbackWaypoint.width);
        } else if (respawnTimer > 0) {
            // The countdown runs only on frames without a manual respawn and can go below zero.
            respawnTimer -= elapsed;
        }
        // The sign of this dot product tells whether the heading runs with or against the
        // waypoint's forward direction.
        float dot = waypoint.forward.dot(heading);
        // wrongWay is set true, and the car is sent back, whenever neither gear rule matches,
        // which includes a dot of exactly 0.
        if (gear.isReverse() && dot < 0.0F) {
            wrongWay = false;
        } else if (!gear.isReverse() && dot > 0.0F) {
            wrongWay = false;
        } else {
            wrongWay = true;
            if (respawnTimer <= 0) {
                respawnTimer = 3000;
                int orderDiff = Math.abs(waypoint.order - fallbackWaypoint.order);
                budget -= orderDiff;
                setWaypoint(fallbackWaypoint);
                speed = 0.0F;
                heading = fallbackWaypoint.forward.copy();
                teleport(fallbackWaypoint.middle, fallbackWaypoint.width);
            }
        }
        // Travel this frame is speed times seconds. For example, speed 20 over 50 ms moves 1.0.
        float distance = speed * elapsed / 1000.0F;
        if (state != 12) {
            // In state 12, moveDirection keeps its previous value.
            moveDirection = heading;
        }
        if (isOnTrack(distance)) {
            moveCar(distance);
            byte surface;
            // A surface of -1 leaves no mark. Any other surface adds a skid entry starting at
            // counter 90 and level 200.
            if ((surface = getSurface(distance)) != -1) {
                short[] effect = new short[] { (short) surface, 90, 200 };
                skidMarks.addElement(effect);
            }
        } else if (speed > 0.0F) {
            // Slide along the track border instead of leaving it
            float[] steer = new float[2];
            computeSteer(steer);
            float offset = 0.0F;
            speed = steer[0];
            Config normal = null;
            // The normal points across the piece. Indices up to 6 use forward × UP, 7 to 18 point
            // toward centre, and 19 to 30 point away from it.
            if (waypoint.index <= 6) {
                normal = VecMath.cross(waypoint.forward, Config.UP);
            } else if (waypoint.index <= 18) {
                normal = VecMath.subtract(waypoint.centre, position);
                normal.normalize();
            } else if (waypoint.index <= 30) {
                normal = VecMath.subtract(position, waypoint.centre);
                normal.normalize();
            }
            // While drifting, the side is measured from the heading saved when the drift began.
            float side = driftSpeed > 0.0F ? driftHeading.dot(normal) : heading.dot(normal);
            int sign;
            // The turn direction flips when exactly one of wrongWay and reverse gear holds, so the
            // car turns back toward the track.
            if (wrongWay ^ gear.isReverse()) {
                if (!(side > 0.0F)) {
                    sign = -1;
                } else {
                    sign = 1;
                }
            } else if (side > 0.0F) {
                sign = -1;
            } else {
                sign = 1;
            }
            applySteer(sign * this.steerRate);
            Config sideStep = VecMath.cross(heading, camera.up);
            // The side step, scaled by the across-track speed part, is checked against the current
            // waypoint before the car is moved sideways.
            Config probe = VecMath.add(position, sideStep.scale(sign * steer[1] / 10.0F));
            if (waypoint.contains(probe)) {
                position.add(sideStep);
            }
        }
        // Effects are ticked under the same cheat rule that resetState uses to leave some effects
        // untouched.
        for (int i = 0; i < itemEffects.length; i++) {
            if (!KartGame.cheatMode || i != 0 && i != 1 && i != 4 && i != 5 && i != 6) {
                itemEffects[i].tick(elapsed);
            }
        }
        for (int i = 0; i < skidMarks.size(); i++) {
            short[] eff = (short[]) skidMarks.elementAt(i);
            short[] entry = eff;
            // Each frame the counter rises by 1 and the level drops by 5. A mark starting at 200
            // reaches 145 on its 11th update and is removed then. The i-- keeps the loop from
            // skipping the element that shifts into slot i.
            eff[1]++;
            entry[2] -= 5;
            if (entry[2] < 150) {
                skidMarks.removeElementAt(i);
                i--;
            }
        }
        // A new hazard display starts only when no timer runs and randomInt(10000) is below 10. It
        // also needs the hazard flag for this point count. It then shows frame 164 on st3, offset
        // by shift * 15, for 3000 ms.
        if (timerMs == 0 && randomInt(10000) < 10) {
            int shift = randomInt(21);
            if (hazards[pointCount][2] == 1) {
                KartGame.getInstance();
                Page page = GameScreen.getPage("match").findWidget("st" + (3 + stageNo)).child(0);
                page.findWidget("st3").setFrame(0, 164);
                page.findWidget("st3").setOffset(0, shift * 15);
                timerMs = 3000;
            }
        }
        // While the timer runs, simulate returns early. After it expires, st3's frame is set back
        // to -1 on every frame.
        if (timerMs > 0) {
            timerMs -= elapsed;
            return;
        }
        timerMs = 0;
        KartGame.getInstance();
        Page page = GameScreen.getPage("match").findWidget("st" + (3 + stageNo)).child(0);
        page.findWidget("st3").setFrame(0, -1);
    }
}
