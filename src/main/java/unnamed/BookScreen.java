package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Screen that drives the front-end modes (cover, help, about, save slots, new data, chat, car and
 * track selection, menus and grids) and draws their backgrounds. The mode byte selects both the
 * init branch in setMode and the per-frame branch in onEvent, so a new mode needs a case in both
 * places, and usually a teardown case in setState.
 */
public final class BookScreen extends GameScreen {
    private boolean stateFlag;
    private boolean toggleFlag;
    private ParticleSystem particleSystem;
    // min and max speed per star type
    private static final int[][] particleMass = {{1, 2}, {1, 3}, {2, 4}, {2, 5}};
    private Image[] starImages;
    private Image centerImage;
    // per star: type, x, y, speed
    private int[][] stars;
    private byte phase;
    private static final short[] carFrameIds = {187, 188, 189, 190, 192};
    private static final short[] ballFrameIds = {257, 258, 259, 260, 262};
    private static final short[] frameIndexA = {42, 43, 44, 45, 47};
    private static final short[] frameIndexB = {49, 50, 51, 52, 54};
    private static final short[] doorFrameIds = {190, 192, 193};
    private static final short[] cursorRows = {52, 54, 55};
    private static final short[] labelIdsA = {194, 195, 196, 197, 198, 191};
    private static final short[] descTextIds = {263, 264, 265, 266, 267, 261};
    private static final short[] keyCodes = {59, 60, 61, 62, 63, 46};
    private static final short[] frameIdsAlt = {64, 65, 66, 67, 68, 53};
    private boolean confirmPending;
    private Image[] coverImages;
    private short[][][] coverLayout;
    private Image aboutImage;
    private String[] newDataTexts;
    private int sceneId;
    private Image[] carImages;
    private int[][] carData;
    private Image[] menuImages;
    private short[][] menuData;
    private int counter;
    private int limit;
    private int step;
    private int total;
    public boolean enabled;
    private int index;
    private int count;
    private String[] trackNames;
    private Image[] astroImages;
    private boolean pending;
    private short cursor;
    private short cursorMax;
    public int pageIndex = 1;
    public int pageOffset = 0;
    private short[] values;
    public short selection;
    private byte subState;
    private Image[] gridImages;
    public short selectedItem;
    private short[][] menuLayout;
    private byte stage;
    private short timer;
    private String[] menuTexts;
    private short[][][] gridLayout;
    private byte slot;
    public byte option = 0;
    public int cost = 0;
    public int price = 0;
    private short chargeValue;
    private short[] ids;
    private static final String[] keySequences = {"1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689",
            "0689", "23689", "1789", "789", "0789", "23789"};
    private boolean dirty;
    private short target;
    private Image[] icons;

    public final void reset() {
        setCommandListener((ScreenListener) null);
        removeNode(particleSystem);
        particleSystem = null;
        if (starImages != null) {
            for (int i = 0; i < starImages.length; i++) {
                starImages[i] = null;
            }
            starImages = null;
        }
        super.reset();
    }

    private void resetStar(int nodeId, boolean particle) {
        // Star type shares out of 100: 3% type 3, 12% type 2, 35% type 1, and 50% type 0. The type
        // indexes both particleMass and starImages, so it must stay below 4.
        int rnd = random(100);
        if (rnd < 3) {
            stars[nodeId][0] = 3;
        } else if (rnd < 15) {
            stars[nodeId][0] = 2;
        } else if (rnd < 50) {
            stars[nodeId][0] = 1;
        } else {
            stars[nodeId][0] = 0;
        }
        // A respawned star starts in a box from half a screen to one and a half screens right and
        // down. It drifts back into view diagonally instead of popping up mid-screen. The first
        // fill uses the visible screen only.
        if (particle) {
            stars[nodeId][1] = random(screenWidth()) + (screenWidth() >> 1);
            stars[nodeId][2] = random(screenHeight()) + (screenHeight() >> 1);
        } else {
            stars[nodeId][1] = random(screenWidth());
            stars[nodeId][2] = random(screenHeight());
        }
        // Speed is drawn from [min, max) of the star's type, so the max itself is never reached.
        // For type 2 ({2, 4}) this gives random(2) + 2, which is 2 or 3. If min ever equals max,
        // random receives 0.
        stars[nodeId][3] = random(particleMass[stars[nodeId][0]][1] - particleMass[stars[nodeId][0]][0]) + particleMass[stars[nodeId][0]][0];
    }

