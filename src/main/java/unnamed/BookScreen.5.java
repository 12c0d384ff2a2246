package unnamed;

import javax.microedition.lcdui.Image;

public final class BookScreen extends GameScreen {

    private Image background2;
    // animation phase of the game menu wheel; 0 means idle
    private byte phase;
    private static final short[] carFrameIds = { 187, 188, 189, 190, 192 };
    private static final short[] ballFrameIds = { 257, 258, 259, 260, 262 };
    private static final short[] frameIndexA = { 42, 43, 44, 45, 47 };
    private static final short[] frameIndexB = { 49, 50, 51, 52, 54 };
    private static final short[] keyCodes = { 59, 60, 61, 62, 63, 46 };
    private Image[] astroImages;
    private short cursorX;
    private short cursorY;
    private short tutorialTimer;
    private byte mode2;

    /**
     * This method maps the state the menu was entered from (modes 48, 64, 80 and 96) back to the
     * wheel entry that leads to it, so returning from a mode preselects that entry. Any other mode
     * selects entry 0. It then starts phase 5 from a gathered layout around (143, 88).
     */
    private void initGameMenu() {
        pauseTimer = 0;
        switch (mode) {
            case 48:
                tutorialStep = 1;
                break;
            case 64:
                tutorialStep = 2;
                break;
            case 80:
                tutorialStep = 3;
                break;
            case 96:
                tutorialStep = 4;
                break;
            default:
                tutorialStep = 0;
                break;
        }
        // The wheel starts in phase 5, gathered around (143, 88). updateMenuTransition then
        // spreads it out, so every widget position set here is the phase 5 starting point.
        phase = 5;
        progress = 0;
        menuTimer = 0;
        Widget menu;
        if ((menu = getPage("gamemenu")) != null) {
            setSmsCode("131415");
            menu.getChild("st0").getChildPage(0).getChild("st0").setFrame(0, frameIndexB[tutorialStep]);
            menu.getChild("st0").getChildPage(0).getChild("st1").setFrame(0, frameIndexA[tutorialStep]);
            // The caption and the detail text stay hidden until the opening animation reaches
            // idle.
            menu.getChild("st0").getChildPage(0).getChild("st1").visible = false;
            menu.getChild("st0").setX(100);
            menu.getChild("st0").setY(80);
            menu.getChild("st5").visible = false;
            for (int slot = 1; slot < 5; slot++) {
                short frame;
                if (tutorialStep + slot >= 5) {
                    frame = frameIndexB[tutorialStep + slot - 5];
                } else {
                    frame = frameIndexB[tutorialStep + slot];
                }
                menu.getChild("st" + slot).setX(143);
                menu.getChild("st" + slot).setY(88);
                menu.getChild("st" + slot).setFrame(0, frame);
                menu.getChild("st" + slot).visible = true;
            }
            menu.getChild("st6").setY(83);
            menu.getChild("st7").setY(91);
            menu.getChild("st7").textColor = 16777215;
            menu.getChild("st7").borderColor = 3394815;
            menu.getChild("st7").setText(getText((int)carFrameIds[tutorialStep]));
            menu.getChild("ta10").colorRef = ColorRef.DEFAULT;
            menu.getChild("ta10").borderColor = 4533454;
            menu.getChild("ta10").textColor = 16777215;
            menu.getChild("ta10").setText(getText((int)ballFrameIds[tutorialStep]));
            menu.getChild("ta10").visible = false;
        }
        showPage("gamemenu", true);
    }

