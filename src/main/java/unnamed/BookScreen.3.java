package unnamed;

import javax.microedition.lcdui.Image;

/**
 * BookScreen
 *
 * <p>Game menu carousel, the "etor" page and the zodiac story map.</p>
 */
public final class BookScreen extends GameScreen {

    /* ================= Game menu ================= */
    private byte phase;
    /**
     * Parallel tables indexed by tutorialStep (0..5): label, description text, key frame and
     * carousel frame for each of the six menu entries. All four must keep exactly six entries,
     * since the carousel wraps at 6.
     */
    private static final short[] labelIdsA = {194, 195, 196, 197, 198, 191};
    private static final short[] descTextIds = {263, 264, 265, 266, 267, 261};
    private static final short[] keyCodes = {59, 60, 61, 62, 63, 46};
    private static final short[] frameIdsAlt = {64, 65, 66, 67, 68, 53};

    /* ================= Story zodiac ================= */
    private Image[] gridImages;
    private short[][] gridData;
    private int anchorX;
    private int anchorY;
    private int cameraX;
    private int cameraY;
    public boolean animating;
    private int animTick;
    private int scrollOffset;
    private byte pendingState;
    private short[][] script;
    private byte phaseOffset;
    private byte chatState;

    public byte difficulty = 0;

    /**
     * Animate game menu transitions and handle its keys.
     */
    private void animateMenu(int dt) {
        // Carousel state machine, each animated phase running 250 ms. Phase 0 waits for keys. 1
        // and 2 rotate one way, 3 and 4 the other. 5 flies the items in, 6 flies them out and then
        // leaves the screen.
        switch (phase) {
            case 1: {
                progress += dt;
                // Linear tween: each coordinate moves start + delta * progress / 250. For example
                // st0 x at progress 125 is 100 - 40*125/250 = 80. The integer math stays well
                // inside short range.
                if (progress < 250) {
                    Page main;
                    (main = getPage("gamemenu")).getWidget("st0").setX((short) (100 - 40 * progress / 250));
                    main.getWidget("st0").setY((short) (124 + 18 * progress / 250));
                    main.getWidget("st1").setX((short) (31 + 10 * progress / 250));
                    main.getWidget("st1").setY((short) (130 - 33 * progress / 250));
                    main.getWidget("st2").setX((short) (51 + 40 * progress / 250));
                    main.getWidget("st2").setY((short) (64 - 14 * progress / 250));
                    main.getWidget("st3").setX((short) (131 + 40 * progress / 250));
                    main.getWidget("st3").setY((short) (35 + 15 * progress / 250));
                    main.getWidget("st4").setX((short) (211 + 10 * progress / 250));
                    main.getWidget("st4").setY((short) (64 + 33 * progress / 250));
                    main.getWidget("st5").setX((short) (231 - 50 * progress / 250));
                    main.getWidget("st5").setY((short) (130 + 12 * progress / 250));
                    break;
                }
                // First half of a rotation finished. Snap to the midpoint layout and swap the
                // frames to the new tutorialStep, so the second half (phase 2) slides into the
                // rest layout with new content.
                phase = 2;
                progress = 0;
                Page main;
                (main = getPage("gamemenu")).getWidget("st0").setX(154);
                main.getWidget("st0").setY(121);
                main.getWidget("st1").setX(60);
                main.getWidget("st1").setY(142);
                main.getWidget("st2").setX(41);
                main.getWidget("st2").setY(97);
                main.getWidget("st3").setX(91);
                main.getWidget("st3").setY(50);
                main.getWidget("st4").setX(171);
                main.getWidget("st4").setY(50);
                main.getWidget("st5").setX(221);
                main.getWidget("st5").setY(97);
                main.getWidget("st0").getChild(0).getChild("st0").setFrame(0, frameIdsAlt[tutorialStep]);
                main.getWidget("st0").getChild(0).getChild("st1").setFrame(0, keyCodes[tutorialStep]);
                // Item i shows the entry i steps after tutorialStep, wrapped modulo 6. For example
                // with step 4 and i = 3 it takes index 4 + 3 - 6 = 1.
                for (int i = 1; i < 6; i++) {
                    short frame;
                    if (tutorialStep + i >= 6) {
                        frame = frameIdsAlt[tutorialStep + i - 6];
                    } else {
                        frame = frameIdsAlt[tutorialStep + i];
                    }
                    main.getWidget(new StringBuffer().append("st").append(i).toString()).setFrame(0, frame);
                }
                // Content for the new step is added here while phase 0 hides st1 and ta10 on the
                // key press. They are shown again only when the rotation settles back to phase 0.
                main.getWidget("st7").addChild(getLabel((int) labelIdsA[tutorialStep]));
                main.getWidget("ta10").font = Settings.b;
                main.getWidget("ta10").addChild(getLabel((int) descTextIds[tutorialStep]));
                break;
            }
            case 0:
            default:
                // The four key checks are exclusive, and only the first match acts in a frame.
                // tutorialStep wraps to 5 below 0 and to 0 at 6, so it stays a valid index for the
                // tables above.
                if (isKeyPressed(41280)) {
                    getPage("gamemenu").getWidget("st0").getChild(0).getChild("st1").visible = false;
                    getPage("gamemenu").getWidget("ta10").visible = false;
                    phase = 1;
                    progress = 0;
                    tutorialStep--;
                    if (tutorialStep < 0) {
                        tutorialStep = 5;
                    }
                    break;
                }
                if (isKeyPressed(20500)) {
                    getPage("gamemenu").getWidget("st0").getChild(0).getChild("st1").visible = false;
                    getPage("gamemenu").getWidget("ta10").visible = false;
                    phase = 3;
                    progress = 0;
                    tutorialStep++;
                    if (tutorialStep == 6) {
                        tutorialStep = 0;
                    }
                    break;
                }
                if (isKeyPressed(196640)) {
                    getPage("gamemenu").getWidget("st0").getChild(0).getChild("st1").visible = false;
                    getPage("gamemenu").getWidget("ta10").visible = false;
                    phase = 6;
                    progress = 0;
                    break;
                }
                if (isKeyPressed(786432)) {
                    getPage("gamemenu").getWidget("st0").getChild(0).getChild("st1").visible = false;
                    getPage("gamemenu").getWidget("ta10").visible = false;
                    phase = 6;
                    progress = 0;
                    // -1 marks "back". After the exit animation of phase 6, the default branch
                    // routes by subState instead of opening an entry.
                    tutorialStep = -1;
                }
                break;
            case 2: {
                progress += dt;
                if (progress < 250) {
                    Page main;
                    (main = getPage("gamemenu")).getWidget("st0").setX((short) (154 - 54 * progress / 250));
                    main.getWidget("st0").setY((short) (121 + 3 * progress / 250));
                    main.getWidget("st1").setX((short) (60 - 29 * progress / 250));
                    main.getWidget("st1").setY((short) (142 - 12 * progress / 250));
                    main.getWidget("st2").setX((short) (41 + 10 * progress / 250));
                    main.getWidget("st2").setY((short) (97 - 33 * progress / 250));
                    main.getWidget("st3").setX((short) (91 + 40 * progress / 250));
                    main.getWidget("st3").setY((short) (50 - 15 * progress / 250));
                    main.getWidget("st4").setX((short) (171 + 40 * progress / 250));
                    main.getWidget("st4").setY((short) (50 + 14 * progress / 250));
                    main.getWidget("st5").setX((short) (221 + 10 * progress / 250));
                    main.getWidget("st5").setY((short) (97 + 33 * progress / 250));
                    break;
                }
                // Rest layout. It must match the end values of the phase 5 and phase 4 tweens, so
                // nothing jumps when phase 0 resumes.
                Page main;
                (main = getPage("gamemenu")).getWidget("st0").setX(100);
                main.getWidget("st0").setY(124);
                main.getWidget("st1").setX(31);
                main.getWidget("st1").setY(130);
                main.getWidget("st2").setX(51);
                main.getWidget("st2").setY(64);
                main.getWidget("st3").setX(131);
                main.getWidget("st3").setY(35);
                main.getWidget("st4").setX(211);
                main.getWidget("st4").setY(64);
                main.getWidget("st5").setX(231);
                main.getWidget("st5").setY(130);
                // Holding the key chains straight into another rotation without stopping at phase
                // 0. So the hidden st1 and ta10 stay hidden until the key is released.
                if (isKeyHeld(41280)) {
                    phase = 1;
                    progress = 0;
                    tutorialStep--;
                    if (tutorialStep < 0) {
                        tutorialStep = 5;
                    }
                    break;
                }
                phase = 0;
                progress = 0;
                main.getWidget("st0").getChild(0).getChild("st1").visible = true;
                main.getWidget("ta10").visible = true;
                break;
            }
            case 5: {
                progress += dt;
                if (progress < 250) {
                    Page main;
                    (main = getPage("gamemenu")).getWidget("st0").setX(100);
                    // Entry animation: items converge from a cluster near (131, 111) out to the
                    // rest layout.
                    main.getWidget("st0").setY((short) (36 + 88 * progress / 250));
                    main.getWidget("st1").setX((short) (121 - 90 * progress / 250));
                    main.getWidget("st1").setY((short) (111 + 39 * progress / 250));
                    main.getWidget("st2").setX((short) (131 - 80 * progress / 250));
                    main.getWidget("st2").setY((short) (111 - 37 * progress / 250));
                    main.getWidget("st3").setX(131);
                    main.getWidget("st3").setY((short) (111 - 56 * progress / 250));
                    main.getWidget("st4").setX((short) (131 + 80 * progress / 250));
                    main.getWidget("st4").setY((short) (111 - 37 * progress / 250));
                    main.getWidget("st5").setX((short) (131 + 90 * progress / 250));
                    main.getWidget("st5").setY((short) (111 + 39 * progress / 250));
                    break;
                }
                phase = 0;
                progress = 0;
                Page main;
                (main = getPage("gamemenu")).getWidget("st0").setX(100);
                main.getWidget("st0").setY(124);
                main.getWidget("st1").setX(31);
                main.getWidget("st1").setY(130);
                main.getWidget("st2").setX(51);
                main.getWidget("st2").setY(64);
                main.getWidget("st3").setX(131);
                main.getWidget("st3").setY(35);
                main.getWidget("st4").setX(211);
                main.getWidget("st4").setY(64);
                main.getWidget("st5").setX(231);
                main.getWidget("st5").setY(130);
                main.getWidget("st0").getChild(0).getChild("st1").visible = true;
                main.getWidget("ta10").visible = true;
                break;
            }
            case 4: {
                progress += dt;
                if (progress < 250) {
                    Page main;
                    (main = getPage("gamemenu")).getWidget("st0").setX((short) (60 + 40 * progress / 250));
                    main.getWidget("st0").setY((short) (127 - 3 * progress / 250));
                    main.getWidget("st1").setX((short) (41 - 10 * progress / 250));
                    main.getWidget("st1").setY((short) (97 + 23 * progress / 250));
                    main.getWidget("st2").setX((short) (91 - 40 * progress / 250));
                    main.getWidget("st2").setY((short) (50 + 14 * progress / 250));
                    main.getWidget("st3").setX((short) (171 - 40 * progress / 250));
                    main.getWidget("st3").setY((short) (50 - 15 * progress / 250));
                    main.getWidget("st4").setX((short) (221 - 10 * progress / 250));
                    main.getWidget("st4").setY((short) (97 - 33 * progress / 250));
                    // st5 starts at (218, 138) here, matching the phase 3 end snap, not the phase
                    // 2 midpoint.
                    main.getWidget("st5").setX((short) (218 + 13 * progress / 250));
                    main.getWidget("st5").setY((short) (138 - 8 * progress / 250));
                    break;
                }
                Page main;
                (main = getPage("gamemenu")).getWidget("st0").setX(100);
                main.getWidget("st0").setY(124);
                main.getWidget("st1").setX(31);
                main.getWidget("st1").setY(130);
                main.getWidget("st2").setX(51);
                main.getWidget("st2").setY(64);
                main.getWidget("st3").setX(131);
                main.getWidget("st3").setY(35);
                main.getWidget("st4").setX(211);
                main.getWidget("st4").setY(64);
                main.getWidget("st5").setX(231);
                main.getWidget("st5").setY(130);
                // Same hold-to-repeat rule as phase 2, in the other direction.
                if (isKeyHeld(20500)) {
                    phase = 3;
                    progress = 0;
                    tutorialStep++;
                    if (tutorialStep == 6) {
                        tutorialStep = 0;
                    }
                    break;
                }
                phase = 0;
                progress = 0;
                main.getWidget("st0").getChild(0).getChild("st1").visible = true;
                main.getWidget("ta10").visible = true;
                break;
            }
            case 3: {
                progress += dt;
                if (progress < 250) {
                    Page main;
                    (main = getPage("gamemenu")).getWidget("st0").setX((short) (100 + 81 * progress / 250));
                    main.getWidget("st0").setY((short) (124 - 7 * progress / 250));
                    main.getWidget("st1").setX((short) (31 + 30 * progress / 250));
                    main.getWidget("st1").setY((short) (130 + 12 * progress / 250));
                    main.getWidget("st2").setX((short) (51 - 10 * progress / 250));
                    main.getWidget("st2").setY((short) (64 + 33 * progress / 250));
                    main.getWidget("st3").setX((short) (131 - 40 * progress / 250));
                    main.getWidget("st3").setY((short) (35 + 15 * progress / 250));
                    main.getWidget("st4").setX((short) (211 - 40 * progress / 250));
                    main.getWidget("st4").setY((short) (64 - 10 * progress / 250));
                    main.getWidget("st5").setX((short) (231 - 10 * progress / 250));
                    main.getWidget("st5").setY((short) (130 - 33 * progress / 250));
                    break;
                }
                phase = 4;
                progress = 0;
                Page main;
                (main = getPage("gamemenu")).getWidget("st0").setX(60);
                main.getWidget("st0").setY(127);
                main.getWidget("st1").setX(41);
                main.getWidget("st1").setY(97);
                main.getWidget("st2").setX(91);
                main.getWidget("st2").setY(50);
                main.getWidget("st3").setX(171);
                main.getWidget("st3").setY(50);
                main.getWidget("st4").setX(221);
                main.getWidget("st4").setY(97);
                main.getWidget("st5").setX(218);
                main.getWidget("st5").setY(138);
                main.getWidget("st0").getChild(0).getChild("st0").setFrame(0, frameIdsAlt[tutorialStep]);
                main.getWidget("st0").getChild(0).getChild("st1").setFrame(0, keyCodes[tutorialStep]);
                for (int i = 1; i < 6; i++) {
                    short frame;
                    if (tutorialStep + i >= 6) {
                        frame = frameIdsAlt[tutorialStep + i - 6];
                    } else {
                        frame = frameIdsAlt[tutorialStep + i];
                    }
                    main.getWidget(new StringBuffer().append("st").append(i).toString()).setFrame(0, frame);
                }
                main.getWidget("st7").addChild(getLabel((int) labelIdsA[tutorialStep]));
                main.getWidget("ta10").font = Settings.b;
                main.getWidget("ta10").addChild(getLabel((int) descTextIds[tutorialStep]));
                break;
            }
            case 6:
                progress += dt;
                if (progress < 250) {
                    Page main;
                    (main = getPage("gamemenu")).getWidget("st0").setX(100);
                    // Exit animation: items converge toward (131, 111), the reverse of phase 5.
                    // Note the start values for st1, st2 and st5 differ slightly from the rest
                    // layout.
                    main.getWidget("st0").setY((short) (124 - 88 * progress / 250));
                    main.getWidget("st1").setX((short) (31 + 90 * progress / 250));
                    main.getWidget("st1").setY((short) (150 - 39 * progress / 250));
                    main.getWidget("st2").setX((short) (51 + 80 * progress / 250));
                    main.getWidget("st2").setY((short) (74 + 37 * progress / 250));
                    main.getWidget("st3").setX(131);
                    main.getWidget("st3").setY((short) (55 + 56 * progress / 250));
                    main.getWidget("st4").setX((short) (211 - 80 * progress / 250));
                    main.getWidget("st4").setY((short) (74 + 37 * progress / 250));
                    main.getWidget("st5").setX((short) (221 - 90 * progress / 250));
                    main.getWidget("st5").setY((short) (150 - 39 * progress / 250));
                    break;
                }
                phase = 0;
                progress = 0;
                // Entries 0..5 map one-to-one to states 81..86. Step -1 (back) picks the return
                // state from subState, and any other subState leaves the state unchanged.
                switch (tutorialStep) {
                    case 0:
                        setState((byte) 81);
                        break;
                    case 1:
                        setState((byte) 82);
                        break;
                    case 2:
                        setState((byte) 83);
                        break;
                    case 3:
                        setState((byte) 84);
                        break;
                    case 4:
                        setState((byte) 85);
                        break;
                    case 5:
                        setState((byte) 86);
                        break;
                    default:
                        switch (subState) {
                            case 1:
                            case 5:
                                setState((byte) 34);
                                break;
                            case 2:
                                setState((byte) 49);
                                break;
                            case 3:
                                setState((byte) 67);
                                break;
                            case 4:
                                setState((byte) 112);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
        }
        // Runs every frame, whatever the phase.
        showTutorialStep();
    }

    /**
     * Initialize the "etor" page.
     */
    private void initMenu() {
        // The etor page has two buttons. tutorialStep is reused here as the selected button (0 or
        // 1), and reset so selection starts on the first.
        subState = 1;
        tutorialStep = 0;
        setSmsCode("20212223");
        Page main;
        // A missing page only skips the widget setup. The page is still made visible.
        if ((main = getPage("etor")) != null) {
            // Both buttons get the same styling and animation speed. Only their labels differ, 27
            // and 28.
            for (int i = 0; i < 2; i++) {
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st0").setSpeed(7);
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st1").setSpeed(7);
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st4").setSpeed(7);
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st5").visible = false;
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st7").visible = false;
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st9").textColor = 3394815;
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st9").backColor = 6724095;
                main.getWidget(new StringBuffer().append("st").append(i).toString()).getChild(0).getChild("st9").addChild(getLabel(27 + i));
            }
            selectButton("etor", (int) tutorialStep);
        }
        setPageVisible("etor", true);
    }

    /**
     * Handle keys on the "etor" page.
     */
    private void handleMenuInput(int nk) {
        if (isKeyPressed(4100)) {
            tutorialStep = 0;
            selectButton("etor", (int) tutorialStep);
        } else if (isKeyPressed(8448)) {
            tutorialStep = 1;
            selectButton("etor", (int) tutorialStep);
        } else if (isKeyPressed(786432)) {
            setState((byte) 112);
        } else if (isKeyPressed(196640)) {
            // Button 1 clears the stored level and position before entering state 32. Button 0
            // keeps them, so the two buttons differ only in this reset.
            if (tutorialStep == 1) {
                GameData.getInstance().recordSlots.level = 0;
                GameData.getInstance().recordSlots.savedPos = 0;
            }
            setState((byte) 32);
        }
        showTutorialStep();
    }

    /**
     * Setup story view.
     */
    private void enterStory() {
        subState = 1;
        frame = 0;
        // Images and grid data are loaded once and kept across visits. The camera is positioned
        // only on the first load, so a later visit keeps the previous camera.
        if (gridImages == null) {
            gridImages = ImageLoader.load("zodiac", 14);
        }
        if (gridData == null) {
            AnimLoader rm;
            // If the load fails, gridData stays null and the indexing below throws.
            if ((rm = AnimLoader.create()).load(new StringBuffer().append(prefixes[3]).append("zodiac").toString(), "2d")) {
                gridData = rm.frames;
                rm.release();
            }
            byte level;
            // Grid entry for the stored level: 0 maps to entry 0, otherwise (level - 1) * 5. For
            // example level 3 gives entry 10. Each entry holds {image index, x, y}.
            int idx = (level = GameData.getInstance().recordSlots.level) == 0 ? (int) level : (level - 1) * 5;
            // The anchor is the centre of that entry's image, used as the marker position. The
            // camera centres on the entry's top-left corner, clamped at 0 on each axis.
            anchorX = gridData[idx][1] + (gridImages[gridData[idx][0]].getWidth() >> 1);
            anchorY = gridData[idx][2] + (gridImages[gridData[idx][0]].getHeight() >> 1);
            cameraX = gridData[idx][1] - (getViewportWidth() >> 1);
            cameraY = gridData[idx][2] - (getViewportHeight() >> 1);
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        progress = 0;
        // Remembered separately, since the recorded level can change while the story runs.
        savedLevel = GameData.getInstance().recordSlots.level;
        Page main;
        (main = getPage("chat")).getWidget("st2").textColor = 16777215;
        main.getWidget("st5").textColor = 16777215;
        main.getWidget("ta0").textColor = 16777215;
        main.getWidget("ta0").font = Settings.b;
        loadChat("story", GameData.getInstance().recordSlots.level);
    }

    /**
     * Paint story.
     */
    private void updateAndDrawStory(int dt) {
        // Drawing order each frame: map tiles, then the marker image 13, centred with anchor 3.
        // Tiles use top-left anchor 20 and are culled when fully outside the viewport.
        showTutorialStep();
        if (animating) {
            progress += dt;
            int x;
            int y;
            // During the 1 s move the marker goes from the anchor by (animTick, scrollOffset)
            // scaled by progress/1000. The camera follows 4 px per frame to keep the marker
            // between 40 or 30 px from the left or top and half the viewport.
            if (progress < 1000) {
                x = anchorX + animTick * progress / 1000;
                y = anchorY + scrollOffset * progress / 1000;
                if (x - cameraX > getViewportWidth() >> 1) {
                    cameraX += 4;
                } else if (x - cameraX < 40) {
                    cameraX -= 4;
                }
                if (y - cameraY > getViewportHeight() >> 1) {
                    cameraY += 4;
                } else if (y - cameraY < 30) {
                    cameraY -= 4;
                }
                for (int idx = 0; idx < gridData.length; idx++) {
                    int sx = gridData[idx][1] - cameraX;
                    int sy = gridData[idx][2] - cameraY;
                    if (sx >= -gridImages[gridData[idx][0]].getWidth() && sx < getViewportWidth() && sy >= -gridImages[gridData[idx][0]].getHeight() && sy < getViewportHeight()) {
                        graphics.drawImage(gridImages[gridData[idx][0]], sx, sy, 20);
                    }
                }
                graphics.drawImage(gridImages[13], x - cameraX, y - cameraY, 3);
                return;
            }
            // After 1 s the marker holds at the target, and the camera keeps stepping until the
            // target is inside the window on both axes. Only then is the move committed and the
            // next chat step run.
            x = anchorX + animTick;
            y = anchorY + scrollOffset;
            if (y - cameraY > getViewportHeight() >> 1) {
                cameraY += 4;
            } else if (y - cameraY < 30) {
                cameraY -= 4;
            } else {
                // Net no-op on anchorY. It only sets y to the target row.
                anchorY += scrollOffset;
                y = anchorY;
                anchorY -= scrollOffset;
            }
            if (x - cameraX > getViewportWidth() >> 1) {
                cameraX += 4;
            } else if (x - cameraX < 40) {
                cameraX -= 4;
            } else {
                // The commit happens only when x is settled. If y is settled but x is not, another
                // frame runs and the y check is repeated.
                progress = 0;
                animating = false;
                phaseOffset++;
                runChatStep();
                // The offset is added after runChatStep, so a step that sets a new offset does not
                // disturb this commit.
                anchorX += animTick;
                anchorY += scrollOffset;
                x = anchorX;
                y = anchorY;
            }
            for (int idx = 0; idx < gridData.length; idx++) {
                int sx = gridData[idx][1] - cameraX;
                int sy = gridData[idx][2] - cameraY;
                if (sx >= -gridImages[gridData[idx][0]].getWidth() && sx < getViewportWidth() && sy >= -gridImages[gridData[idx][0]].getHeight() && sy < getViewportHeight()) {
                    graphics.drawImage(gridImages[gridData[idx][0]], sx, sy, 20);
                }
            }
            graphics.drawImage(gridImages[13], x - cameraX, y - cameraY, 3);
            return;
        }
        for (int idx = 0; idx < gridData.length; idx++) {
            int sx = gridData[idx][1] - cameraX;
            int sy = gridData[idx][2] - cameraY;
            if (sx >= -gridImages[gridData[idx][0]].getWidth() && sx < getViewportWidth() && sy >= -gridImages[gridData[idx][0]].getHeight() && sy < getViewportHeight()) {
                graphics.drawImage(gridImages[gridData[idx][0]], sx, sy, 20);
            }
        }
        graphics.drawImage(gridImages[13], anchorX - cameraX, anchorY - cameraY, 3);
        // Confirm advances the script. Entries with type below 3 advance at once, while others
        // advance only when the "mb" dialog is up, which it closes first.
        if (isKeyPressed(196640)) {
            // phaseOffset is not bounds-checked here. The script has to end in a step that leaves
            // this screen before its last entry is passed.
            if (script[phaseOffset][1] < 3) {
                phaseOffset++;
                runChatStep();
            } else if (getPage("mb").visible) {
                hideDialog();
                phaseOffset++;
                runChatStep();
            }
        }
    }

}