    /**
     * Builds the shared backdrop (a tile grid, 100 stars, star and cloud images, and the 3D
     * particle view), then chooses the first mode. A null data means mode 1. Otherwise data[0]
     * picks the entry point, and cases 3 and 5 also read data[1] or data[2], so those arrays need
     * at least 3 bytes.
     */
    public final boolean handleData(byte[] data) {
        startTimer();
        // Tiles are 120 pixels square, with two spare rows and columns so the grid covers the
        // screen while it scrolls. For a 240x320 screen this is 4 rows by 4 columns, 16 tiles.
        tileRows = screenHeight() / 120 + 2;
        tileCols = screenWidth() / 120 + 2;
        tilePositions = new int[tileRows * tileCols][2];
        for (int i = 0; i < tilePositions.length; i++) {
            tilePositions[i][0] = i % tileCols * 120;
            tilePositions[i][1] = i / tileCols * 120;
        }
        stars = new int[100][4];
        for (int i = 0; i < 100; i++) {
            resetStar(i, false);
        }
        starImages = ResourceManager.loadImages("bg0", 5);
        cloudImages = ResourceManager.loadImages("bg1", 2);
        particleSystem = new ParticleSystem((byte) 0);
        particleSystem.setPerspective(60.0F, (float) screenWidth() / screenHeight(), 1.0F, 500.0F);
        particleSystem.position.set(0.0F, 2.0F, 15.0F);
        particleSystem.background = Presets.background.create();
        particleSystem.update();
        addNode(particleSystem);
        setView(particleSystem);
        if (data == null) {
            setMode((byte) 1);
        } else {
            switch (data[0]) {
                case 1:
                    // Mode 81 with entryFlag 5 is taken only for world 0, round 3, while guide
                    // step 4 is not yet done. Every other case goes to mode 32.
                    if (GameApp.getInstance().bankRMS.worldcurmap == 0 && GameApp.getInstance().bankRMS.roundcurmap == 3
                            && GameApp.getInstance().bankRMS.isguideEnd[4] == 0) {
                        entryFlag = 5;
                        setMode((byte) 81);
                    } else {
                        setMode((byte) 32);
                    }
                    break;
                case 3:
                    carId = data[1];
                    trackId = data[2];
                    setMode((byte) 64);
                    break;
                case 5:
                    entryFlag = 5;
                    // Until the tutorial is marked done, this entry is sent to mode 32 and data[2]
                    // is ignored.
                    if (GameApp.getInstance().bankRMS.isTutorialOk == 0) {
                        setMode((byte) 32);
                    } else {
                        trackId = data[2];
                        setMode((byte) 34);
                    }
                    break;
                default:
                    setMode((byte) 112);
                    break;
            }
        }
        // The collection runs after all images are loaded and the first mode is set up. startTimer
        // and stopTimer bracket the whole setup.
        System.gc();
        stopTimer();
        return true;
    }