    // phases 1-4 rotate the wheel, 5 spreads it out, 6 gathers it before acting on the choice
    private void updateMenuTransition(int delta) {
        // Every animated phase runs 250 ms of progress: each coordinate is start + delta *
        // progress / 250, and when progress reaches 250 the widgets are snapped to exact end
        // positions so integer rounding never leaves them off by a pixel. For example, at progress
        // 125 in phase 1, st0 x is 100 - 8 * 125 / 250 = 96.
        switch (phase) {
            case 1:
                progress += delta;
                if (progress < 250) {
                    Widget menu;
                    (menu = getPage("gamemenu")).getChild("st0").setX((short)(100 - 8 * progress / 250));
                    menu.getChild("st0").setY((short)(111 + 15 * progress / 250));
                    menu.getChild("st1").setX((short)(21 + 45 * progress / 250));
                    menu.getChild("st1").setY((short)(105 - 30 * progress / 250));
                    menu.getChild("st2").setX((short)(51 + 91 * progress / 250));
                    menu.getChild("st2").setY((short)(38 - 16 * progress / 250));
                    menu.getChild("st3").setX((short)(211 + 1 * progress / 250));
                    menu.getChild("st3").setY((short)(38 + 37 * progress / 250));
                    menu.getChild("st4").setX((short)(241 - 70 * progress / 250));
                    menu.getChild("st4").setY((short)(105 + 25 * progress / 250));
                } else {
                    // Phase 1 ends by moving to phase 2 with the wheel already relabelled for the
                    // new tutorialStep, so phase 2 slides the slots back from the rotated layout
                    // into the rest layout showing the new selection.
                    phase = 2;
                    progress = 0;
                    Widget menu;
                    menu = getPage("gamemenu");
                    menu.getChild("st0").setX(144);
                    menu.getChild("st0").setY(109);
                    menu.getChild("st1").setX(92);
                    menu.getChild("st1").setY(126);
                    menu.getChild("st2").setX(66);
                    menu.getChild("st2").setY(75);
                    menu.getChild("st3").setX(142);
                    menu.getChild("st3").setY(22);
                    menu.getChild("st4").setX(212);
                    menu.getChild("st4").setY(75);
                    // The frames and captions are only swapped at this midpoint, while the slots
                    // are in their rotated positions, so the change of selection happens during
                    // the motion instead of at rest.
                    menu.getChild("st0").getChildPage(0).getChild("st0").setFrame(0, frameIndexB[tutorialStep]);
                    menu.getChild("st0").getChildPage(0).getChild("st1").setFrame(0, frameIndexA[tutorialStep]);
                    for (int slot = 1; slot < 5; slot++) {
                        short frame;
                        // The other four slots show the next entries after tutorialStep, wrapping
                        // past the end of the five-entry tables. For example, with tutorialStep 3,
                        // slots 1 to 4 get frameIndexB indices 4, 0, 1, 2.
                        if (tutorialStep + slot >= 5) {
                            frame = frameIndexB[tutorialStep + slot - 5];
                        } else {
                            frame = frameIndexB[tutorialStep + slot];
                        }
                        menu.getChild("st" + slot).setFrame(0, frame);
                    }
                    menu.getChild("st7").setText(getText((int)carFrameIds[tutorialStep]));
                    menu.getChild("ta10").colorRef = ColorRef.DEFAULT;
                    menu.getChild("ta10").setText(getText((int)ballFrameIds[tutorialStep]));
                }
                break;
            case 2:
                progress += delta;
                if (progress < 250) {
                    Widget menu;
                    (menu = getPage("gamemenu")).getChild("st0").setX((short)(144 - 44 * progress / 250));
                    menu.getChild("st0").setY((short)(109 + 2 * progress / 250));
                    menu.getChild("st1").setX((short)(92 - 71 * progress / 250));
                    menu.getChild("st1").setY((short)(126 - 21 * progress / 250));
                    menu.getChild("st2").setX((short)(66 - 15 * progress / 250));
                    menu.getChild("st2").setY((short)(75 - 37 * progress / 250));
                    menu.getChild("st3").setX((short)(142 + 69 * progress / 250));
                    menu.getChild("st3").setY((short)(22 + 16 * progress / 250));
                    menu.getChild("st4").setX((short)(212 + 29 * progress / 250));
                    menu.getChild("st4").setY((short)(75 + 30 * progress / 250));
                } else {
                    Widget menu;
                    menu = getPage("gamemenu");
                    menu.getChild("st0").setX(100);
                    menu.getChild("st0").setY(111);
                    menu.getChild("st1").setX(21);
                    menu.getChild("st1").setY(105);
                    menu.getChild("st2").setX(51);
                    menu.getChild("st2").setY(38);
                    menu.getChild("st3").setX(211);
                    menu.getChild("st3").setY(38);
                    menu.getChild("st4").setX(241);
                    menu.getChild("st4").setY(105);
                    // If the left key is still held when a step finishes, the wheel turns again at
                    // once without going back to idle. tutorialStep wraps from 0 to 4 so it stays
                    // a valid index into the five-entry tables.
                    if (keyHeld(41280)) {
                        phase = 1;
                        progress = 0;
                        tutorialStep--;
                        if (tutorialStep < 0) {
                            tutorialStep = 4;
                        }
                    } else {
                        // Going back to idle shows the detail widgets that were hidden when the
                        // rotation started.
                        phase = 0;
                        progress = 0;
                        menu.getChild("st0").getChildPage(0).getChild("st1").visible = true;
                        menu.getChild("ta10").visible = true;
                    }
                }
                break;
            case 3:
                progress += delta;
                if (progress < 250) {
                    Widget menu;
                    (menu = getPage("gamemenu")).getChild("st0").setX((short)(100 + 44 * progress / 250));
                    menu.getChild("st0").setY((short)(111 - 10 * progress / 250));
                    menu.getChild("st1").setX((short)(21 + 45 * progress / 250));
                    menu.getChild("st1").setY((short)(105 + 3 * progress / 250));
                    menu.getChild("st2").setX((short)(51 + 15 * progress / 250));
                    menu.getChild("st2").setY((short)(38 + 37 * progress / 250));
                    menu.getChild("st3").setX((short)(211 - 69 * progress / 250));
                    menu.getChild("st3").setY((short)(38 - 16 * progress / 250));
                    menu.getChild("st4").setX((short)(241 - 29 * progress / 250));
                    menu.getChild("st4").setY((short)(105 - 30 * progress / 250));
                } else {
                    // Phases 3 and 4 mirror phases 1 and 2 and turn the wheel the other way. The
                    // midpoint layout in phase 3 is a different set of positions from the one in
                    // phase 1.
                    phase = 4;
                    progress = 0;
                    Widget menu;
                    menu = getPage("gamemenu");
                    menu.getChild("st0").setX(60);
                    menu.getChild("st0").setY(108);
                    menu.getChild("st1").setX(66);
                    menu.getChild("st1").setY(75);
                    menu.getChild("st2").setX(142);
                    menu.getChild("st2").setY(22);
                    menu.getChild("st3").setX(212);
                    menu.getChild("st3").setY(75);
                    menu.getChild("st4").setX(192);
                    menu.getChild("st4").setY(154);
                    menu.getChild("st0").getChildPage(0).getChild("st0").setFrame(0, frameIndexB[tutorialStep]);
                    menu.getChild("st0").getChildPage(0).getChild("st1").setFrame(0, frameIndexA[tutorialStep]);
                    for (int slot = 1; slot < 5; slot++) {
                        short frame;
                        if (tutorialStep + slot >= 5) {
                            frame = frameIndexB[tutorialStep + slot - 5];
                        } else {
                            frame = frameIndexB[tutorialStep + slot];
                        }
                        menu.getChild("st" + slot).setFrame(0, frame);
                    }
                    menu.getChild("st7").setText(getText((int)carFrameIds[tutorialStep]));
                    menu.getChild("ta10").colorRef = ColorRef.DEFAULT;
                    menu.getChild("ta10").setText(getText((int)ballFrameIds[tutorialStep]));
                }
                break;
            case 4:
                progress += delta;
                if (progress < 250) {
                    Widget menu;
                    (menu = getPage("gamemenu")).getChild("st0").setX((short)(60 + 40 * progress / 250));
                    menu.getChild("st0").setY((short)(108 + 3 * progress / 250));
                    menu.getChild("st1").setX((short)(66 - 45 * progress / 250));
                    menu.getChild("st1").setY((short)(75 + 30 * progress / 250));
                    menu.getChild("st2").setX((short)(142 - 91 * progress / 250));
                    menu.getChild("st2").setY((short)(22 + 16 * progress / 250));
                    menu.getChild("st3").setX((short)(212 - 1 * progress / 250));
                    menu.getChild("st3").setY((short)(75 - 37 * progress / 250));
                    menu.getChild("st4").setX((short)(192 + 49 * progress / 250));
                    menu.getChild("st4").setY((short)(154 - 49 * progress / 250));
                } else {
                    Widget menu;
                    menu = getPage("gamemenu");
                    menu.getChild("st0").setX(100);
                    menu.getChild("st0").setY(111);
                    menu.getChild("st1").setX(21);
                    menu.getChild("st1").setY(105);
                    menu.getChild("st2").setX(51);
                    menu.getChild("st2").setY(38);
                    menu.getChild("st3").setX(211);
                    menu.getChild("st3").setY(38);
                    menu.getChild("st4").setX(241);
                    menu.getChild("st4").setY(105);
                    // If the right key is still held, the wheel keeps turning. tutorialStep wraps
                    // from 5 back to 0 so it stays below the length of the tables.
                    if (keyHeld(20500)) {
                        phase = 3;
                        progress = 0;
                        tutorialStep++;
                        if (tutorialStep == 5) {
                            tutorialStep = 0;
                        }
                    } else {
                        phase = 0;
                        progress = 0;
                        menu.getChild("st0").getChildPage(0).getChild("st1").visible = true;
                        menu.getChild("ta10").visible = true;
                    }
                }
                break;
            case 5:
                progress += delta;
                if (progress < 250) {
                    Widget menu;
                    (menu = getPage("gamemenu")).getChild("st0").setX(100);
                    menu.getChild("st0").setY((short)(80 + 31 * progress / 250));
                    menu.getChild("st1").setX((short)(143 - 122 * progress / 250));
                    menu.getChild("st1").setY((short)(88 + 17 * progress / 250));
                    menu.getChild("st2").setX((short)(143 - 92 * progress / 250));
                    menu.getChild("st2").setY((short)(88 - 50 * progress / 250));
                    menu.getChild("st3").setX((short)(143 + 68 * progress / 250));
                    menu.getChild("st3").setY((short)(88 - 50 * progress / 250));
                    menu.getChild("st4").setX((short)(143 + 98 * progress / 250));
                    menu.getChild("st4").setY((short)(88 + 17 * progress / 250));
                } else {
                    phase = 0;
                    progress = 0;
                    Widget menu;
                    menu = getPage("gamemenu");
                    menu.getChild("st0").setX(100);
                    menu.getChild("st0").setY(111);
                    menu.getChild("st1").setX(21);
                    menu.getChild("st1").setY(105);
                    menu.getChild("st2").setX(51);
                    menu.getChild("st2").setY(38);
                    menu.getChild("st3").setX(211);
                    menu.getChild("st3").setY(38);
                    menu.getChild("st4").setX(241);
                    menu.getChild("st4").setY(105);
                    menu.getChild("st0").getChildPage(0).getChild("st1").visible = true;
                    menu.getChild("ta10").visible = true;
                    // At the end of the opening spread, the lock page is shown over the menu while
                    // activationState is 0. The idle handler hides it again before any gather or
                    // spread starts.
                    if (KartGame.getInstance().activationState == 0) {
                        showPage("lock", true);
                    }
                }
                break;
            case 6:
                progress += delta;
                if (progress < 250) {
                    Widget menu;
                    (menu = getPage("gamemenu")).getChild("st0").setX(100);
                    menu.getChild("st0").setY((short)(111 - 31 * progress / 250));
                    menu.getChild("st1").setX((short)(21 + 122 * progress / 250));
                    menu.getChild("st1").setY((short)(105 - 17 * progress / 250));
                    menu.getChild("st2").setX((short)(51 + 92 * progress / 250));
                    menu.getChild("st2").setY((short)(38 + 50 * progress / 250));
                    menu.getChild("st3").setX((short)(211 - 68 * progress / 250));
                    menu.getChild("st3").setY((short)(38 + 50 * progress / 250));
                    menu.getChild("st4").setX((short)(241 - 98 * progress / 250));
                    menu.getChild("st4").setY((short)(105 - 17 * progress / 250));
                } else {
                    phase = 0;
                    progress = 0;
                    // The choice is acted on only after the gather animation finishes.
                    // tutorialStep -1 is set by a confirmed exit dialog, so it falls through to
                    // the default case, which clears recordSlots and switches to state 1.
                    switch (tutorialStep) {
                        case 0:
                            if (KartGame.getInstance().recordSlots.stage == 0) {
                                setState((byte)32);
                                break;
                            }
                            setState((byte)35);
                            break;
                        case 1:
                            // Entry 1 only shows a message when activationState is 1 and otherwise
                            // does nothing. In both cases phase is already 0, so the menu stays on
                            // screen idle.
                            if (KartGame.getInstance().activationState == 1) {
                                showMessage("敬请期待《星座卡丁车》PK挑战版！", (byte)0);
                                break;
                            }
                            break;
                        case 2:
                            if (KartGame.getInstance().activationState != 0) {
                                setState((byte)64);
                                break;
                            }
                            showMessage(getText(200), (byte)0);
                            break;
                        case 3:
                            pauseTimer = 4;
                            setState((byte)80);
                            break;
                        case 4:
                            if (KartGame.getInstance().activationState != 0) {
                                setState((byte)96);
                                break;
                            }
                            showMessage(getText(200), (byte)0);
                            break;
                        default:
                            KartGame.getInstance().recordSlots = null;
                            setState((byte)1);
                            break;
                    }
                }
                break;
            default:
                // While the "mb" dialog is visible, it takes the confirm key first. Confirming
                // gathers the wheel and exits, and declining replays the spread-out animation.
                if (getPage("mb").visible) {
                    if (keyPressed(196640)) {
                        if (isConfirmed()) {
                            if (KartGame.getInstance().activationState == 0) {
                                showPage("lock", false);
                            }
                            getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                            getPage("gamemenu").getChild("ta10").visible = false;
                            phase = 6;
                            progress = 0;
                            tutorialStep = -1;
                        } else {
                            if (KartGame.getInstance().activationState == 0) {
                                showPage("lock", false);
                            }
                            phase = 5;
                            progress = 0;
                        }
                        hideDialog();
                    }
                } else if (KartGame.getInstance().activationState != 0 && keyPressed(41280)) {
                    getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                    getPage("gamemenu").getChild("ta10").visible = false;
                    phase = 1;
                    progress = 0;
                    // A wheel turn hides the selection caption and the detail text while the slots
                    // move. The idle state at the end of phase 2 or phase 4 shows them again.
                    tutorialStep--;
                    if (tutorialStep < 0) {
                        tutorialStep = 4;
                    }
                } else if (KartGame.getInstance().activationState != 0 && keyPressed(20500)) {
                    getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                    getPage("gamemenu").getChild("ta10").visible = false;
                    phase = 3;
                    progress = 0;
                    tutorialStep++;
                    if (tutorialStep == 5) {
                        tutorialStep = 0;
                    }
                } else if (keyPressed(196640)) {
                    if (KartGame.getInstance().activationState == 0) {
                        showPage("lock", false);
                    }
                    getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                    getPage("gamemenu").getChild("ta10").visible = false;
                    phase = 6;
                    progress = 0;
                } else if (keyPressed(786432)) {
                    showMessage(getText(12), (byte)1);
                }
                break;
        }
        // The tutorial overlay is refreshed on every update, in every phase.
        showTutorialStep();
    }

