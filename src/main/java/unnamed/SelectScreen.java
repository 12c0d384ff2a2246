package unnamed;

/**
 * The race: the player's kart on a track of Waypoint pieces, its camera, the HUD page "match", a
 * countdown and the result dialog. It keeps the four indices it was started with, so the menu
 * goes on from where the race was chosen.
 */
public final class SelectScreen extends GameScreen {
    
    /** Points to collect on the road, rows {x, z} at y 0; the first pointCount rows are live. */
    public float[][] trackPoints;
    
    public byte pointCount;
    
    private RacerCar car;
    
    private Waypoint[] track;
    
    private int laps;
    
    private int lap;
    
    private int countdown;
    
    private int raceMs;
    
    private int lapStartMs;
    
    private int hintMs;
    
    /**
     * data is {mode, car, track, option}; option 1 drives the track in reverse. Builds the track,
     * the kart and its camera, and shows the HUD. Without data there is no race.
     */
    public final boolean handleData(byte[] data) {
        if (data == null) {
            return false;
        }
        // Every return after this point stops the timer again, the failed start included.
        startTimer();
        // data must hold at least four bytes.
        modeIndex = data[0];
        carIndex = data[1];
        trackIndex = data[2];
        optionIndex = data[3];
        short[] row = KartGame.getInstance().trackData[trackIndex];
        laps = row[0];
        track = Waypoint.build(row, optionIndex == 1);
        // The kart starts in the middle of piece 0
        Config.START_POS.set(track[0].middle);
        Config.START_DIR.set(track[0].forward);
        if (optionIndex == 1) {
            // Reversed, the kart faces back along piece 0.
            Config.START_DIR.scale(-1.0F);
        }
        car = new RacerCar();
        if (!car.start(0)) {
            stopTimer();
            return false;
        }
        RacerCamera view = new RacerCamera(car);
        view.setPerspective(60.0F, (float) getScreenWidth() / getScreenHeight(), 1.0F, 500.0F);
        car.camera = view;
        addNode(view);
        setCamera(view);
        car.setWaypoint(track[0]);
        car.resetState();
        setChild(car);
        // reset clears this again when the race screen is left.
        KartGame.getInstance().recordSlots.current = car;
        // One point in the middle of every straight but the first
        trackPoints = new float[track.length][];
        for (int i = 1; i < track.length; i++) {
            // Only the first pointCount rows are filled; the array is sized for every piece.
            if (track[i].index <= 6) {
                trackPoints[pointCount++] = new float[] { track[i].middle.x, track[i].middle.z };
            }
        }
        // There is one hazard row more than there are points, and column 2 of each is set to the
        // track's hazard flag.
        car.hazards = new short[pointCount + 1][3];
        for (int i = 0; i < car.hazards.length; i++) {
            car.hazards[i][2] = row[3];
        }
        // Three seconds, shown by message as 3, 2, 1.
        countdown = 3000;
        setState((byte) 0);
        setPageVisible("match", true);
        stopTimer();
        return true;
    }
    
    public final void onEvent(int elapsed) {
        advance();
        switch (mode) {
            case 0:
            case 1:
                // This key mask opens the quit question during both the countdown and the race.
                if (isKeyPressed(786432)) {
                    setState((byte) 2);
                } else if (mode == 1) {
                    raceMs += elapsed;
                } else if ((countdown -= elapsed) <= 0) {
                    // Steering works from here on
                    car.budget = 1;
                    setState((byte) 1);
                }
                break;
            case 2:
                updateInput(elapsed);
                if (isKeyPressed(196640)) {
                    boolean quit = isConfirmed();
                    hideDialog();
                    if (quit) {
                        end();
                        return;
                    }
                    car.clearKeys();
                    // Goes back to the state saved when the question opened, so a countdown goes
                    // on from where it was.
                    setState(savedState);
                } else if (!getPage("mb").visible) {
                    // closed with the back key
                    car.clearKeys();
                    setState(savedState);
                }
                break;
            default:
                updateInput(elapsed);
                // In the result state either key mask saves and leaves.
                if (isKeyPressed(196640 | 786432)) {
                    hideDialog();
                    end();
                    return;
                }
        }
        // Runs in every state; the phase set by setState keeps the kart still outside state 1.
        car.update(elapsed);
        // A lap is done each time the kart has entered every piece once more
        if (mode == 1 && (car.budget - 1) / track.length > lap) {
            // Kept in tenths of a second: a lap of 83456 ms is stored as 834. A short holds up to
            // about 54 minutes.
            car.lapTimes[0][lap] = (short) ((raceMs - lapStartMs) / 100);
            lapStartMs = raceMs;
            lap++;
            // finish switches to state 3, so no later lap is counted.
            if (lap >= laps) {
                finish();
            }
        }
        setupViewport();
        camera.apply();
        renderWorld();
        graphics3D.releaseTarget();
        // Skid marks behind the kart fade from grey 200 to 150
        for (int i = 0; i < car.skidMarks.size(); i++) {
            short[] mark = (short[]) car.skidMarks.elementAt(i);
            // mark[2] is one grey level used for red, green and blue: 200 gives 0xC8C8C8.
            graphics.setColor(mark[2] * 0x10101);
            // mark[1] is doubled into a screen row; one mark is drawn left of the screen centre
            // and one right of it.
            graphics.fillRect(getScreenWidth() / 2 - 24, mark[1] * 2, 8, 4);
            graphics.fillRect(getScreenWidth() / 2 + 16, mark[1] * 2, 8, 4);
        }
        Page page = getPage("match");
        // After the last lap the counter stays at laps/laps.
        page.getChild("st1").setText((lap < laps ? lap + 1 : laps) + "/" + laps);
        page.getChild("st2").setText(car.getSpeedKmh() + "km/h");
        updateTimerLabels(page.getChild("st0").getChildAt(0), raceMs);
        page.getChild("st4").setText(message());
        // Both timers keep falling below zero; message only tests for more than 0.
        car.flashMs -= elapsed;
        hintMs -= elapsed;
        renderTransition(elapsed);
    }
    