    /**
     * Per-frame entry: clears the screen and runs the current mode. It then updates resources,
     * handles input only while the "mb" dialog page is shown, and draws the transition. The 3D
     * scene is drawn last, over everything else, only while confirmPending is set.
     */
    public final void onEvent(int frameDelay) {
        clearScreen();
        switch (mode) {
            case 1:
                updateCover(frameDelay);
                break;
            case 2:
                updateHelp();
                break;
            case 3:
                updateAbout();
                break;
            case 16:
                updateSaveSlots(frameDelay);
                break;
            case 17:
                updateNewData(frameDelay);
                break;
            case 18:
                updateNewSex(frameDelay);
                break;
            case 19:
                updateNewCar(frameDelay);
                break;
            case 21:
                updateNewCar(frameDelay);
                // Mode 21 reuses the new-car screen and adds a text line 10 pixels above the
                // bottom edge.
                graphics.setColor(3394815);
                graphics.drawString(getText(26), 10, screenHeight() - getFont().getHeight() - 10, 20);
                break;
            case 32:
                updateChat(frameDelay);
                break;
            case 34:
            case 49:
            case 67:
                updateReady(frameDelay);
                break;
            case 35:
                updateEtor(frameDelay);
                break;
            case 36:
            case 52:
            case 68:
                updateCarSelect(frameDelay);
                break;
            case 64:
                updateFree(frameDelay);
                break;
            case 65:
                updateFreeTrack(frameDelay);
                break;
            case 66:
                updateTrackConfirm();
                break;
            case 80:
                updateGameMenu(frameDelay);
                break;
            case 81:
                updateAstro(frameDelay);
                break;
            case 82:
                updateBook(frameDelay);
                break;
            case 83:
                updateGrid();
                break;
            case 84:
                updateSyn(frameDelay);
                break;
            case 85:
                updateTrophy(frameDelay);
                break;
            case 86:
                updateRecordGrid();
                break;
            case 96:
                updateLevelGrid();
                break;
            case 112:
                updateMenu(frameDelay);
                break;
            case 113:
                showTutorialStep();
                drawSideBar();
                break;
            case 114:
            case 115:
            case 116:
                drawClouds();
                drawSideBar();
                break;
            default:
                break;
        }
        ResourceManager.getInstance().update(frameDelay);
        if (getPage("mb").visible) {
            updateInput(frameDelay);
        }
        renderTransition(frameDelay);
        if (confirmPending) {
            // The scene advances 30 units per second of frame time. For example, a 50 ms frame
            // moves it by 1.5.
            SceneWorld.current.animate(30.0F * frameDelay / 1000.0F);
            setupViewport();
            camera.apply();
            renderWorld();
            SceneWorld.current.render(graphics3D);
            graphics3D.releaseTarget();
        }
    }

    /**
     * selectedIndex is cleared before any init runs, so an init that sets it (such as initCover)
     * has the final say. An unknown mode falls back to the main menu and is recorded as 112, so
     * mode always names a handled state.
     */
    public final void setMode(byte newMode) {
        selectedIndex = 0;
        switch (newMode) {
            case 1:
                initCover();
                break;
            case 2:
                initHelp();
                break;
            case 3:
                initAbout();
                break;
            case 16:
                enterSaveSlots();
                break;
            case 17:
                initNewData();
                break;
            case 18:
                initNewSex();
                break;
            case 19:
                initNewCar();
                break;
            // These modes change mode without running any setup.
            case 20:
            case 33:
            case 48:
            case 50:
            case 51:
                break;
            case 21:
                initSavedCar();
                break;
            case 32:
                initChat();
                break;
            case 34:
            case 49:
            case 67:
                initReady();
                break;
            case 35:
                initEtor();
                break;
            case 36:
            case 52:
            case 68:
                initCarSelect();
                break;
            case 64:
                initFree();
                break;
            case 65:
                initFreeTrack();
                break;
            case 66:
                initTrackConfirm();
                break;
            case 80:
                initGameMenu();
                break;
            case 81:
                initAstro();
                break;
            case 82:
                initBook();
                break;
            case 83:
                initGrid();
                break;
            case 84:
                initSyn();
                break;
            case 85:
                initTrophy();
                break;
            case 86:
                initRecordGrid();
                break;
            case 96:
                initLevelGrid();
                break;
            case 112:
                initMenu();
                break;
            case 113:
                showSms(0, 4, 1, 185, 0);
                break;
            case 114:
                showSms(1, 2, 1, 246, 0);
                break;
            case 115:
                // Only mode 115 passes chargeValue, so that field must be set before this mode is
                // entered.
                showSms(3, 1, 1, 248, chargeValue);
                break;
            case 116:
                showSms(4, 2, 1, 252, 0);
                break;
            default:
                initMenu();
                newMode = 112;
                break;
        }
        mode = newMode;
        System.gc();
    }