    /**
     * This method fills the astro info text for slot tutorialStep. Column 6 of the slot selects
     * the text: -1 gives a number-formatted text from column 3, -2 gives a hole description chosen
     * by colour code 0 to 5 in column 2, and any other value is an index into stoneData. For a
     * colour code outside 0 to 5, the text is left unchanged.
     */
    private void updateAstroInfo() {
        String text;
        short rarity;
        Widget astroPage = getPage("astro");
        getPage("astro").getChild("ta0").colorRef = ColorRef.DEFAULT;
        if (KartGame.getInstance().recordSlots.slots[tutorialStep][6] == -1) {
            astroPage.getChild("ta0").setText(formatNumber(204, KartGame.getInstance().recordSlots.slots[tutorialStep][3]));
        } else if (KartGame.getInstance().recordSlots.slots[tutorialStep][6] == -2) {
            switch (KartGame.getInstance().recordSlots.slots[tutorialStep][2]) {
                case 0:
                    astroPage.getChild("ta0").setText("红色星孔，可镶嵌红色星石。");
                    break;
                case 1:
                    astroPage.getChild("ta0").setText("黄色星孔，可镶嵌黄色星石。");
                    break;
                case 2:
                    astroPage.getChild("ta0").setText("蓝色星孔，可镶嵌蓝色星石。");
                    break;
                case 3:
                    astroPage.getChild("ta0").setText("绿色星孔，可镶嵌绿色星石。");
                    break;
                case 4:
                    astroPage.getChild("ta0").setText("白色星孔，可镶嵌除多彩星石之外的其他星石。");
                    break;
                case 5:
                    astroPage.getChild("ta0").setText("多彩星孔，可镶嵌多彩星石。");
                    break;
            }
        } else {
            String prefix = new StringBuffer().append(getText((int)KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.slots[tutorialStep][6]][2])).append(getText((int)KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.slots[tutorialStep][6]][1])).append("，").toString();
            // The stoneData column 15 value decides how column 14 is shown. For 82 to 85 it is
            // used as an offset from text 69. For 88 the column 15 text is shown alone. Any other
            // value is formatted as a number.
            if ((rarity = KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.slots[tutorialStep][6]][15]) >= 82 && rarity < 86) {
                text = new StringBuffer().append(prefix).append(formatString(rarity, getText(69 + KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.slots[tutorialStep][6]][14]))).toString();
            } else if (rarity == 88) {
                text = new StringBuffer().append(prefix).append(getText((int)rarity)).toString();
            } else {
                text = new StringBuffer().append(prefix).append(formatNumber((int)rarity, (int)KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.slots[tutorialStep][6]][14])).toString();
            }
            astroPage.getChild("ta0").setText(text);
        }
    }

    /**
     * The images are loaded only once and kept for later visits to this screen.
     */
    private void showAstroScreen() {
        if (background2 == null) {
            background2 = ImageLoader.loadImage("a0");
        }
        if (astroImages == null) {
            astroImages = ImageLoader.loadImages("sdx", 2);
        }
        // This loop keeps the last slot whose column 1 is -1 as the selection, and the cursor
        // moves to that slot's stored x and y. If no slot matches, tutorialStep and the cursor
        // keep their earlier values.
        for (byte index = 0; index < KartGame.getInstance().recordSlots.slots.length; index++) {
            if (KartGame.getInstance().recordSlots.slots[index][1] == -1) {
                tutorialStep = index;
                cursorX = KartGame.getInstance().recordSlots.slots[tutorialStep][4];
                cursorY = KartGame.getInstance().recordSlots.slots[tutorialStep][5];
            }
        }
        setPriceText(45);
        Widget astroPage;
        if ((astroPage = getPage("astro")) != null) {
            setSmsCode("470203");
            astroPage.getChild("st1").setImageText(106, "1617", 13, 13);
            astroPage.getChild("st2").setImageText(112, new StringBuffer().append("").append(KartGame.getInstance().recordSlots.points).toString(), 7, 10);
            astroPage.getChild("ta0").textColor = 16777215;
            astroPage.getChild("ta0").borderColor = 3394815;
            astroPage.getChild("ta0").colorRef = ColorRef.DEFAULT;
            astroPage.getChild("st3").textColor = 16777215;
            astroPage.getChild("st3").borderColor = 3394815;
            astroPage.getChild("st3").setText(getText(13 + KartGame.getInstance().recordSlots.getRank()));
            // updateAstroInfo indexes slots with tutorialStep, so the selection loop above must
            // run first.
            updateAstroInfo();
        }
        showPage("astro", true);
        // the astro tutorial is shown only once
        if (KartGame.getInstance().recordSlots.tutorialFlags[4] == 0) {
            // The flag is saved before the tutorial is shown, so it is not shown again even if the
            // session ends before it is dismissed.
            KartGame.getInstance().recordSlots.tutorialFlags[4] = 1;
            KartGame.getInstance().recordSlots.save();
            Widget tutorialPage;
            (tutorialPage = getPage("tuto")).getChild("st0").getChildPage(0).getChild("st0").setStyle(7);
            tutorialPage.getChild("st0").getChildPage(0).getChild("st1").setStyle(7);
            tutorialPage.getChild("st0").getChildPage(0).getChild("st4").setStyle(7);
            tutorialPage.getChild("st0").getChildPage(0).getChild("st6").setImageText(4, "1516", 17, 14);
            tutorialPage.getChild("ta3").textColor = 6375110;
            tutorialPage.getChild("ta3").setText(getText(227));
            tutorialPage.getChild("ta3").visible = true;
            tutorialPage.getChild("st4").visible = false;
            tutorialPage.getChild("st4").textColor = 6375110;
            tutorialPage.getChild("st4").setText("按\"5\"键继续");
            for (int index = 0; index < 3; index++) {
                tutorialPage.getChild("st" + (index + 1)).visible = false;
                tutorialPage.getChild("ta" + index).visible = false;
            }
            showPage("tuto", true);
            // A tutorialTimer of -1 together with a progress of 0 marks the start of the
            // tutorial's own sequence.
            tutorialTimer = -1;
            progress = 0;
        }
    }
}