    /** The centre line of the HUD: countdown, start, wrong way, points, or the item hint. */
    private String message() {
        if (mode == 0) {
            // Rounds up: 3000 ms and 2001 ms both show 3, and 1 ms shows 1.
            return "" + (countdown + 999) / 1000;
        } else if (raceMs < 1000) {
            // GO! shows for the first second of racing.
            return "GO!";
        } else if (car.wrongWay) {
            return "逆行！";
        } else if (car.flashMs > 0) {
            return "积分 " + car.points;
        } else if (hintMs > 0) {
            return "没有特殊道具了";
        }
        return "";
    }
    
    /**
     * 0 counts down, 1 races, 2 asks whether to quit (the race waits), 3 shows the result. The
     * kart moves only in state 1.
     */
    public final void setState(byte state) {
        switch (state) {
            case 1:
                car.phase = 0;
                break;
            case 2:
                // Kept so that closing the question returns to this state.
                savedState = mode;
                car.phase = 1;
                showMessage("是否退出比赛？", (byte) 1);
                break;
            default:
                car.phase = 1;
        }
        mode = state;
    }
    
    /** The race is over: the reward, the tutorial flag or the story level, and the result dialog. */
    private void finish() {
        Player2 record = KartGame.getInstance().recordSlots;
        // The best lap in tenths, turned back into ms for time.
        int best = car.lapTimes[0][0];
        for (int i = 1; i < laps; i++) {
            best = Math.min(best, car.lapTimes[0][i]);
        }
        StringBuffer text = new StringBuffer("完成比赛！用时 ").append(time(raceMs));
        text.append("\\最快一圈 ").append(time(best * 100));
        record.gold += car.points;
        text.append("\\金币 +").append(car.points);
        int stone = pickItem(record.level);
        // A negative pick gives no star stone.
        if (stone >= 0) {
            record.addItem(stone, 1);
            text.append("，星石 +1");
        }
        if (modeIndex == 5) {
            record.isTutorialOk = 1;
        } else if (modeIndex == 1) {
            // a story race moves the story on to its next chapter
            record.level++;
        }
        showMessage(text.toString(), (byte) 0);
        setState((byte) 3);
    }
    
    /** Saves the record and goes back to the menu, which goes on by modeIndex. */
    private void end() {
        KartGame.getInstance().recordSlots.save();
        KartGame.getInstance().setState((byte) 12);
    }
    
    // m:ss.mmm
    private static String time(int ms) {
        // 83456 ms gives 1:23.456. Adding 1000 and dropping the first digit pads 45 to 045.
        int seconds = ms / 1000 % 60;
        return ms / 60000 + (seconds < 10 ? ":0" : ":") + seconds + "." + ("" + (ms % 1000 + 1000)).substring(1);
    }
    
    public void removePoint(int i) {
        // i must be below pointCount. Later rows move down one place, and the old last row stays
        // past pointCount.
        pointCount--;
        for (int j = i; j < pointCount; j++) {
            trackPoints[j] = trackPoints[j + 1];
        }
    }
    
    /** '5' found no special item in the activated game: the HUD says so for a while. */
    public void addEntry(int index, short[] entry, byte type) {
        // The hint shows for 1.5 seconds.
        hintMs = 1500;
    }
    
    /** Takes the kart and its camera out of the world. */
    public void reset() {
        setPageVisible("match", false);
        // car is null when handleData returned before the kart was built.
        if (car != null) {
            if (car.camera != null) {
                removeNode(car.camera);
            }
            removeNode(car.body);
            KartGame.getInstance().recordSlots.current = null;
        }
        super.reset();
    }
}