    /**
     * Tears down the mode that is being left, freeing its images and hiding its page, then enters
     * the new one through setMode. Calling setMode directly skips this teardown.
     */
    public final void setState(byte state) {
        switch (mode) {
            case 1:
                coverImages = null;
                break;
            case 3:
                aboutImage = null;
                setTutorialVisible(true);
                setPageVisible("about", false);
                break;
            case 16:
                setPageVisible("savedata", false);
                break;
            case 17:
                newDataTexts = null;
                setPageVisible("newdata", false);
                break;
            case 18:
                setPageVisible("newsex", false);
                break;
            case 19:
                carImages = null;
                carData = null;
                setPriceText(2);
                setGameAboutVisible(true);
                setPageVisible("newcar", false);
                break;
            case 21:
                carImages = null;
                carData = null;
                break;
            case 32:
                setPageVisible("chat", false);
                System.gc();
                break;
            case 34:
            case 49:
            case 67:
                setPageVisible("ready", false);
                setPageVisible("lock2", false);
                break;
            case 35:
            case 48:
            case 66:
                setPageVisible("etor", false);
                break;
            case 36:
            case 52:
            case 68:
                setPageVisible("carsel", false);
                break;
            case 64:
                setPageVisible("free", false);
                break;
            case 65:
                trackNames = null;
                setPageVisible("ftrack", false);
                break;
            case 112:
                menuData = null;
                menuImages = null;
                menuTexts = null;
                menuLayout = null;
                setPageVisible("lock", false);
                // falls through
            case 80:
                setPageVisible("gamemenu", false);
                break;
            case 81:
                setPriceText(2);
                setPageVisible("astro", false);
                astroImages = null;
                centerImage = null;
                System.gc();
                break;
            case 82:
                gridImages = null;
                setPageVisible("book", false);
                setTutorialVisible(true);
                setPriceText(2);
                break;
            case 84:
                setPageVisible("syn", false);
                // falls through
            case 83:
            case 86:
            case 96:
                gridImages = null;
                gridLayout = null;
                setPriceText(2);
                setPageVisible("grid", false);
                break;
            case 85:
                setPageVisible("trophy", false);
                setTutorialVisible(true);
                break;
            default:
                break;
        }
        setMode(state);
    }

    private void showTutorialStep() {
        // Tiles starImages[4] across the top row. The integer division leaves a strip at the right
        // edge when the screen width is not a multiple of the image width.
        int tiles = screenWidth() / starImages[4].getWidth();
        for (int i = 0; i < tiles; i++) {
            graphics.drawImage(starImages[4], i * starImages[4].getWidth(), 0, 20);
        }
        if (centerImage != null) {
            // The centre image sits 12 pixels below true vertical centre. The shift binds looser
            // than the subtraction, so this is (screenWidth - width) / 2.
            graphics.drawImage(centerImage, screenWidth() - centerImage.getWidth() >> 1,
                    12 + (screenHeight() - centerImage.getHeight() >> 1), 20);
        }
        for (int i = 0; i < 100; i++) {
            // Stars still off-screen to the right or below are skipped when drawing but keep
            // moving, so they slide in on their own.
            if (stars[i][1] < screenWidth() && stars[i][2] < screenHeight()) {
                graphics.drawImage(starImages[stars[i][0]], stars[i][1], stars[i][2], 20);
            }
            // Each star moves up-left by its speed on every frame, with no scaling by frame time.
            // Once it has left past the top or left edge by its own image size, it respawns
            // off-screen to the lower right.
            stars[i][1] -= stars[i][3];
            stars[i][2] -= stars[i][3];
            if (stars[i][1] < -starImages[stars[i][0]].getWidth()
                    || stars[i][2] < -starImages[stars[i][0]].getHeight()) {
                resetStar(i, true);
            }
        }
    }

    private void initCover() {
        coverImages = ResourceManager.loadImages("cover", 7);
        AnimLoader loader;
        // The layout holds, per cover layer, an x/y pair for each of phases 0..8. If the load
        // fails, coverLayout keeps its previous value, which may be null, and updateCover would
        // then fail on its first draw.
        if ((loader = AnimLoader.getInstance()).load(new StringBuffer().append(paths[3]).append("cover").toString(), "3d")) {
            coverLayout = loader.data;
            loader.release();
        }
        // mode still holds the previous mode here, because setMode assigns it only after init.
        // Returning from help (2) or about (3) therefore re-selects that same entry. Note that
        // setMode clears selectedIndex before calling this.
        switch (mode) {
            case 2:
                selectedIndex = 2;
                break;
            case 3:
                selectedIndex = 3;
                break;
            case 112:
                selectedIndex = 0;
                break;
            default:
                selectedIndex = 0;
                break;
        }
        elapsed = 0;
        phase = 0;
    }

    private void updateCover(int frameDelay) {
        // During phases 0..7 the layers slide into place and keys are ignored. Menu input only
        // starts once phase reaches 8.
        if (phase < 8) {
            phase++;
        } else if (isKeyPressed(16400)) {
            // The cover menu has five entries, 0..4, and wraps in both directions.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 4;
            }
        } else if (isKeyPressed(32832)) {
            selectedIndex++;
            if (selectedIndex == 5) {
                selectedIndex = 0;
            }
        } else if (isKeyPressed(196640)) {
            switch (selectedIndex) {
                case 0:
                    if (coverImages != null) {
                        coverImages = null;
                    }
                    setState((byte) 16);
                    break;
                case 1:
                    GameApp.getInstance().launchExtra();
                    break;
                case 2:
                    if (coverImages != null) {
                        coverImages = null;
                    }
                    setState((byte) 2);
                    break;
                case 3:
                    if (coverImages != null) {
                        coverImages = null;
                    }
                    setState((byte) 3);
                    break;
                case 4:
                    GameApp.getInstance().handleCommand((byte) 4);
                    break;
                default:
                    break;
            }
        }

        if (coverImages != null) {
            graphics.drawImage(coverImages[0], 0, 0, 20);
            graphics.drawImage(coverImages[2], coverLayout[1][phase][0], coverLayout[1][phase][1], 20);
            graphics.drawImage(coverImages[1], coverLayout[0][phase][0], coverLayout[0][phase][1], 20);
            graphics.drawImage(coverImages[3], coverLayout[2][phase][0], coverLayout[2][phase][1], 20);

            // Each highlight is a 120x30 strip of coverImages[4], taken at row selectedIndex * 30.
            // Entry 4 uses the strip at 210 instead of 120, and entry 1 uses the strip at 240
            // while progressFlags[0] is 0.
            if (phase == 8) {
                if (selectedIndex != 1) {
                    if (selectedIndex == 4) {
                        graphics.drawRegion(coverImages[4], 0, 210, 120, 30, 0, 170, 196, 20);
                    } else {
                        graphics.drawRegion(coverImages[4], 0, selectedIndex * 30, 120, 30, 0, 170, 196, 20);
                    }
                } else if (GameApp.getInstance().progressFlags[0] == 0) {
                    graphics.drawRegion(coverImages[4], 0, 240, 120, 30, 0, 170, 196, 20);
                } else {
                    graphics.drawRegion(coverImages[4], 0, selectedIndex * 30, 120, 30, 0, 170, 196, 20);
                }

                // The offset runs from 0 to 1 and back to 0 every 200 ms, so the decorations
                // jitter by one pixel, in opposite directions for each pair.
                int delta2 = elapsed / 100;
                graphics.drawImage(coverImages[5], 154 + delta2, 200, 20);
                graphics.drawImage(coverImages[6], 147 - delta2, 207, 20);
                graphics.drawImage(coverImages[5], 292 - delta2, 200, 20);
                graphics.drawImage(coverImages[6], 304 + delta2, 207, 20);

                elapsed += frameDelay;
                if (elapsed >= 200) {
                    elapsed = 0;
                }
            }
        }
    }

    private void initAbout() {
        drawClouds();
        if (aboutImage == null) {
            aboutImage = ResourceManager.loadImage("cwar");
        }

        Page bmsg;
        (bmsg = getPage("about")).get("ta0").color = 245759;
        bmsg.get("ta0").setText("游戏名称：3D卡丁车2011\\客服电话：010-55501234\\客服Email: service@kart.example");
        bmsg.get("ta0").visible = true;
        setKeyHints("474849");

        setTutorialVisible(false);
        getPage("g0").get("st5").color = 13421772;
        getPage("g0").get("st5").setText(getText(3));
        setPageVisible("about", true);
        previousMode = mode;
    }

    private void updateAbout() {
        drawClouds();
        graphics.drawImage(aboutImage, 5, 226, 20);

        // The back keys return to the cover, releasing the about image first.
        if (isKeyPressed(786432)) {
            if (aboutImage != null) {
                aboutImage = null;
            }
            setState((byte) 1);
        }
    }

    /**
     * Fills both save-slot cards from GameApp.saveSlots. A byte 0 of zero marks an empty slot.
     * Otherwise bytes 2 and 3 feed the text and portrait, and byte 1 is the bank index. It then
     * starts the slide-in animation with nothing selected.
     */
    private void enterSaveSlots() {
        drawClouds();
        setKeyHints("34353637");

        String[] labels = new String[]{getText(2), getText(3)};

        for (int i = 4; i < 6; i++) {
            getPage("g0").get(new StringBuffer().append("st").append(i).toString()).color = 13421772;
            getPage("g0").get(new StringBuffer().append("st").append(i).toString()).borderColor = 3342438;
            getPage("g0").get(new StringBuffer().append("st").append(i).toString()).setText(labels[i - 4]);
        }
        Page page;

        if ((page = getPage("savedata")) != null) {
            for (int i = 0; i < 2; i++) {
                page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st0").setStyle(7);
                page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st1").setStyle(7);
                page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st4").setStyle(7);
                page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st7")
                        .setDigits(4, new StringBuffer().append("10111").append(i + 2).toString(), 17, 14);
                page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st9").color = 3394815;
                page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st9").borderColor = 6724095;

                byte[] stateRMS;
                if ((stateRMS = GameApp.getInstance().saveSlots[i])[0] == 0) {
                    page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st8").visible = false;
                    page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st9").setText(getText(8));
                } else {
                    // Byte 2 is stored zero-based and is shown plus one.
                    String dt = formatText(9, new int[]{stateRMS[2] + 1, stateRMS[3]});
                    page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st8").visible = true;
                    page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st8")
                            .setFrame(0, 10 + BankRMS.portraitFrame(stateRMS[2], stateRMS[3]));
                    page.get(new StringBuffer().append("st").append(i).toString()).childAt(0).get("st9").setText(dt);
                }
            }
            phase = 1;
            elapsed = 0;
            // Since elapsed was just set to 0, these place the cards at their start positions, 318
            // and 338.
            page.get("st0").setX((short) (318 - 196 * elapsed / 500));
            page.get("st1").setX((short) (338 - 216 * elapsed / 700));

            selectButton("savedata", -1);
        }
        setPageVisible("savedata", true);
    }

    /**
     * phase 1 slides the cards in, phase 2 slides them out and then opens the chosen slot, and
     * phase 0 handles input. Both animations run for 900 ms before they settle.
     */
    private void updateSaveSlots(int frameDelay) {
        switch (phase) {
            case 1: {
                elapsed += frameDelay;
                if (elapsed < 500) {
                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX((short) (318 - 252 * elapsed / 500));
                    savePage.get("st1").setX((short) (338 - 272 * elapsed / 700));
                } else if (elapsed < 700) {
                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX(66);
                    savePage.get("st1").setX((short) (338 - 272 * elapsed / 700));
                } else if (elapsed < 900) {
                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX(66);
                    savePage.get("st1").setX(66);
                } else {
                    selectedIndex = 0;
                    elapsed = 0;
                    selectButton("savedata", (int) selectedIndex);

                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX(66);
                    savePage.get("st1").setX(66);
                    phase = 0;
                }
                break;
            }
            case 2: {
                elapsed += frameDelay;
                if (elapsed < 500) {
                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX((short) (66 - 262 * elapsed / 500));
                    if (elapsed >= 200) {
                        savePage.get("st1").setX((short) (66 - 262 * (elapsed - 200) / 500));
                    }
                } else if (elapsed < 700) {
                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX(-196);
                    savePage.get("st1").setX((short) (66 - 262 * (elapsed - 200) / 500));
                } else if (elapsed < 900) {
                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX(-196);
                    savePage.get("st1").setX(-196);
                } else {
                    elapsed = 0;

                    Page savePage;
                    (savePage = getPage("savedata")).get("st0").setX(66);
                    savePage.get("st1").setX(66);
                    byte[] slotData;
                    // A used slot whose bank loads goes to mode 21. An empty slot, or one that
                    // fails to load, starts new data in mode 17, with sceneId recording which
                    // slot.
                    if ((slotData = GameApp.getInstance().saveSlots[selectedIndex])[0] != 0) {
                        GameApp.getInstance().bankRMS = new BankRMS();
                        if (GameApp.getInstance().bankRMS.load(slotData[1])) {
                            setState((byte) 21);
                            break;
                        }
                    }
                    sceneId = selectedIndex;
                    setState((byte) 17);
                }
                break;
            }
            default:
                if (getPage("mb").visible) {
                    if (isKeyPressed(196640)) {
                        // Confirming the delete dialog only clears the slot's flag byte and its
                        // card. The dialog is closed either way.
                        if (isConfirmed()) {
                            GameApp.getInstance().saveSlots[selectedIndex][0] = 0;
                            getPage("savedata").get(new StringBuffer().append("st").append(selectedIndex).toString()).childAt(0)
                                    .get("st8").visible = false;
                            getPage("savedata").get(new StringBuffer().append("st").append(selectedIndex).toString()).childAt(0)
                                    .get("st9").setText(getText(8));
                        }
                        hideDialog();
                    }
                } else if (isKeyPressed(4100)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 1;
                    }
                    selectButton("savedata", (int) selectedIndex);
                } else if (isKeyPressed(8448)) {
                    selectedIndex++;
                    if (selectedIndex > 1) {
                        selectedIndex = 0;
                    }
                    selectButton("savedata", (int) selectedIndex);
                } else if (isKeyPressed(196640)) {
                    phase = 2;
                    elapsed = 0;
                    selectButton("savedata", -1);
                } else if (isKeyPressed(786432)) {
                    setState((byte) 1);
                } else if (isKeyPressed(1) && GameApp.getInstance().saveSlots[selectedIndex][0] != 0) {
                    showMessage(getText(233), (byte) 1);
                }
                break;
        }

        drawClouds();
        graphics.setColor(27851);
        graphics.drawString(getText(232), screenWidth() - textWidth(getText(232)) >> 1, screenHeight() - getFont().getHeight() - 10, 20);
    }
}
