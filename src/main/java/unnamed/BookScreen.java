/*
 * Drives the whole menu side of the game from one mode byte. handleData picks the first mode, and
 * setMode runs that mode's init. onEvent calls the matching update once per frame. setState hides
 * the current mode's pages and drops its images, then hands the new mode to setMode. The screens
 * are the cover, the save slots, three new-profile steps, the story map, two rotating wheel menus,
 * the zodiac slot board, the item, shop and synthesis grids, trophies, kart looks and car
 * selection. Most screens reuse phase, progress and tutorialStep as sub-state, timer and cursor,
 * so each init sets the ones its update reads.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

/**
 * The screen keeps nothing between modes except what setState leaves behind. Images are loaded
 * lazily by the init methods and released by setState, so another mode only sees a field as
 * non-null if its image was not dropped on the way out. The int mode inherited from GameScreen is
 * the value that onEvent and setState switch on.
 */
public final class BookScreen extends GameScreen {
    private boolean stateFlag;
    private boolean toggleFlag;
    /**
     * The camera node built in handleData and registered with addNode. reset removes it from the
     * scene again before dropping the reference, and later updates that render SceneWorld.current
     * view through it.
     */
    private ParticleSystem menuCamera;
    // min and max speed per star type
    private static final int[][] starSpeeds = {{1, 2}, {1, 3}, {2, 4}, {2, 5}};
    /**
     * Five images loaded from "bg0". Indices 0 to 3 are the four star types chosen by resetStar.
     * Index 4 is the header strip that drawStarfield tiles across the top, so the array must hold
     * at least five entries.
     */
    private Image[] starImages;
    /**
     * Drawn at the centre by drawStarfield whenever it is non-null. It is loaded only by initAstro
     * and cleared when the astro screen is left, so other starfield screens draw no centre
     * picture.
     */
    private Image centerImage;
    // per star: type, x, y, speed
    private int[][] stars;
    /**
     * Per-screen animation sub-state. Its meaning changes with mode: the cover counts intro frames
     * 0 to 8, the slide screens use 0 for idle and 1 to 4 for the slide halves, and the wheel
     * menus add 5 for spread-in and 6 for gather-out.
     */
    private byte phase;
    /**
     * Main-menu label and description text ids, indexed by tutorialStep 0 to 4. frameIndexA and
     * frameIndexB give the highlighted and plain wheel frames for the same five entries.
     */
    private static final short[] mainMenuTextIds = {187, 188, 189, 190, 192};
    private static final short[] mainMenuDescTextIds = {257, 258, 259, 260, 262};
    private static final short[] frameIndexA = {42, 43, 44, 45, 47};
    private static final short[] frameIndexB = {49, 50, 51, 52, 54};
    /**
     * Used by the ready screen only, which has three entries. readyTextIds names the entry, and
     * readyFrameIds gives the tile frame for each of the three wheel rows.
     */
    private static final short[] readyTextIds = {190, 192, 193};
    private static final short[] readyFrameIds = {52, 54, 55};
    /**
     * Game-menu tables for six entries, indexed by tutorialStep 0 to 5. The labels and
     * descriptions go to st7 and ta10. gameMenuFrameIds is the highlighted centre frame, and
     * frameIdsAlt is the plain frame used for the centre and the surrounding tiles.
     */
    private static final short[] labelIdsA = {194, 195, 196, 197, 198, 191};
    private static final short[] descTextIds = {263, 264, 265, 266, 267, 261};
    private static final short[] gameMenuFrameIds = {59, 60, 61, 62, 63, 46};
    private static final short[] frameIdsAlt = {64, 65, 66, 67, 68, 53};
    /**
     * Set after an item is equipped in the book or shop. While it is true, onEvent renders the 3D
     * scene over the page so the changed kart is visible. The book and shop updates ignore other
     * input until the key mask 983072 is pressed, which clears it.
     */
    private boolean confirmPending;
    /**
     * The seven cover images from "cover". Index 0 is the background, 1 to 3 are the layered
     * pieces moved by coverLayout, 4 is the strip sheet for the menu highlight, and 5 and 6 are
     * the arrow pieces.
     */
    private Image[] coverImages;
    /**
     * Positions from the "cover" script, as [layer][phase][x or y]. updateCover reads layers 0 to
     * 2 at phase 0 to 8, so each layer needs nine rows.
     */
    private short[][][] coverLayout;
    private Image aboutImage;
    private String[] newDataTexts;
    /**
     * The save slot picked on the save-slot screen (0 or 1). initNewCar later passes it to
     * updateRecord when the new record is written.
     */
    private int slotIndex;
    private Image[] particleImages;
    /**
     * One row per particle: image index, fall speed, x and y. Both initNewCar and initSavedCar
     * fill 20 rows, and updateNewCar moves and draws them.
     */
    private int[][] particles;
    /**
     * Fourteen map images from "zodiac". mapTiles rows are image index, x and y in map
     * coordinates, and image 13 is the marker that updateChat draws on top.
     */
    private Image[] mapImages;
    private short[][] mapTiles;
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
    /**
     * Current book page number. Page p shows item slots 2p and 2p+1, and updateBook moves it by
     * one page at a time.
     */
    public short selectedItem;
    /**
     * The story script selected by chat index in loadChat. runChatStep walks it one row at a time
     * with chatStep.
     */
    private short[][] chatScript;
    private byte stage;
    private short timer;
    private String[] chatTexts;
    private short[][][] gridLayout;
    private byte slot;
    public byte option = 0;
    public int cost = 0;
    public int price = 0;
    /**
     * Passed as the last argument to showSms when mode 115 opens. updateSyn sets it to the recipe
     * stone id before switching there.
     */
    private short chargeValue;
    private short[] ids;
    /**
     * One digit-glyph key per stone id, used by showRecipe for ingredient icons. It has 16
     * entries, so every ingredient id in a recipe row must be below 16.
     */
    private static final String[] stoneGlyphs = {"1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689",
            "0689", "23689", "1789", "789", "0789", "23789"};
    private boolean dirty;
    private short target;
    private Image[] icons;
    private int elapsed;
    private byte previousMode;

    public final void reset() {
        // Teardown clears the command listener and detaches the camera before the base reset runs.
        // The star images are dropped first so they can be collected.
        setCommandListener(null);
        removeNode(menuCamera);
        menuCamera = null;
        if (starImages != null) {
            for (int i = 0; i < starImages.length; i++) {
                starImages[i] = null;
            }
            starImages = null;
        }
        super.reset();
    }

    private void resetStar(int star, boolean respawn) {
        // Star type shares out of 100: 3% type 3, 12% type 2, 35% type 1, and 50% type 0. The type
        // indexes both starSpeeds and starImages, so it must stay below 4.
        int rnd = randomInt(100);
        if (rnd < 3) {
            stars[star][0] = 3;
        } else if (rnd < 15) {
            stars[star][0] = 2;
        } else if (rnd < 50) {
            stars[star][0] = 1;
        } else {
            stars[star][0] = 0;
        }
        // A respawned star starts between half and one and a half screens to the right and below.
        // Since drawStarfield moves it up and left, it drifts back in from the lower-right. The
        // first fill uses the whole screen so the field is full at once.
        if (respawn) {
            stars[star][1] = randomInt(screenWidth()) + (screenWidth() >> 1);
            stars[star][2] = randomInt(screenHeight()) + (screenHeight() >> 1);
        } else {
            stars[star][1] = randomInt(screenWidth());
            stars[star][2] = randomInt(screenHeight());
        }
        // The speed is the type's minimum plus randomInt of the span between its two values. For
        // type 3 ({2, 5}) that is 2 plus randomInt(3).
        stars[star][3] = randomInt(starSpeeds[stars[star][0]][1] - starSpeeds[stars[star][0]][0]) + starSpeeds[stars[star][0]][0];
    }

    public final boolean handleData(byte[] data) {
        startTimer();
        // Clouds are 120-pixel tiles. Two extra rows and columns beyond the screen size let the
        // grid cover the screen while it scrolls. A 320-pixel-high screen gets 320/120 + 2 = 4
        // rows.
        cloudRows = screenHeight() / 120 + 2;
        cloudColumns = screenWidth() / 120 + 2;
        cloudPositions = new int[cloudRows * cloudColumns][2];
        for (int i = 0; i < cloudPositions.length; i++) {
            // Positions are laid out row-major. Tile i sits at column i % cloudColumns and row i /
            // cloudColumns, each 120 pixels apart.
            cloudPositions[i][0] = i % cloudColumns * 120;
            cloudPositions[i][1] = i / cloudColumns * 120;
        }
        // One hundred stars, matching the fixed loop bound in drawStarfield. Each row is type, x,
        // y and speed, filled by resetStar.
        stars = new int[100][4];
        for (int i = 0; i < 100; i++) {
            resetStar(i, false);
        }
        starImages = PageManager.loadImages("bg0", 5);
        cloudImages = PageManager.loadImages("bg1", 2);
        // The menu camera uses a 60-degree perspective with the screen's aspect ratio, near plane
        // 1 and far plane 500, placed at (0, 2, 15). Its background comes from
        // Presets.background.copy(). It is registered with addNode and made current so the 3D
        // views in this screen render through it.
        menuCamera = new ParticleSystem((byte) 0);
        menuCamera.setPerspective(60.0F, (float) screenWidth() / screenHeight(), 1.0F, 500.0F);
        menuCamera.position.set(0.0F, 2.0F, 15.0F);
        menuCamera.background = Presets.background.copy();
        menuCamera.apply();
        addNode(menuCamera);
        setCamera(menuCamera);
        // With no data the screen opens on the cover. Otherwise data[0] names the route back from
        // gameplay, and extra bytes carry the car and track for the free route.
        if (data == null) {
            setMode((byte) 1);
        } else {
            switch (data[0]) {
                case 1:
                    // Mode 81 with modeIndex 5 is taken only for world 0, round 3, while guide
                    // step 4 is not yet done. Every other case goes to mode 32.
                    if (KartGame.getInstance().recordSlots.worldcurmap == 0 && KartGame.getInstance().recordSlots.roundcurmap == 3
                            && KartGame.getInstance().recordSlots.tutorialFlags[4] == 0) {
                        modeIndex = 5;
                        setMode((byte) 81);
                    } else {
                        setMode((byte) 32);
                    }
                    break;
                case 3:
                    // Free-race return: data[1] is the car and data[2] the track, restored before
                    // mode 64 so its cards show the same track.
                    carIndex = data[1];
                    trackIndex = data[2];
                    setMode((byte) 64);
                    break;
                case 5:
                    // Story return: modeIndex 5 is set before either branch, so the ready screen
                    // treats the run as story. Until isTutorialOk is set, the player goes back to
                    // the story map in mode 32 and data[2] is not read.
                    modeIndex = 5;
                    if (KartGame.getInstance().recordSlots.isTutorialOk == 0) {
                        setMode((byte) 32);
                    } else {
                        trackIndex = data[2];
                        setMode((byte) 34);
                    }
                    break;
                default:
                    setMode((byte) 112);
                    break;
            }
        }
        // Garbage is collected after the images and scripts are loaded, and stopTimer closes the
        // timing opened by startTimer.
        System.gc();
        stopTimer();
        return true;
    }

    public final void onEvent(int frameDelay) {
        // The mode's update runs first and draws its background and effects. The page layer is
        // updated afterwards, so widgets end up over the background. Dialog input only runs while
        // the "mb" page is visible.
        advance();
        switch (mode) {
            case 1:
                updateCover(frameDelay);
                break;
            case 2:
                handleAboutInput();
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
                // Mode 21 is a returning record. It reuses the new-car scene and particles and
                // adds text 26 ten pixels above the bottom-left corner.
                graphics.setColor(3394815);
                graphics.drawString(getText(26), 10, screenHeight() - getGameFont().getHeight() - 10, 20);
                break;
            case 32:
                updateChat(frameDelay);
                break;
            // Modes 34, 49 and 67 share the ready screen, and 36, 52 and 68 share car selection.
            // The exact mode value tells the update which screen back leads to.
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
                updateShop();
                break;
            case 96:
                updateKartLooks();
                break;
            case 112:
                updateMenu(frameDelay);
                break;
            // The SMS modes only draw a background and run handleSms: 113 shows the starfield, and
            // 114 to 116 show clouds.
            case 113:
                drawStarfield();
                handleSms();
                break;
            case 114:
            case 115:
            case 116:
                drawClouds();
                handleSms();
                break;
            default:
                break;
        }
        PageManager.getInstance().update(frameDelay);
        if (getPage("mb").visible) {
            updateInput(frameDelay);
        }
        renderTransition(frameDelay);
        // While an equip is being shown, the 3D scene is animated at 30 units per second of frame
        // time. A 33 ms frame advances it by 0.99. The scene is drawn after the pages, so it
        // appears on top.
        if (confirmPending) {
            SceneWorld.current.animate(30.0F * frameDelay / 1000.0F);
            setupViewport();
            camera.apply();
            renderWorld();
            SceneWorld.current.render(graphics3D);
            graphics3D.releaseTarget();
        }
    }

    /**
     * tutorialStep is cleared before any init runs, so an init that sets it (such as initCover)
     * has the final say. An unknown mode falls back to the main menu and is recorded as 112, so
     * mode always names a handled state.
     */
    public final void setMode(byte newMode) {
        // Modes 20, 33, 48, 50 and 51 run no init, but mode is still set to them below. setState's
        // teardown for 48 hides the "etor" page.
        tutorialStep = 0;
        switch (newMode) {
            case 1:
                initCover();
                break;
            case 2:
                showAbout();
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
            // These modes have no init of their own. Entering them only changes mode, and onEvent
            // has no update case for them.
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
                initShop();
                break;
            case 96:
                initKartLooks();
                break;
            case 112:
                initMenu();
                break;
            case 113:
                // Each SMS mode opens showSms with its own fixed arguments. Only mode 115 passes a
                // variable value, chargeValue, which updateSyn sets to the stone being combined.
                showSms(0, 4, 1, 185, 0);
                break;
            case 114:
                showSms(1, 2, 1, 246, 0);
                break;
            case 115:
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
        // mode is assigned only after the init has run, so every init that switches on mode reads
        // the previous mode. initCover, initGameMenu, initReady, initMenu, initFree and
        // initNewData use this to restore the cursor or choose a slide direction.
        mode = newMode;
        System.gc();
    }

    /**
     * Teardown is keyed on the mode being left, not on state. It hides that mode's page, restores
     * soft keys it changed and nulls its images before setMode opens the new one.
     */
    public final void setState(byte state) {
        switch (mode) {
            case 1:
                // Only the images are dropped. coverLayout stays, and the next initCover reloads
                // both.
                coverImages = null;
                break;
            case 3:
                aboutImage = null;
                setLeftKeyVisible(true);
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
                // New-car teardown drops the particles, restores the left key to text 2 and shows
                // the right key again, undoing initNewCar's changes to the soft keys.
                particleImages = null;
                particles = null;
                setLeftKeyText(2);
                setRightKeyVisible(true);
                setPageVisible("newcar", false);
                break;
            case 21:
                particleImages = null;
                particles = null;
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
            // Leaving the main menu also drops the story map and chat data. The next initChat or
            // loadChat therefore reloads them and restarts chatStep at 0.
            case 112:
                mapTiles = null;
                mapImages = null;
                chatTexts = null;
                chatScript = null;
                setPageVisible("lock", false);
                // falls through
            case 80:
                setPageVisible("gamemenu", false);
                break;
            case 81:
                // Astro teardown restores the left key label set to 45 or 46 during the board and
                // drops both astro images. The GC call follows so the memory is freed before the
                // next init loads.
                setLeftKeyText(2);
                setPageVisible("astro", false);
                astroImages = null;
                centerImage = null;
                System.gc();
                break;
            case 82:
                gridImages = null;
                setPageVisible("book", false);
                setLeftKeyVisible(true);
                setLeftKeyText(2);
                break;
            // The synthesis page is hidden, then the shared grid teardown runs. The item, shop,
            // synthesis and kart-looks screens all reuse the "grid" page.
            case 84:
                setPageVisible("syn", false);
                // falls through
            case 83:
            case 86:
            case 96:
                gridImages = null;
                gridLayout = null;
                setLeftKeyText(2);
                setPageVisible("grid", false);
                break;
            case 85:
                setPageVisible("trophy", false);
                setLeftKeyVisible(true);
                break;
            default:
                break;
        }
        // The new mode is opened only after the old page is hidden. That is why setMode's inits
        // can still read the old mode value and pick their starting cursor from it.
        setMode(state);
    }

    private void drawStarfield() {
        // The header strip is tiled a whole number of times. With a 240-pixel screen and a
        // 100-pixel strip, two copies are drawn and the last 40 pixels stay bare.
        int tiles = screenWidth() / starImages[4].getWidth();
        for (int i = 0; i < tiles; i++) {
            graphics.drawImage(starImages[4], i * starImages[4].getWidth(), 0, 20);
        }
        if (centerImage != null) {
            // The shift binds looser than the subtraction, so this is (screenWidth - imageWidth) /
            // 2. The picture is centred horizontally and set 12 pixels below centre vertically.
            graphics.drawImage(centerImage, screenWidth() - centerImage.getWidth() >> 1,
                    12 + (screenHeight() - centerImage.getHeight() >> 1), 20);
        }
        for (int i = 0; i < 100; i++) {
            // A star is drawn only when its top-left corner is left of the right edge and above
            // the bottom edge. Respawned stars start off-screen and appear once they move in.
            if (stars[i][1] < screenWidth() && stars[i][2] < screenHeight()) {
                graphics.drawImage(starImages[stars[i][0]], stars[i][1], stars[i][2], 20);
            }
            // Both coordinates drop by the same speed, so every star moves diagonally up and to
            // the left at 45 degrees.
            stars[i][1] -= stars[i][3];
            stars[i][2] -= stars[i][3];
            // Once a star is a full image width past the left edge or a full height past the top,
            // it is recycled at a new random type and speed.
            if (stars[i][1] < -starImages[stars[i][0]].getWidth()
                    || stars[i][2] < -starImages[stars[i][0]].getHeight()) {
                resetStar(i, true);
            }
        }
    }

    private void initCover() {
        // Seven images are loaded every time the cover opens. If the "cover" script fails to load,
        // coverLayout keeps its earlier value, and updateCover indexes it whenever coverImages is
        // set.
        coverImages = PageManager.loadImages("cover", 7);
        AnimLoader loader;
        if ((loader = AnimLoader.getInstance()).load(resourcePaths[3] + "cover", "3d")) {
            coverLayout = loader.scripts;
            loader.release();
        }
        // mode still holds the previous mode here, because setMode assigns it only after init.
        // Returning from help (2) or about (3) therefore re-selects that same entry. Note that
        // setMode clears tutorialStep before calling this.
        switch (mode) {
            case 2:
                tutorialStep = 2;
                break;
            case 3:
                tutorialStep = 3;
                break;
            case 112:
                tutorialStep = 0;
                break;
            default:
                tutorialStep = 0;
                break;
        }
        // elapsed drives the arrow jitter, and phase counts the intro frames 0 to 8 during which
        // the layers slide into place and keys are ignored.
        elapsed = 0;
        phase = 0;
    }

    private void updateCover(int frameDelay) {
        // The intro runs one step per frame regardless of frameDelay, so it lasts eight frames.
        // Key handling starts only after phase reaches 8.
        if (phase < 8) {
            phase++;
        } else if (isKeyPressed(16400)) {
            tutorialStep--;
            if (tutorialStep < 0) {
                tutorialStep = 4;
            }
        } else if (isKeyPressed(32832)) {
            tutorialStep++;
            if (tutorialStep == 5) {
                tutorialStep = 0;
            }
        } else if (isKeyPressed(196640)) {
            // Entry 0 opens the save slots, 1 toggles sound and stays on the cover, 2 opens mode
            // 2, 3 opens the about page, and 4 hands the game state 4 to KartGame. Only the
            // entries that leave drop coverImages.
            switch (tutorialStep) {
                case 0:
                    if (coverImages != null) {
                        coverImages = null;
                    }
                    setState((byte) 16);
                    break;
                case 1:
                    KartGame.getInstance().toggleSound();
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
                    KartGame.getInstance().setState((byte) 4);
                    break;
                default:
                    break;
            }
        }

        if (coverImages != null) {
            graphics.drawImage(coverImages[0], 0, 0, 20);
            // The three layers use layout rows 1, 0 and 2 at the current phase. Layer 2 is drawn
            // before layer 1, so layer 1 sits on top of it.
            graphics.drawImage(coverImages[2], coverLayout[1][phase][0], coverLayout[1][phase][1], 20);
            graphics.drawImage(coverImages[1], coverLayout[0][phase][0], coverLayout[0][phase][1], 20);
            graphics.drawImage(coverImages[3], coverLayout[2][phase][0], coverLayout[2][phase][1], 20);

            // Each highlight is a 120x30 strip of coverImages[4], taken at row tutorialStep * 30.
            // Entry 4 uses the strip at 210 instead of 120, and entry 1 uses the strip at 240
            // while soundState[0] is 0.
            if (phase == 8) {
                if (tutorialStep != 1) {
                    if (tutorialStep == 4) {
                        graphics.drawRegion(coverImages[4], 0, 210, 120, 30, 0, 170, 196, 20);
                    } else {
                        graphics.drawRegion(coverImages[4], 0, tutorialStep * 30, 120, 30, 0, 170, 196, 20);
                    }
                } else if (KartGame.getInstance().soundState[0] == 0) {
                    graphics.drawRegion(coverImages[4], 0, 240, 120, 30, 0, 170, 196, 20);
                } else {
                    graphics.drawRegion(coverImages[4], 0, tutorialStep * 30, 120, 30, 0, 170, 196, 20);
                }

                // elapsed wraps at 200, so jitter is 0 or 1. The two arrow pairs shift by one
                // pixel in opposite directions every 100 ms.
                int jitter = elapsed / 100;
                graphics.drawImage(coverImages[5], 154 + jitter, 200, 20);
                graphics.drawImage(coverImages[6], 147 - jitter, 207, 20);
                graphics.drawImage(coverImages[5], 292 - jitter, 200, 20);
                graphics.drawImage(coverImages[6], 304 + jitter, 207, 20);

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
            // The about image is loaded once and kept until updateAbout leaves. It is drawn at (5,
            // 226) over the clouds.
            aboutImage = PageManager.loadImage("cwar");
        }

        Page aboutPage = getPage("about");
        aboutPage.get("ta0").color = 245759;
        aboutPage.get("ta0").setText("游戏名称：3D卡丁车2011\\客服电话：010-55501234\\客服Email: service@kart.example");
        aboutPage.get("ta0").visible = true;
        setKeyHints("474849");

        // The left soft key is hidden here. setState's teardown for mode 3 shows it again and
        // hides the about page.
        setLeftKeyVisible(false);
        getPage("g0").get("st5").color = 13421772;
        getPage("g0").get("st5").setText(getText(3));
        setPageVisible("about", true);
        // The mode in force before the about page opened is recorded. The update shown does not
        // read it back.
        previousMode = mode;
    }

    private void updateAbout() {
        drawClouds();
        graphics.drawImage(aboutImage, 5, 226, 20);

        // The key mask 786432 returns to the cover. Going through setState hides the about page,
        // and initCover sees mode 3 as the previous mode, so entry 3 stays selected.
        if (isKeyPressed(786432)) {
            if (aboutImage != null) {
                aboutImage = null;
            }
            setState((byte) 1);
        }
    }

    /**
     * Fills both save-slot cards from KartGame.records. A byte 0 of zero marks an empty slot.
     * Otherwise bytes 2 and 3 feed the text and portrait, and byte 1 is the bank index. It then
     * starts the slide-in animation with nothing selected.
     */
    private void enterSaveSlots() {
        drawClouds();
        setKeyHints("34353637");

        // Texts 2 and 3 label the two soft keys st4 and st5 on the shared "g0" page.
        String[] labels = new String[]{getText(2), getText(3)};

        for (int i = 4; i < 6; i++) {
            getPage("g0").get("st" + i).color = 13421772;
            getPage("g0").get("st" + i).shadowColor = 3342438;
            getPage("g0").get("st" + i).setText(labels[i - 4]);
        }
        Page page;

        if ((page = getPage("savedata")) != null) {
            for (int i = 0; i < 2; i++) {
                // Each of the two slot cards is styled the same way. Child page 0 holds its text
                // fields, portrait st8 and description st9.
                page.get("st" + i).childAt(0).get("st0").setAlign(7);
                page.get("st" + i).childAt(0).get("st1").setAlign(7);
                page.get("st" + i).childAt(0).get("st4").setAlign(7);
                page.get("st" + i).childAt(0).get("st7")
                        .setDigits(4, "10111" + (i + 2), 17, 14);
                page.get("st" + i).childAt(0).get("st9").color = 3394815;
                page.get("st" + i).childAt(0).get("st9").shadowColor = 6724095;

                byte[] slotRecord;
                if ((slotRecord = KartGame.getInstance().records[i])[0] == 0) {
                    page.get("st" + i).childAt(0).get("st8").visible = false;
                    page.get("st" + i).childAt(0).get("st9").setText(getText(8));
                } else {
                    // Text 9 is filled with the birth month plus one and the day. Records store
                    // the month 0-based, as adjustDate's 0 to 11 range shows.
                    String birthdayText = getText(9, new int[]{slotRecord[2] + 1, slotRecord[3]});
                    page.get("st" + i).childAt(0).get("st8").visible = true;
                    page.get("st" + i).childAt(0).get("st8")
                            .setFrame(0, 10 + Player2.zodiacSign(slotRecord[2], slotRecord[3]));
                    page.get("st" + i).childAt(0).get("st9").setText(birthdayText);
                }
            }
            // Phase 1 starts with elapsed 0, so the cards start at x 318 and 338, off the right
            // side. updateSaveSlots then slides them to 66.
            phase = 1;
            elapsed = 0;
            page.get("st0").setX((short) (318 - 196 * elapsed / 500));
            page.get("st1").setX((short) (338 - 216 * elapsed / 700));

            // Selection is cleared with -1 during the slide-in. updateSaveSlots selects slot 0
            // when the slide ends.
            selectButton("savedata", -1);
        }
        setPageVisible("savedata", true);
    }

    private void updateSaveSlots(int frameDelay) {
        switch (phase) {
            case 1: {
                // Slide-in: st0 travels from 318 to 66 over 500 ms and st1 from 338 to 66 over 700
                // ms, so the second card lags. At 250 ms st0 is at 318 - 252·250/500 = 192. The
                // cards hold until 900 ms, then slot 0 is selected and phase returns to 0.
                elapsed += frameDelay;
                if (elapsed < 500) {
                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX((short) (318 - 252 * elapsed / 500));
                    savePage.get("st1").setX((short) (338 - 272 * elapsed / 700));
                } else if (elapsed < 700) {
                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX(66);
                    savePage.get("st1").setX((short) (338 - 272 * elapsed / 700));
                } else if (elapsed < 900) {
                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX(66);
                    savePage.get("st1").setX(66);
                } else {
                    tutorialStep = 0;
                    elapsed = 0;
                    selectButton("savedata", tutorialStep);

                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX(66);
                    savePage.get("st1").setX(66);
                    phase = 0;
                }
                break;
            }
            case 2: {
                // Slide-out: st0 moves from 66 to -196 over 500 ms, and st1 starts 200 ms later
                // and arrives at 700 ms. At 900 ms both are put back to 66 before the state
                // change, so the page is in place the next time it opens.
                elapsed += frameDelay;
                if (elapsed < 500) {
                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX((short) (66 - 262 * elapsed / 500));
                    if (elapsed >= 200) {
                        savePage.get("st1").setX((short) (66 - 262 * (elapsed - 200) / 500));
                    }
                } else if (elapsed < 700) {
                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX(-196);
                    savePage.get("st1").setX((short) (66 - 262 * (elapsed - 200) / 500));
                } else if (elapsed < 900) {
                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX(-196);
                    savePage.get("st1").setX(-196);
                } else {
                    elapsed = 0;

                    Page savePage = getPage("savedata");
                    savePage.get("st0").setX(66);
                    savePage.get("st1").setX(66);
                    byte[] slotData;
                    // A used slot whose bank loads goes to mode 21. An empty slot, or one that
                    // fails to load, starts new data in mode 17, with slotIndex recording which
                    // slot.
                    if ((slotData = KartGame.getInstance().records[tutorialStep])[0] != 0) {
                        // A fresh Player2 replaces the current record before loading, so a failed
                        // load leaves an empty record in place for the new-data path.
                        KartGame.getInstance().recordSlots = new Player2();
                        if (KartGame.getInstance().recordSlots.load(slotData[1])) {
                            setState((byte) 21);
                            break;
                        }
                    }
                    slotIndex = tutorialStep;
                    setState((byte) 17);
                }
                break;
            }
            default:
                // While the delete dialog is open it takes all input, and the slot list does not
                // move.
                if (getPage("mb").visible) {
                    if (isKeyPressed(196640)) {
                        // Confirming the delete dialog clears the slot's flag byte, saves it and
                        // clears its card. The dialog is closed either way.
                        if (isConfirmed()) {
                            KartGame.getInstance().records[tutorialStep][0] = 0;
                            KartGame.getInstance().saveRecords();
                            getPage("savedata").get("st" + tutorialStep).childAt(0)
                                    .get("st8").visible = false;
                            getPage("savedata").get("st" + tutorialStep).childAt(0)
                                    .get("st9").setText(getText(8));
                        }
                        hideDialog();
                    }
                } else if (isKeyPressed(4100)) {
                    tutorialStep--;
                    if (tutorialStep < 0) {
                        tutorialStep = 1;
                    }
                    selectButton("savedata", tutorialStep);
                } else if (isKeyPressed(8448)) {
                    tutorialStep++;
                    if (tutorialStep > 1) {
                        tutorialStep = 0;
                    }
                    selectButton("savedata", tutorialStep);
                } else if (isKeyPressed(196640)) {
                    phase = 2;
                    elapsed = 0;
                    selectButton("savedata", -1);
                } else if (isKeyPressed(786432)) {
                    setState((byte) 1);
                } else if (isKeyPressed(1) && KartGame.getInstance().records[tutorialStep][0] != 0) {
                    showMessage(getText(233), (byte) 1);
                }
                break;
        }

        // The background is drawn after input handling. The hint text 232 is centred ten pixels
        // above the bottom edge.
        drawClouds();
        graphics.setColor(27851);
        graphics.drawString(getText(232), screenWidth() - textWidth(getText(232)) >> 1, screenHeight() - getGameFont().getHeight() - 10, 20);
    }

	/**
	 * Description texts loaded from "info", indexed by the record's car index. They fill the
	 * new-data card's ta0 whenever the date changes.
	 */
	private String[] carDescriptions;

	/**
	 * Changes one birthday field by delta. tutorialStep 0 edits the month and 1 edits the day, and
	 * the card's label is rewritten after each change.
	 */
	private void adjustDate(int delta) {
		Player2 record = KartGame.getInstance().recordSlots;
		// 每月天数（2月按29天）
		byte[] daysInMonth = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		Page page = getPage("g5");
		if(this.tutorialStep == 0) {
			// The month wraps within 0 to 11. Going down from January gives 11, and going up from
			// December gives 0.
			record.month += delta;
			if(record.month < 0) {
				record.month = 11;
			} else if(record.month > 11) {
				record.month = 0;
			}

			// Changing the month clamps the day to the new month's length. Day 31 moved to index 3
			// becomes 30, and the day label is rewritten.
			if(record.day > daysInMonth[record.month]) {
				record.day = daysInMonth[record.month];
				StringBuffer dayText = new StringBuffer();
				dayText.append(record.day);
				page.child("st2").setLabel(9, dayText.toString(), 16, 20);
			}

			StringBuffer monthText = new StringBuffer();
			// Months are stored 0 to 11 but shown 01 to 12. A leading zero is added for stored
			// values below 9, so stored 8 shows as 09.
			if(record.month < 9) {
				monthText.append(0);
			}

			monthText.append(record.month + 1);
			page.child("st1").setLabel(9, monthText.toString(), 16, 20);
		} else if(this.tutorialStep == 1) {
			record.day += delta;
			// The day wraps within 1 and the current month's length. Stepping below 1 gives the
			// last day of that month.
			if(record.day < 1) {
				record.day = daysInMonth[record.month];
			} else if(record.day > daysInMonth[record.month]) {
				record.day = 1;
			}

			StringBuffer dayText = new StringBuffer();
			if(record.day < 10) {
				dayText.append(0);
			}

			dayText.append(record.day);
			page.child("st2").setLabel(9, dayText.toString(), 16, 20);
		}

		// The record's car index is re-read after every date edit, and the card portrait (frame 10
		// plus index) and description are refreshed to match.
		record.carIndex = record.getCarIndex();
		this.getPage("newdata").child("st0").getChildAt(0).child("st7").setFrame(0, 10 + record.getCarIndex());
		this.getPage("newdata").child("ta0").setText(this.carDescriptions[record.getCarIndex()]);
	}

	private void initNewData() {
		// The back path of updateNewData nulls the record, so a fresh Player2 is made here when
		// none exists.
		if(KartGame.getInstance().recordSlots == null) {
			KartGame.getInstance().recordSlots = new Player2();
		}

		AnimLoader loader;
		if((loader = AnimLoader.getInstance()).load(this.resourcePaths[3] + "info", "cwa")) {
			this.carDescriptions = loader.getStrings()[0];
			loader.release();
		}

		this.setKeyHints("52531854");
		Page page;
		if((page = this.getPage("newdata")) != null) {
			Player2 record = KartGame.getInstance().recordSlots;
			// Month and day labels are written from the record's current values with the same zero
			// padding that adjustDate uses.
			StringBuffer monthText = new StringBuffer();
			if(record.month < 9) {
				monthText.append(0);
			}

			monthText.append(record.month + 1);
			this.getPage("g5").child("st1").setLabel(9, monthText.toString(), 16, 20);
			StringBuffer dayText = new StringBuffer();
			if(record.day < 10) {
				dayText.append(0);
			}

			dayText.append(record.day);
			this.getPage("g5").child("st2").setLabel(9, dayText.toString(), 16, 20);
			page.child("st0").getChildAt(0).child("st0").setAlign(7);
			page.child("st0").getChildAt(0).child("st1").setAlign(7);
			page.child("st0").getChildAt(0).child("st4").setAlign(7);
			page.child("st0").getChildAt(0).child("st6").setLabel(4, "0809", 17, 14);
			page.child("st0").getChildAt(0).child("st7").visible = true;
			page.child("st0").getChildAt(0).child("st7").setFrame(0, 10 + record.getCarIndex());
			page.child("ta0").color = 16777215;
			page.child("ta0").shadowColor = 3394815;
			page.child("ta0").font = Settings.font;
			page.child("ta0").setText(this.carDescriptions[record.getCarIndex()]);
			// The description stays hidden while the cards slide. The phase that finishes the
			// slide shows it.
			page.child("ta0").visible = false;
			// mode is still the previous mode here. Returning from mode 18 plays phase 3, where
			// progress counts down from 500, so the cards start at 59 - 236 = -177 and come back
			// in from the left. Any other entry slides in from the right at 318.
			if(this.mode == 18) {
				this.phase = 3;
				this.progress = 500;
				page.child("st0").setX((short)(59 - 236 * this.progress / 500));
				page.child("st1").setX((short)(59 - 236 * this.progress / 500));
			} else {
				this.phase = 1;
				this.progress = 0;
				page.child("st0").setX((short)(318 - 259 * this.progress / 500));
				page.child("st1").setX((short)(318 - 259 * this.progress / 500));
			}

			this.selectButton("newdata", -1);
		}

		this.setPageVisible("newdata", true);
		// The menu music is started each time this step opens, including when coming back from
		// mode 18.
		KartGame.getInstance().playMusic("menu");
	}

	private void updateNewData(int elapsed) {
		switch(this.phase) {
			case 0:
			default:
				// The parameter named elapsed is the frame delay, not the field of the same name.
				// progress serves both as slide timer and key-repeat timer.
				if(this.getPage("mb").visible) {
					if(this.isKeyPressed(196640)) {
						if(this.isConfirmed()) {
							// Confirming the dialog drops the whole record before the state
							// change. Any later use must recreate it, as initNewData does when it
							// is null.
							KartGame.getInstance().recordSlots = null;
							this.setState((byte)16);
						}

						this.hideDialog();
					}
				} else if(this.isKeyPressed(16400)) {
					// Left picks the month field (0) and right picks the day field (1), without
					// wrapping.
					this.tutorialStep = 0;
					this.selectButton("newdata", this.tutorialStep);
				} else if(this.isKeyPressed(32832)) {
					this.tutorialStep = 1;
					this.selectButton("newdata", this.tutorialStep);
				} else if(this.isKeyPressed(4100)) {
					// A fresh press changes the date once and resets the repeat timer. Holding the
					// key then repeats.
					this.progress = 0;
					this.adjustDate(-1);
				} else if(this.isKeyPressed(8448)) {
					this.progress = 0;
					this.adjustDate(1);
				} else if(this.isKeyDown(4100)) {
					// The test comes before the add, so with 40 ms frames progress goes 0, 40, 80,
					// 120 and the fourth held frame steps the date again. The repeat settles at
					// about every 100 to 140 ms.
					if(this.progress >= 100) {
						this.progress = 0;
						this.adjustDate(-1);
					}

					this.progress += elapsed;
				} else if(this.isKeyDown(8448)) {
					if(this.progress >= 100) {
						this.progress = 0;
						this.adjustDate(1);
					}

					this.progress += elapsed;
				} else if(this.isKeyPressed(196640)) {
					// Confirm slides the cards out to the left, and the sex step opens afterwards.
					this.phase = 2;
					this.selectButton("newdata", -1);
				} else if(this.isKeyPressed(786432)) {
					// Back asks text 10 first. Only a confirmed dialog drops the record and
					// returns to the slots.
					this.showMessage(this.getText(10), (byte)1);
				}
				break;
			case 1:
				// Slide-in from the right: x goes from 318 to 59 over 500 ms, and at the end the
				// description appears and the month field is selected.
				this.progress += elapsed;
				if(this.progress < 500) {
					Page page = this.getPage("newdata");
					page.child("st0").setX((short)(318 - 259 * this.progress / 500));
					page.child("st1").setX((short)(318 - 259 * this.progress / 500));
				} else {
					this.tutorialStep = 0;
					this.progress = 0;
					this.selectButton("newdata", this.tutorialStep);
					Page page = this.getPage("newdata");
					page.child("st0").setX(59);
					page.child("st1").setX(59);
					page.child("ta0").visible = true;
					this.phase = 0;
				}
				break;
			case 2:
				// Slide-out to the left: x goes from 59 to -177. The cards are set back to 59
				// before mode 18 opens.
				this.progress += elapsed;
				if(this.progress < 500) {
					Page page = this.getPage("newdata");
					page.child("st0").setX((short)(59 - 236 * this.progress / 500));
					page.child("st1").setX((short)(59 - 236 * this.progress / 500));
					page.child("ta0").visible = false;
				} else {
					this.progress = 0;
					Page page = this.getPage("newdata");
					page.child("st0").setX(59);
					page.child("st1").setX(59);
					this.setState((byte)18);
				}
				break;
			case 3:
				// Reverse slide-in from the left: progress counts down from 500, so x goes from
				// -177 back to 59.
				this.progress -= elapsed;
				if(this.progress > 0) {
					Page page = this.getPage("newdata");
					page.child("st0").setX((short)(59 - 236 * this.progress / 500));
					page.child("st1").setX((short)(59 - 236 * this.progress / 500));
				} else {
					this.tutorialStep = 0;
					this.progress = 0;
					this.selectButton("newdata", this.tutorialStep);
					Page page = this.getPage("newdata");
					page.child("st0").setX(59);
					page.child("st1").setX(59);
					page.child("ta0").visible = true;
					this.phase = 0;
				}
		}

		this.drawClouds();
	}

	private void initNewSex() {
		Page page;
		if((page = this.getPage("newsex")) != null) {
			page.child("st0").getChildAt(0).child("st6").setLabel(4, "0607", 17, 14);
			// The gender picture is frame 22 plus gender, so 0 shows 22 and 1 shows 23.
			page.child("st2").setFrame(0, 22 + KartGame.getInstance().recordSlots.gender);
			this.phase = 1;
			this.progress = 0;
			// The three widgets start off the right edge at 318, 370 and 391, and keep their 52
			// and 21 pixel gaps while sliding.
			page.child("st0").setX((short)(318 - 196 * this.progress / 500));
			page.child("st1").setX((short)(370 - 196 * this.progress / 500));
			page.child("st2").setX((short)(391 - 196 * this.progress / 500));
		}

		this.setPageVisible("newsex", true);
	}

	private void updateNewSex(int elapsed) {
		switch(this.phase) {
			case 0:
			default:
				// The confirm dialog here was opened by the confirm key. Yes starts the slide-out
				// to the new-car step, and no just closes it.
				if(this.getPage("mb").visible) {
					if(this.isKeyPressed(196640)) {
						if(this.isConfirmed()) {
							this.phase = 2;
						}

						this.hideDialog();
					}
				} else if(this.isKeyPressed(16400)) {
					// Left and right both flip gender between 0 and 1, since (g + 1) % 2 maps 0 to
					// 1 and 1 to 0.
					KartGame.getInstance().recordSlots.gender = (byte)((KartGame.getInstance().recordSlots.gender + 1) % 2);
					this.getPage("newsex").child("st2").setFrame(0, 22 + KartGame.getInstance().recordSlots.gender);
				} else if(this.isKeyPressed(32832)) {
					KartGame.getInstance().recordSlots.gender = (byte)((KartGame.getInstance().recordSlots.gender + 1) % 2);
					this.getPage("newsex").child("st2").setFrame(0, 22 + KartGame.getInstance().recordSlots.gender);
				} else if(this.isKeyPressed(196640)) {
					this.showMessage(this.getText(11), (byte)1);
				} else if(this.isKeyPressed(786432)) {
					// Back plays phase 3 from 500, which slides the widgets back out to the right
					// before returning to the date step.
					this.phase = 3;
					this.progress = 500;
				}
				break;
			case 1:
				// Slide-in over 500 ms, moving each widget left by 259 pixels. At the end they
				// rest at 59, 110 and 130.
				this.progress += elapsed;
				if(this.progress < 500) {
					Page page = this.getPage("newsex");
					page.child("st0").setX((short)(318 - 259 * this.progress / 500));
					page.child("st1").setX((short)(370 - 259 * this.progress / 500));
					page.child("st2").setX((short)(391 - 259 * this.progress / 500));
				} else {
					this.progress = 0;
					Page page = this.getPage("newsex");
					page.child("st0").setX(59);
					page.child("st1").setX(110);
					page.child("st2").setX(130);
					this.phase = 0;
				}
				break;
			case 2:
				// Slide-out to the left by 236 pixels over 500 ms. Positions are reset before mode
				// 19 opens.
				this.progress += elapsed;
				if(this.progress < 500) {
					Page page = this.getPage("newsex");
					page.child("st0").setX((short)(59 - 236 * this.progress / 500));
					page.child("st1").setX((short)(110 - 236 * this.progress / 500));
					page.child("st2").setX((short)(130 - 236 * this.progress / 500));
				} else {
					this.progress = 0;
					Page page = this.getPage("newsex");
					page.child("st0").setX(59);
					page.child("st1").setX(110);
					page.child("st2").setX(130);
					this.setState((byte)19);
				}
				break;
			case 3:
				// As progress falls from 500 to 0, x grows back toward 318, 370 and 391. The
				// widgets leave to the right, and mode 17 then plays its own slide-in from the
				// left.
				this.progress -= elapsed;
				if(this.progress > 0) {
					Page page = this.getPage("newsex");
					page.child("st0").setX((short)(318 - 259 * this.progress / 500));
					page.child("st1").setX((short)(370 - 259 * this.progress / 500));
					page.child("st2").setX((short)(391 - 259 * this.progress / 500));
				} else {
					this.progress = 0;
					Page page = this.getPage("newsex");
					page.child("st0").setX(59);
					page.child("st1").setX(110);
					page.child("st2").setX(130);
					this.setState((byte)17);
				}
		}

		this.drawClouds();
	}

	/**
	 * Builds the new car from the record's car index, marks it unlocked, and sets up the
	 * falling-particle effect that updateNewCar draws.
	 */
	private void initNewCar() {
		CarData car = new CarData();
		// The car type comes from the record's car index, and that same index picks the "a" script
		// holding the car's star board.
		car.setCarType(KartGame.getInstance().recordSlots.getCarIndex());
		AnimLoader loader;
		if((loader = AnimLoader.getInstance()).load(this.resourcePaths[3] + "a" + KartGame.getInstance().recordSlots.getCarIndex(), "2d")) {
			KartGame.getInstance().recordSlots.starBoard = loader.data;
			loader.release();
		}

		// The record keeps the car's id and marks it purchased before updateRecord, so the saved
		// slot already owns the car.
		KartGame.getInstance().recordSlots.carIndex = car.carId;
		KartGame.getInstance().recordSlots.purchased[car.carId] = 1;
		KartGame.getInstance().updateRecord(this.slotIndex);
		KartGame.getInstance().recordSlots.model = car;
		this.particleImages = PageManager.loadImages("pt", 15);
		this.particles = new int[20][4];

		for(int i = 0; i < this.particles.length; ++i) {
			// Image indices start at 0, 5 or 10, the first frame of one of three five-frame groups
			// among the 15 "pt" images. Fall speeds are 1 to 5, x is 0 to 239, and y is -160 to
			// 159, so some particles begin above the screen.
			this.particles[i][0] = this.randomInt(3) * 5;
			this.particles[i][1] = this.randomInt(5) + 1;
			this.particles[i][2] = this.randomInt(240);
			this.particles[i][3] = this.randomInt(320) - 160;
		}

		Page page;
		if((page = this.getPage("newcar")) != null) {
			page.child("ta0").color = 16777215;
			page.child("ta0").shadowColor = 3394815;
			// Text 25 is filled with the car's name (text 13 plus car index) and a fixed sentence,
			// shown in white with a blue shadow.
			page.child("ta0")
				.setText(this.getText(25, this.getText(13 + KartGame.getInstance().recordSlots.getCarIndex())
					+ "卡丁车！\\请好好使用它开始星座之旅吧~"));
		}

		// The left key reads text 26 and the right key is hidden. setState's teardown for mode 19
		// restores both.
		this.setLeftKeyText(26);
		this.setRightKeyVisible(false);
		this.setPageVisible("newcar", true);
	}

	private void updateNewCar(int elapsed) {
		this.drawClouds();
		// The 3D world is animated at 30 units per second of frame time and drawn over the clouds.
		// The particles are then drawn over both.
		SceneWorld.current.animate(30.0F * (float)elapsed / 1000.0F);
		this.setupViewport();
		this.camera.apply();
		this.renderWorld();
		SceneWorld.current.render(this.graphics3D);
		this.graphics3D.releaseTarget();

		for(int i = 0; i < this.particles.length; ++i) {
			// The frame steps forward, and on reaching a multiple of five it falls back five. A
			// particle in group 0 cycles 0 to 4, since 4 becomes 5 and then 0, and never leaves
			// its group.
			this.particles[i][0]++;
			if(this.particles[i][0] % 5 == 0) {
				this.particles[i][0] -= 5;
			}

			// Each frame x wanders by randomInt(10) - 5, and y falls by the particle's speed.
			this.particles[i][2] += -5 + this.randomInt(10);
			this.particles[i][3] += this.particles[i][1];
			// Past the bottom, a particle restarts near the top (y 0 to 19) with a faster speed of
			// 10 to 19 and a new group.
			if(this.particles[i][3] > this.screenHeight()) {
				this.particles[i][0] = this.randomInt(3) * 5;
				this.particles[i][1] = this.randomInt(10) + 10;
				this.particles[i][2] = this.randomInt(240);
				this.particles[i][3] = this.randomInt(20);
			}

			this.graphics.drawImage(this.particleImages[this.particles[i][0]], this.particles[i][2], this.particles[i][3], 20);
		}

		// Confirm goes to the main menu through setState, which drops the particles for modes 19
		// and 21.
		if(this.isKeyPressed(196640)) {
			this.setState((byte)112);
		}
	}

	private void initGameMenu() {
		// The previous mode picks the starting entry, so coming back from screens 81 to 86 leaves
		// the cursor on the entry that opened it. Other routes start at entry 0.
		switch(this.mode) {
			case 81:
				this.tutorialStep = 0;
				break;
			case 82:
				this.tutorialStep = 1;
				break;
			case 83:
				this.tutorialStep = 2;
				break;
			case 84:
				this.tutorialStep = 3;
				break;
			case 85:
				this.tutorialStep = 4;
				break;
			case 86:
				this.tutorialStep = 5;
				break;
			default:
				this.tutorialStep = 0;
		}

		// Phase 5 is the opening spread. All tiles start gathered around (143, 108) and
		// updateGameMenu moves them out over 250 ms.
		this.phase = 5;
		this.progress = 0;
		Page page;
		if((page = this.getPage("gamemenu")) != null) {
			this.setKeyHints("470203");
			page.child("st0").getChildAt(0).child("st0").setFrame(0, frameIdsAlt[this.tutorialStep]);
			page.child("st0").getChildAt(0).child("st1").setFrame(0, gameMenuFrameIds[this.tutorialStep]);
			page.child("st0").getChildAt(0).child("st1").visible = false;
			page.child("st0").setX(100);
			page.child("st0").setY(80);

			// Tiles 1 to 5 show the five entries after the current one, wrapping modulo 6. With
			// tutorialStep 4, tile 1 shows entry 5 and tile 2 shows entry 0.
			for(int i = 1; i < 6; ++i) {
				short tileId;
				if(this.tutorialStep + i >= 6) {
					tileId = frameIdsAlt[this.tutorialStep + i - 6];
				} else {
					tileId = frameIdsAlt[this.tutorialStep + i];
				}

				page.child("st" + i).setX(143);
				page.child("st" + i).setY(108);
				page.child("st" + i).setFrame(0, tileId);
				page.child("st" + i).visible = true;
			}

			page.child("st6").setY(100);
			page.child("st7").setY(108);
			page.child("st7").color = 16777215;
			page.child("st7").shadowColor = 3394815;
			page.child("st7").setText(this.getText(labelIdsA[this.tutorialStep]));
			page.child("ta10").font = Settings.font;
			page.child("ta10").shadowColor = 4533454;
			page.child("ta10").color = 16777215;
			page.child("ta10").setText(this.getText(descTextIds[this.tutorialStep]));
			// The description and the highlighted centre frame stay hidden until the spread ends.
			// Every key-driven phase hides them again and shows them when it settles.
			page.child("ta10").visible = false;
		}

		this.setPageVisible("gamemenu", true);
	}

    /* ================= Story zodiac ================= */
    private int anchorX;
    /**
     * anchorX and anchorY are the marker's map position, and cameraX and cameraY are the top-left
     * of the visible map area. updateChat draws every tile and the marker at map position minus
     * camera.
     */
    private int anchorY;
    private int cameraX;
    private int cameraY;
    /**
     * True while the marker moves to the next map node. updateChat then ignores input until the
     * move and the camera catch-up finish.
     */
    public boolean animating;
    /**
     * The map distance from the current node to the node five tiles further on. runChatStep sets
     * it when a move step starts.
     */
    private int markerDx;
    private int markerDy;
    private int frame;
    /**
     * The record's level at the moment the story map opened.
     */
    private byte savedLevel;

    /**
     * Animate game menu transitions and handle its keys.
     */
    private void updateGameMenu(int dt) {
        // Each transition is a 250 ms linear move. Phases 1 and 2 rotate the wheel backward, 3 and
        // 4 rotate it forward, 5 spreads it out and 6 gathers it in. A rotation swaps tile frames
        // at the midpoint, so the wheel seems to turn continuously.
        switch (phase) {
            case 1: {
                progress += dt;
                if (progress < 250) {
                    Page main = getPage("gamemenu");
                    main.getWidget("st0").setX((short) (100 - 40 * progress / 250));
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
                // At the midpoint the tiles jump to the start of phase 2, and every frame and text
                // is redrawn for the new tutorialStep.
                phase = 2;
                progress = 0;
                Page main = getPage("gamemenu");
                main.getWidget("st0").setX(154);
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
                main.getWidget("st0").getChild(0).getChild("st1").setFrame(0, gameMenuFrameIds[tutorialStep]);
                for (int i = 1; i < 6; i++) {
                    short frame;
                    if (tutorialStep + i >= 6) {
                        frame = frameIdsAlt[tutorialStep + i - 6];
                    } else {
                        frame = frameIdsAlt[tutorialStep + i];
                    }
                    main.getWidget("st" + i).setFrame(0, frame);
                }
                main.getWidget("st7").setText(getText(labelIdsA[tutorialStep]));
                main.getWidget("ta10").font = Settings.font;
                main.getWidget("ta10").setText(getText(descTextIds[tutorialStep]));
                break;
            }
            case 0:
            default:
                // The idle state hides the centre highlight and description before any move. The
                // key masks pick the rotate direction, confirm gathers toward the chosen entry,
                // and back gathers with tutorialStep -1.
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
                    // routes by modeIndex instead of opening an entry.
                    tutorialStep = -1;
                }
                break;
            case 2: {
                progress += dt;
                if (progress < 250) {
                    Page main = getPage("gamemenu");
                    main.getWidget("st0").setX((short) (154 - 54 * progress / 250));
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
                Page main = getPage("gamemenu");
                main.getWidget("st0").setX(100);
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
                // If the rotate key is still held when phase 2 ends, the next backward step starts
                // straight away, so holding the key spins the wheel without stopping.
                if (isKeyDown(41280)) {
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
                // The opening spread: the centre falls from y 36 to 124 and the other tiles fan
                // out from about (121 to 131, 111) to their idle places.
                progress += dt;
                if (progress < 250) {
                    Page main = getPage("gamemenu");
                    main.getWidget("st0").setX(100);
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
                Page main = getPage("gamemenu");
                main.getWidget("st0").setX(100);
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
                    Page main = getPage("gamemenu");
                    main.getWidget("st0").setX((short) (60 + 40 * progress / 250));
                    main.getWidget("st0").setY((short) (127 - 3 * progress / 250));
                    main.getWidget("st1").setX((short) (41 - 10 * progress / 250));
                    main.getWidget("st1").setY((short) (97 + 33 * progress / 250));
                    main.getWidget("st2").setX((short) (91 - 40 * progress / 250));
                    main.getWidget("st2").setY((short) (50 + 14 * progress / 250));
                    main.getWidget("st3").setX((short) (171 - 40 * progress / 250));
                    main.getWidget("st3").setY((short) (50 - 15 * progress / 250));
                    main.getWidget("st4").setX((short) (221 - 10 * progress / 250));
                    main.getWidget("st4").setY((short) (97 - 33 * progress / 250));
                    main.getWidget("st5").setX((short) (218 + 13 * progress / 250));
                    main.getWidget("st5").setY((short) (138 - 8 * progress / 250));
                    break;
                }
                Page main = getPage("gamemenu");
                main.getWidget("st0").setX(100);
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
                // Holding the forward key when phase 4 ends chains the next forward step.
                if (isKeyDown(20500)) {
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
                    Page main = getPage("gamemenu");
                    main.getWidget("st0").setX((short) (100 + 81 * progress / 250));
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
                Page main = getPage("gamemenu");
                main.getWidget("st0").setX(60);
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
                main.getWidget("st0").getChild(0).getChild("st1").setFrame(0, gameMenuFrameIds[tutorialStep]);
                for (int i = 1; i < 6; i++) {
                    short frame;
                    if (tutorialStep + i >= 6) {
                        frame = frameIdsAlt[tutorialStep + i - 6];
                    } else {
                        frame = frameIdsAlt[tutorialStep + i];
                    }
                    main.getWidget("st" + i).setFrame(0, frame);
                }
                main.getWidget("st7").setText(getText(labelIdsA[tutorialStep]));
                main.getWidget("ta10").font = Settings.font;
                main.getWidget("ta10").setText(getText(descTextIds[tutorialStep]));
                break;
            }
            case 6:
                // The gather animation brings the tiles back toward the centre. Its end routes to
                // the chosen screen through setState.
                progress += dt;
                if (progress < 250) {
                    Page main = getPage("gamemenu");
                    main.getWidget("st0").setX(100);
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
                // state from modeIndex, and any other modeIndex leaves the state unchanged.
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
                        // modeIndex 1 and 5 return to the story ready screen 34, 2 to 49, 3 to the
                        // free ready screen 67, and 4 (set when the main menu opened this menu) to
                        // the main menu.
                        switch (modeIndex) {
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
        // The starfield is drawn on every update, in every phase.
        drawStarfield();
    }

    /**
     * Initialize the "etor" page.
     */
    private void initEtor() {
        // modeIndex 1 marks the story route. The ready screen and the game menu's back path read
        // it later.
        modeIndex = 1;
        tutorialStep = 0;
        setKeyHints("20212223");
        Page main;
        if ((main = getPage("etor")) != null) {
            for (int i = 0; i < 2; i++) {
                main.getWidget("st" + i).getChild(0).getChild("st0").setAlign(7);
                main.getWidget("st" + i).getChild(0).getChild("st1").setAlign(7);
                main.getWidget("st" + i).getChild(0).getChild("st4").setAlign(7);
                main.getWidget("st" + i).getChild(0).getChild("st5").visible = false;
                main.getWidget("st" + i).getChild(0).getChild("st7").visible = false;
                main.getWidget("st" + i).getChild(0).getChild("st9").color = 3394815;
                main.getWidget("st" + i).getChild(0).getChild("st9").shadowColor = 6724095;
                // The two cards show texts 27 and 28, each with the shared card styling that
                // initTrackConfirm also applies to this page.
                main.getWidget("st" + i).getChild(0).getChild("st9").setText(getText(27 + i));
            }
            selectButton("etor", tutorialStep);
        }
        setPageVisible("etor", true);
    }

    /**
     * Handle keys on the "etor" page.
     */
    private void updateEtor(int dt) {
        // The two choices are picked directly by up (0) and down (1), without wrapping.
        if (isKeyPressed(4100)) {
            tutorialStep = 0;
            selectButton("etor", tutorialStep);
        } else if (isKeyPressed(8448)) {
            tutorialStep = 1;
            selectButton("etor", tutorialStep);
        } else if (isKeyPressed(786432)) {
            setState((byte) 112);
        } else if (isKeyPressed(196640)) {
            // Choice 1 clears level and savedPos, so the story map restarts at node 0. Choice 0
            // keeps the saved position. Both open the story map.
            if (tutorialStep == 1) {
                KartGame.getInstance().recordSlots.level = 0;
                KartGame.getInstance().recordSlots.savedPos = 0;
            }
            setState((byte) 32);
        }
        drawStarfield();
    }

    /**
     * Setup story view.
     */
    private void initChat() {
        // modeIndex 1 again marks the story route. The map and script are loaded only when
        // missing, which happens after the main menu's teardown has dropped them.
        modeIndex = 1;
        frame = 0;
        if (mapImages == null) {
            mapImages = PageManager.loadImages("zodiac", 14);
        }
        if (mapTiles == null) {
            AnimLoader loader;
            // If the load fails, mapTiles stays null and the indexing below throws.
            if ((loader = AnimLoader.getInstance()).load(resourcePaths[3] + "zodiac", "2d")) {
                mapTiles = loader.data;
                loader.release();
            }
            byte level;
            // Level 0 starts at tile 0, and each later level starts five tiles on. Level 3 uses
            // tile (3 - 1)·5 = 10.
            int idx = (level = KartGame.getInstance().recordSlots.level) == 0 ? level : (level - 1) * 5;
            // The marker anchor is the centre of that tile's image. The camera puts the tile's
            // top-left at the screen centre, clamped at 0 so the map never shows space above or
            // left of it.
            anchorX = mapTiles[idx][1] + (mapImages[mapTiles[idx][0]].getWidth() >> 1);
            anchorY = mapTiles[idx][2] + (mapImages[mapTiles[idx][0]].getHeight() >> 1);
            cameraX = mapTiles[idx][1] - (screenWidth() >> 1);
            cameraY = mapTiles[idx][2] - (screenHeight() >> 1);
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        progress = 0;
        savedLevel = KartGame.getInstance().recordSlots.level;
        Page main = getPage("chat");
        main.getWidget("st2").color = 16777215;
        main.getWidget("st5").color = 16777215;
        main.getWidget("ta0").color = 16777215;
        main.getWidget("ta0").font = Settings.font;
        // The story script index is the record's level, so each level plays its own script from
        // loadChat.
        loadChat("story", KartGame.getInstance().recordSlots.level);
    }

    /**
     * Paint story.
     */
    private void updateChat(int dt) {
        // The starfield sits behind the map. The marker is drawn last with anchor 3 (HCENTER |
        // VCENTER) so it centres on its point.
        drawStarfield();
        if (animating) {
            progress += dt;
            int x;
            int y;
            // During the 1 s move the marker goes from the anchor by (markerDx, markerDy)
            // scaled by progress/1000. The camera follows 4 px per frame to keep the marker
            // between 40 or 30 px from the left or top and half the viewport.
            if (progress < 1000) {
                // Halfway through, with progress 500, the marker sits at the anchor plus half of
                // markerDx and markerDy.
                x = anchorX + markerDx * progress / 1000;
                y = anchorY + markerDy * progress / 1000;
                if (x - cameraX > screenWidth() >> 1) {
                    cameraX += 4;
                } else if (x - cameraX < 40) {
                    cameraX -= 4;
                }
                if (y - cameraY > screenHeight() >> 1) {
                    cameraY += 4;
                } else if (y - cameraY < 30) {
                    cameraY -= 4;
                }
                for (int idx = 0; idx < mapTiles.length; idx++) {
                    int sx = mapTiles[idx][1] - cameraX;
                    int sy = mapTiles[idx][2] - cameraY;
                    // Tiles are culled: a tile is drawn only when its image overlaps the screen,
                    // allowing for its full width and height on the left and top.
                    if (sx >= -mapImages[mapTiles[idx][0]].getWidth() && sx < screenWidth() && sy >= -mapImages[mapTiles[idx][0]].getHeight() && sy < screenHeight()) {
                        graphics.drawImage(mapImages[mapTiles[idx][0]], sx, sy, 20);
                    }
                }
                graphics.drawImage(mapImages[13], x - cameraX, y - cameraY, 3);
                return;
            }
            // After one second the marker is held at its target while the camera keeps stepping.
            // The move ends on the first frame whose horizontal check needs no step.
            x = anchorX + markerDx;
            y = anchorY + markerDy;
            if (y - cameraY > screenHeight() >> 1) {
                cameraY += 4;
            } else if (y - cameraY < 30) {
                cameraY -= 4;
            } else {
                anchorY += markerDy;
                y = anchorY;
                anchorY -= markerDy;
            }
            if (x - cameraX > screenWidth() >> 1) {
                cameraX += 4;
            } else if (x - cameraX < 40) {
                cameraX -= 4;
            } else {
                // The finished move advances the script and runs the next step before the anchor
                // moves to the target node, so the marker's rest point becomes the new node.
                progress = 0;
                animating = false;
                chatStep++;
                runChatStep();
                anchorX += markerDx;
                anchorY += markerDy;
                x = anchorX;
                y = anchorY;
            }
            for (int idx = 0; idx < mapTiles.length; idx++) {
                int sx = mapTiles[idx][1] - cameraX;
                int sy = mapTiles[idx][2] - cameraY;
                if (sx >= -mapImages[mapTiles[idx][0]].getWidth() && sx < screenWidth() && sy >= -mapImages[mapTiles[idx][0]].getHeight() && sy < screenHeight()) {
                    graphics.drawImage(mapImages[mapTiles[idx][0]], sx, sy, 20);
                }
            }
            graphics.drawImage(mapImages[13], x - cameraX, y - cameraY, 3);
            return;
        }
        // With no move running, the map and marker are drawn at rest and confirm advances the
        // script.
        for (int idx = 0; idx < mapTiles.length; idx++) {
            int sx = mapTiles[idx][1] - cameraX;
            int sy = mapTiles[idx][2] - cameraY;
            if (sx >= -mapImages[mapTiles[idx][0]].getWidth() && sx < screenWidth() && sy >= -mapImages[mapTiles[idx][0]].getHeight() && sy < screenHeight()) {
                graphics.drawImage(mapImages[mapTiles[idx][0]], sx, sy, 20);
            }
        }
        graphics.drawImage(mapImages[13], anchorX - cameraX, anchorY - cameraY, 3);
        if (isKeyPressed(196640)) {
            // chatStep is not bounds-checked here. The script has to end in a step that leaves
            // this screen before its last entry is passed.
            if (chatScript[chatStep][1] < 3) {
                chatStep++;
                runChatStep();
            } else if (getPage("mb").visible) {
                hideDialog();
                chatStep++;
                runChatStep();
            }
        }
    }

	private void initFree() {
		// modeIndex 3 marks the free route, so the game menu and kart-looks back paths return to
		// ready screen 67.
		modeIndex = 3;

		Page page;

		if ((page = getPage("free")) == null) {
			setPageVisible("free", true);
			return;
		}

		setKeyHints("24252223");

		// The left card's picture is frame 25 plus the track's column-2 value from trackData. The
		// track picture st3 is frame 30 plus trackIndex.
		int trackIdx = 25 + KartGame.getInstance().trackData[trackIndex][2];

		page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
		page.getChild("st0").getItem(0).getChild("st3").setPattern(4, "0203", 17, 14);

		page.getChild("st1").getItem(0).getChild("st1").setFrame(0, 57);
		page.getChild("st1").getItem(0).getChild("st3").setPattern(4, "0001", 17, 14);

		page.getChild("st2").getItem(0).getChild("st0").setAlign(5);
		page.getChild("st2").getItem(0).getChild("st1").setAlign(5);

		page.getChild("st3").setFrame(0, 30 + trackIndex);
		page.getChild("st4").color = 0xffffff;
		page.getChild("st4").shadowColor = 0xff6558;

		// optionIndex, saved by the track-confirm screen, chooses label 31 or 32, the same two
		// texts that screen offers.
		if (optionIndex == 0) {
			page.getChild("st4").setText(getText(31));
		} else {
			page.getChild("st4").setText(getText(32));
		}

		// Modes 65 and 67 come back from the screens the slide-in in updateFree leads to.
		// They start in phase 2 with the cards at the slid-out spot (55,75)/(65,115), so the
		// reverse slide plays back to 39/115.
		if (mode == 65 || mode == 67) {
			tutorialStep = 0;
			phase = 2;
			progress = 0;

			page.getChild("st0").setX((short) 55);
			page.getChild("st3").setX((short) 65);
			page.getChild("st0").setY((short) 75);
			page.getChild("st3").setY((short) 115);
			page.getChild("st1").visible = false;
			page.getChild("st2").visible = false;
			page.getChild("st4").visible = false;
		} else if (mode == 66) {
			// Coming back from the track-confirm screen keeps the cursor on entry 1. Phase and
			// positions are left as they were.
			tutorialStep = 1;
		} else {
			tutorialStep = 0;
			phase = 0;
			progress = 0;

			page.getChild("st1").visible = true;
			page.getChild("st2").visible = true;
			page.getChild("st4").visible = true;
		}

		// The entry under the cursor is selected once the page state is settled.
		selectButton("free", tutorialStep);

		setPageVisible("free", true);
	}

	private void updateFree(int delta) {
		Page page;

		switch (phase) {
			default: {
				// The cursor runs from 0 to 2 and stops at the ends without wrapping.
				if (isKeyPressed(4100)) {
					if (tutorialStep > 0) {
						tutorialStep--;
					}

					selectButton("free", tutorialStep);
				} else if (isKeyPressed(8448)) {
					if (tutorialStep < 2) {
						tutorialStep++;
					}

					selectButton("free", tutorialStep);
				} else if (isKeyPressed(196640)) {
					// Entries 0 and 2 first hide the side widgets and slide the cards, then open
					// track select (65) or the ready screen (67). Entry 1 opens the option confirm
					// at once.
					switch (tutorialStep) {
						case 0:
						case 2: {
							phase = 1;
							progress = 0;

							page = getPage("free");

							page.getChild("st1").visible = false;
							page.getChild("st2").visible = false;
							page.getChild("st4").visible = false;

							selectButton("free", -1);
							break;
						}
						case 1: {
							setState((byte) 66);
							break;
						}
					}
				} else if (isKeyPressed(786432)) {
					setState((byte) 112);
				}
				break;
			}
			case 1: {
				// Over 200 ms the two cards slide 16 pixels right and 40 pixels up, from (39, 115)
				// to (55, 75). They are put back before the state change, so the page is reset for
				// the next visit.
				progress += delta;
				if (progress < 200) {
					page = getPage("free");
					page.getChild("st0").setX((short) (39 + 16 * progress / 200));
					page.getChild("st3").setX((short) (49 + 16 * progress / 200));
					page.getChild("st0").setY((short) (115 - 40 * progress / 200));
					page.getChild("st3").setY((short) (155 - 40 * progress / 200));
				} else {
					progress = 0;

					page = getPage("free");
					page.getChild("st0").setX((short) 39);
					page.getChild("st3").setX((short) 49);
					page.getChild("st0").setY((short) 115);
					page.getChild("st3").setY((short) 155);

					if (tutorialStep == 0) {
						setState((byte) 65);
					} else if (tutorialStep == 2) {
						setState((byte) 67);
					}
				}
				break;
			}
			case 2: {
				// The reverse slide from (55, 75) back to (39, 115). When it ends the hidden
				// widgets reappear and input resumes in phase 0.
				progress += delta;
				if (progress < 200) {
					page = getPage("free");
					page.getChild("st0").setX((short) (55 - 16 * progress / 200));
					page.getChild("st3").setX((short) (65 - 16 * progress / 200));
					page.getChild("st0").setY((short) (75 + 40 * progress / 200));
					page.getChild("st3").setY((short) (115 + 40 * progress / 200));
				} else {
					progress = 0;

					page = getPage("free");

					page.getChild("st0").setX((short) 39);
					page.getChild("st3").setX((short) 49);
					page.getChild("st0").setY((short) 115);
					page.getChild("st3").setY((short) 155);
					page.getChild("st1").visible = true;
					page.getChild("st2").visible = true;
					page.getChild("st4").visible = true;
					phase = 0;
				}
				break;
			}
		}

		drawClouds();
	}

	private void initFreeTrack() {
		AnimLoader animLoader;
		int trackIdx;

		phase = 0;
		// The list starts on the current track. Only confirm writes the browsed index back to
		// trackIndex.
		tutorialStep = trackIndex;

		if ((animLoader = AnimLoader.getInstance()).load(resourcePaths[3] + "tinf", "cwa")) {
			// Track names from "tinf", indexed by track. Together with text 33 plus index they
			// fill template 239.
			trackNames = animLoader.getStrings()[0];
			animLoader.release();
		}

		Page page;
		if ((page = getPage("ftrack")) == null) {
			setPageVisible("ftrack", true);
			return;
		}

		setKeyHints("29063637");

		trackIdx = 25 + KartGame.getInstance().trackData[tutorialStep][2];

		page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
		page.getChild("st0").getItem(0).getChild("st2").visible = false;
		page.getChild("st0").getItem(0).getChild("st3").visible = false;

		page.getChild("st1").setFrame(0, 30 + tutorialStep);
		page.getChild("ta0").color = 0xffffff;
		page.getChild("ta0").shadowColor = 0x33ccff;

		String[] params = { getText(33 + tutorialStep), trackNames[tutorialStep] };

		page.getChild("ta0").font = Settings.font;
		page.getChild("ta0").setText(formatText(239, params));
		setPageVisible("ftrack", true);
	}

	private void updateFreeTrack(int delta) {
		Page page;

		switch (phase) {
			default: {
				// Next track: the cards leave upward (phase 1) and the new track comes in from
				// below (phase 2). The index wraps from the last track to 0.
				if (isKeyPressed(32832)) {
					getPage("ftrack").getChild("st2").visible = false;

					phase = 1;
					progress = 0;
					tutorialStep++;

					if (tutorialStep == KartGame.getInstance().trackData.length) {
						tutorialStep = 0;
					}
				} else if (isKeyPressed(16400)) {
					getPage("ftrack").getChild("st2").visible = false;

					phase = 3;
					progress = 0;
					tutorialStep--;

					if (tutorialStep < 0) {
						tutorialStep = (byte) (KartGame.getInstance().trackData.length - 1);
					}
				}

				// Confirm and back are checked even in a frame where an arrow started a slide.
				// Confirm keeps the new index and back keeps the old trackIndex, and both return
				// to the free screen.
				if (isKeyPressed(196640)) {
					trackIndex = tutorialStep;
					setState((byte) 64);
				} else if (isKeyPressed(786432)) {
					setState((byte) 64);
				}
				break;
			}
			case 1: {
				// Up by 264 pixels in 250 ms. At the end the cards jump below the screen to 320
				// and 360 and take the next track's frames and text.
				progress += delta;
				if (progress < 250) {
					page = getPage("ftrack");

					page.getChild("st0").setY((short) (75 - 264 * progress / 250));
					page.getChild("st1").setY((short) (115 - 264 * progress / 250));
				} else {
					phase = 2;
					progress = 0;

					page = getPage("ftrack");
					page.getChild("st0").setY((short) 320);
					page.getChild("st1").setY((short) 360);

					int trackIdx = 25 + KartGame.getInstance().trackData[tutorialStep][2];

					page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);

					page.getChild("st1").setFrame(0, 30 + tutorialStep);

					String[] params = { getText(33 + tutorialStep), trackNames[tutorialStep] };

					page.getChild("ta0").setText(formatText(239, params));
				}
				break;
			}
			case 2: {
				// Rising from 320 to 75 in 250 ms. If the key is still held, the next track starts
				// at once.
				progress += delta;
				if (progress < 250) {
					page = getPage("ftrack");

					page.getChild("st0").setY((short) (320 - 245 * progress / 250));
					page.getChild("st1").setY((short) (360 - 245 * progress / 250));
				} else {
					if (isKeyDown(32832)) {
						phase = 1;
						progress = 0;
						tutorialStep++;

						if (tutorialStep == KartGame.getInstance().trackData.length) {
							tutorialStep = 0;
						}
					} else {
						phase = 0;
						progress = 0;

						page = getPage("ftrack");

						page.getChild("st0").setY((short) 75);
						page.getChild("st1").setY((short) 115);
						page.getChild("st2").visible = true;
					}
				}
				break;
			}
			case 3: {
				// Previous track: the cards leave downward, then jump above the screen to -169 and
				// -129 with the new content.
				progress += delta;
				if (progress < 250) {
					page = getPage("ftrack");

					page.getChild("st0").setY((short) (75 + 245 * progress / 250));
					page.getChild("st1").setY((short) (115 + 245 * progress / 250));
				} else {
					phase = 4;
					progress = 0;

					page = getPage("ftrack");

					page.getChild("st0").setY((short) -169);
					page.getChild("st1").setY((short) -129);

					int trackIdx = 25 + KartGame.getInstance().trackData[tutorialStep][2];

					page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
					page.getChild("st1").setFrame(0, 30 + tutorialStep);

					String[] params = { getText(33 + tutorialStep), trackNames[tutorialStep] };

					page.getChild("ta0").setText(formatText(239, params));
				}
				break;
			}
			case 4: {
				// Coming down from -169 to 75. A held key chains the next step back.
				progress += delta;
				if (progress < 250) {
					page = getPage("ftrack");

					page.getChild("st0").setY((short) (-169 + 244 * progress / 250));
					page.getChild("st1").setY((short) (-129 + 244 * progress / 250));
				} else {
					if (isKeyDown(16400)) {
						phase = 3;
						progress = 0;
						tutorialStep--;

						if (tutorialStep < 0) {
							tutorialStep = (byte) (KartGame.getInstance().trackData.length - 1);
						}
					} else {
						phase = 0;
						progress = 0;

						page = getPage("ftrack");
						page.getChild("st0").setY((short) 75);
						page.getChild("st1").setY((short) 115);
						page.getChild("st2").visible = true;
					}
				}
				break;
			}
		}

		drawClouds();
	}

	private void initTrackConfirm() {
		Page page;

		// The cursor starts on the choice saved last. Only confirm writes optionIndex back; back
		// leaves it unchanged.
		tutorialStep = optionIndex;

		// The track-confirm screen reuses the "etor" page and its two-card layout, with texts 31
		// and 32 in place of the story choices.
		setKeyHints("22233637");

		if ((page = getPage("etor")) == null) {
			setPageVisible("etor", true);
			return;
		}

		for (int i = 0; i < 2; i++) {
			page.getChild("st" + i).getItem(0).getChild("st0").setAlign(7);
			page.getChild("st" + i).getItem(0).getChild("st1").setAlign(7);
			page.getChild("st" + i).getItem(0).getChild("st4").setAlign(7);
			page.getChild("st" + i).getItem(0).getChild("st5").visible = false;
			page.getChild("st" + i).getItem(0).getChild("st7").visible = false;
			page.getChild("st" + i).getItem(0).getChild("st9").color = 0x33ccff;
			page.getChild("st" + i).getItem(0).getChild("st9").shadowColor = 0x6699ff;
			page.getChild("st" + i).getItem(0).getChild("st9").setText(getText(31 + i));
		}

		selectButton("etor", tutorialStep);

		setPageVisible("etor", true);
	}

	private void updateTrackConfirm() {
		// Up and down pick 0 and 1 directly. Back keeps the saved option and confirm stores the
		// cursor, and both return to the free screen.
		if (isKeyPressed(4100)) {
			tutorialStep = 0;
			selectButton("etor", tutorialStep);
		} else if (isKeyPressed(8448)) {
			tutorialStep = 1;
			selectButton("etor", tutorialStep);
		} else if (isKeyPressed(786432)) {
			setState((byte) 64);
		} else if (isKeyPressed(196640)) {
			optionIndex = tutorialStep;
			setState((byte) 64);
		}

		drawClouds();
	}

	private void initReady() {
		// The previous mode sets the cursor: from the game menu (80) entry 0, from kart looks (96)
		// entry 1, and otherwise entry 2.
		switch (mode) {
			case 80: {
				tutorialStep = 0;
				break;
			}
			case 96: {
				tutorialStep = 1;
				break;
			}
			default: {
				tutorialStep = 2;
				break;
			}
		}

		phase = 0;

		// When recordSlots.active is 1, this screen is reached from a saved record. Unless the
		// modeIndex is 2 or 3, the record's level plus 3 picks the track, and modeIndex 5 sends the
		// confirm button straight to game state 13.
		if (KartGame.getInstance().recordSlots.active == 1 && modeIndex != 2 && modeIndex != 3) {
			// Story tracks start after the first three, so level 2 gives track 5.
			trackIndex = (byte) (KartGame.getInstance().recordSlots.level + 3);
			modeIndex = 5;
		}

		Page page;
		if ((page = getPage("ready")) == null) {
			setPageVisible("ready", true);
		} else {
			setKeyHints("29555657");

			int trackIdx;
			// modeIndex 2 has no track of its own: the card shows frame 57 and the track picture
			// is blanked with -1.
			if (modeIndex == 2) {
				page.getChild("st0").getItem(0).getChild("st1").setFrame(0, 57);
				page.getChild("st1").setFrame(0, -1);
			} else {
				trackIdx = 25 + KartGame.getInstance().trackData[trackIndex][2];

				page.getChild("st1").setFrame(0, 30 + trackIndex);
				page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
			}

			page.getChild("st0").getItem(0).getChild("st2").visible = false;
			page.getChild("st0").getItem(0).getChild("st3").visible = false;

			page.getChild("st9").color = 0xffffff;
			page.getChild("st9").shadowColor = 0x33ccff;
			// The track name is text 33 plus trackIndex, the same ids the track-select screen
			// uses.
			page.getChild("st9").setText(getText(33 + trackIndex));

			// Three visible slots around the current choice, wrapping around the list
			for (int i = 0; i < 3; i++) {
				if (tutorialStep - 1 + i < 0) {
					trackIdx = readyFrameIds[tutorialStep + 2 + i];
				} else if (tutorialStep - 1 + i >= 3) {
					trackIdx = readyFrameIds[tutorialStep - 4 + i];
				} else {
					trackIdx = readyFrameIds[tutorialStep - 1 + i];
				}

				// Rows st3 to st5 show the previous, current and next entries, wrapping over
				// three. With tutorialStep 0 they get readyFrameIds 2, 0 and 1.
				page.getChild("st" + (i + 3)).setFrame(0, trackIdx);
			}

			page.getChild("st7").color = 0xffffff;
			page.getChild("st7").shadowColor = 0x33ccff;
			page.getChild("st7").setText(getText(readyTextIds[tutorialStep]));
			setPageVisible("ready", true);
		}

		// With saveVersion 0 the "lock2" page is shown over the ready screen and the rotate keys
		// are ignored.
		if (KartGame.getInstance().saveVersion == 0) {
			setPageVisible("lock2", true);
		}
	}

	private void updateReady(int delta) {
		Page page;

		switch (phase) {
			default: {
				if (getPage("mb").visible) {
					// This dialog is the tutorial question. Yes starts the race at once with
					// modeIndex 5, and no goes to car selection 36. The back key just closes it.
					if (isKeyPressed(196640)) {
						if (isConfirmed()) {
							setPageVisible("lock2", false);
							setPageVisible("ready", false);
							modeIndex = 5;
							hideDialog();
							KartGame.getInstance().setState((byte) 13);
						} else {
							hideDialog();
							setState((byte) 36);
						}
					} else if (isKeyPressed(786432)) {
						hideDialog();
					}
				} else if (KartGame.getInstance().saveVersion != 0 && isKeyPressed(32832)) {
					getPage("ready").getChild("st2").visible = false;
					getPage("ready").getChild("st6").visible = false;

					phase = 1;
					progress = 0;
					tutorialStep++;

					if (tutorialStep == 3) {
						tutorialStep = 0;
					}

				} else if (KartGame.getInstance().saveVersion != 0 && isKeyPressed(16400)) {
					getPage("ready").getChild("st2").visible = false;
					getPage("ready").getChild("st6").visible = false;

					phase = 3;
					progress = 0;
					tutorialStep--;

					if (tutorialStep < 0) {
						tutorialStep = 2;
					}
				} else if (isKeyPressed(786432)) {
					// Back depends on which ready screen this is: story (34) goes to the main
					// menu, 49 goes to mode 48, and free (67) goes to the free screen.
					switch (mode) {
						case 34: {
							setState((byte) 112);
							break;
						}
						case 49: {
							setState((byte) 48);
							break;
						}
						case 67: {
							setState((byte) 64);
							break;
						}
					}
				} else if (isKeyPressed(196640)) {
					// Entry 0 opens the game menu and entry 1 opens kart looks, which needs a
					// non-zero saveVersion. Entry 2 starts the race on a route chosen by
					// modeIndex.
					switch (tutorialStep) {
						case 0: {
							setState((byte) 80);
							break;
						}
						case 1: {
							if (KartGame.getInstance().saveVersion != 0) {
								setState((byte) 96);
							} else {
								showMessage(getText(200), (byte) 0);
							}
							break;
						}
						case 2: {
							if (modeIndex == 2) {
								setState((byte) 52);
							} else if (modeIndex == 1) {
								Player2 data = KartGame.getInstance().recordSlots;
								// A record with no gold and level at most 1 is treated as new.
								// With saveVersion 0 it races at once, otherwise it is asked about
								// the tutorial.
								if (data.gold <= 0 && data.level <= 1) {
									if (KartGame.getInstance().saveVersion == 0) {
										setPageVisible("lock2", false);
										setPageVisible("ready", false);
										modeIndex = 5;
										KartGame.getInstance().setState((byte) 13);
									} else {
										// Ask whether the tutorial should be shown first
										showMessage("\u662f\u5426\u9700\u8981\u6559\u5b66\uff1f", (byte) 1);
									}
								} else if (KartGame.getInstance().saveVersion == 0) {
									// Other story records go to SMS mode 113 when saveVersion is
									// 0, and to car selection otherwise.
									setState((byte) 113);
								} else {
									setState((byte) 36);
								}
							} else if (modeIndex == 5) {
								setPageVisible("lock2", false);
								setPageVisible("ready", false);
								KartGame.getInstance().setState((byte) 13);
							} else {
								setState((byte) 68);
							}
							break;
						}
					}
				}
				break;
			}
			case 1: {
				// The three rows move up 35 pixels in 250 ms. At the midpoint they jump down and
				// take the new frames and label, and phase 2 finishes the move.
				progress += delta;
				if (progress < 250) {
					page = getPage("ready");

					page.getChild("st3").setY((short) (62 - 35 * progress / 250));
					page.getChild("st4").setY((short) (132 - 35 * progress / 250));
					page.getChild("st5").setY((short) (202 - 35 * progress / 250));
				} else {
					phase = 2;
					progress = 0;

					page = getPage("ready");

					page.getChild("st3").setY((short) 97);
					page.getChild("st4").setY((short) 167);
					page.getChild("st5").setY((short) 237);
					page.getChild("st7").setText(getText(readyTextIds[tutorialStep]));

					for (int i = 0; i < 3; i++) {
						int row;

						if (tutorialStep - 1 + i < 0) {
							row = readyFrameIds[tutorialStep + 2 + i];
						} else if (tutorialStep - 1 + i >= 3) {
							row = readyFrameIds[tutorialStep - 4 + i];
						} else {
							row = readyFrameIds[tutorialStep - 1 + i];
						}

						page.getChild("st" + (i + 3)).setFrame(0, row);
					}
				}
				break;
			}
			case 2: {
				progress += delta;
				if (progress < 250) {
					page = getPage("ready");

					page.getChild("st3").setY((short) (97 - 35 * progress / 250));
					page.getChild("st4").setY((short) (167 - 35 * progress / 250));
					page.getChild("st5").setY((short) (237 - 35 * progress / 250));
				} else {
					phase = 0;
					progress = 0;

					page = getPage("ready");

					page.getChild("st3").setY((short) 62);
					page.getChild("st4").setY((short) 132);
					page.getChild("st5").setY((short) 202);
					page.getChild("st2").visible = true;
					page.getChild("st6").visible = true;
				}
				break;
			}
			case 3: {
				// The reverse rotation: rows move down 35 pixels, then jump up and finish the move
				// in phase 4.
				progress += delta;
				if (progress < 250) {
					page = getPage("ready");

					page.getChild("st3").setY((short) (62 + 35 * progress / 250));
					page.getChild("st4").setY((short) (132 + 35 * progress / 250));
					page.getChild("st5").setY((short) (202 + 35 * progress / 250));
				} else {
					phase = 4;
					progress = 0;

					page = getPage("ready");

					page.getChild("st3").setY((short) 27);
					page.getChild("st4").setY((short) 97);
					page.getChild("st5").setY((short) 167);
					page.getChild("st7").setText(getText(readyTextIds[tutorialStep]));

					for (int i = 0; i < 3; i++) {
						int row;

						if (tutorialStep - 1 + i < 0) {
							row = readyFrameIds[tutorialStep + 2 + i];
						} else if (tutorialStep - 1 + i >= 3) {
							row = readyFrameIds[tutorialStep - 4 + i];
						} else {
							row = readyFrameIds[tutorialStep - 1 + i];
						}

						page.getChild("st" + (i + 3)).setFrame(0, row);
					}
				}
				break;
			}
			case 4: {
				progress += delta;
				if (progress < 250) {
					page = getPage("ready");

					page.getChild("st3").setY((short) (27 + 35 * progress / 250));
					page.getChild("st4").setY((short) (97 + 35 * progress / 250));
					page.getChild("st5").setY((short) (167 + 35 * progress / 250));
				} else {
					phase = 0;
					progress = 0;

					page = getPage("ready");

					page.getChild("st3").setY((short) 62);
					page.getChild("st4").setY((short) 132);
					page.getChild("st5").setY((short) 202);
					page.getChild("st2").visible = true;
					page.getChild("st6").visible = true;
				}
				break;
			}
		}

		// Stages 1 and 5 draw the starfield in place of the cloud background.
		if (modeIndex == 1 || modeIndex == 5) {
			drawStarfield();
		} else {
			drawClouds();
		}
	}

    /**
     * The astro cursor position in screen pixels. It moves freely while a direction key is held
     * and snaps to a slot on release.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Blink timer for the tutorial's continue hint. -1 makes it restart from 0 on the next frame.
     */
    private short tutorialTimer;
    private short menuTimer;

    private void initMenu() {
        // modeIndex 0 marks the main menu. The previous mode restores the cursor: 48 gives entry
        // 1, 64 entry 2, 80 entry 3, 96 entry 4, and anything else entry 0.
        modeIndex = 0;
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
        // The wheel starts in phase 5, gathered around (143, 88). updateMenu then
        // spreads it out, so every widget position set here is the phase 5 starting point.
        phase = 5;
        progress = 0;
        menuTimer = 0;
        Page menu;
        if ((menu = getPage("gamemenu")) != null) {
            setKeyHints("131415");
            menu.getChild("st0").getChildPage(0).getChild("st0").setFrame(0, frameIndexB[tutorialStep]);
            menu.getChild("st0").getChildPage(0).getChild("st1").setFrame(0, frameIndexA[tutorialStep]);
            menu.getChild("st0").getChildPage(0).getChild("st1").visible = false;
            menu.getChild("st0").setX(100);
            menu.getChild("st0").setY(80);
            // The main menu has five entries, so the sixth tile st5, used by the game menu, is
            // hidden.
            menu.getChild("st5").visible = false;
            // Tiles 1 to 4 show the four entries after the current one, wrapping modulo 5. With
            // tutorialStep 3, tile 2 shows entry 0.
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
            menu.getChild("st7").color = 16777215;
            menu.getChild("st7").shadowColor = 3394815;
            menu.getChild("st7").setText(getText(mainMenuTextIds[tutorialStep]));
            menu.getChild("ta10").font = Settings.font;
            menu.getChild("ta10").shadowColor = 4533454;
            menu.getChild("ta10").color = 16777215;
            menu.getChild("ta10").setText(getText(mainMenuDescTextIds[tutorialStep]));
            menu.getChild("ta10").visible = false;
        }
        setPageVisible("gamemenu", true);
    }

    // phases 1-4 rotate the wheel, 5 spreads it out, 6 gathers it before acting on the choice
    private void updateMenu(int delta) {
        switch (phase) {
            case 1:
                // Each half takes 250 ms. Phase 1 moves the tiles halfway backward, then they jump
                // to phase 2's start with frames and texts for the new entry.
                progress += delta;
                if (progress < 250) {
                    Page menu = getPage("gamemenu");
                    menu.getChild("st0").setX((short)(100 - 8 * progress / 250));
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
                    phase = 2;
                    progress = 0;
                    Page menu;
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
                    menu.getChild("st7").setText(getText(mainMenuTextIds[tutorialStep]));
                    menu.getChild("ta10").font = Settings.font;
                    menu.getChild("ta10").setText(getText(mainMenuDescTextIds[tutorialStep]));
                }
                break;
            case 2:
                progress += delta;
                if (progress < 250) {
                    Page menu = getPage("gamemenu");
                    menu.getChild("st0").setX((short)(144 - 44 * progress / 250));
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
                    Page menu;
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
                    // Holding the rotate key when phase 2 ends starts the next backward step at
                    // once. Otherwise the highlight and description reappear.
                    if (isKeyDown(41280)) {
                        phase = 1;
                        progress = 0;
                        tutorialStep--;
                        if (tutorialStep < 0) {
                            tutorialStep = 4;
                        }
                    } else {
                        phase = 0;
                        progress = 0;
                        menu.getChild("st0").getChildPage(0).getChild("st1").visible = true;
                        menu.getChild("ta10").visible = true;
                    }
                }
                break;
            case 3:
                // Forward rotation, first half. At its end the tiles jump to phase 4's start and
                // take the new entry's frames.
                progress += delta;
                if (progress < 250) {
                    Page menu = getPage("gamemenu");
                    menu.getChild("st0").setX((short)(100 + 44 * progress / 250));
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
                    phase = 4;
                    progress = 0;
                    Page menu;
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
                    menu.getChild("st7").setText(getText(mainMenuTextIds[tutorialStep]));
                    menu.getChild("ta10").font = Settings.font;
                    menu.getChild("ta10").setText(getText(mainMenuDescTextIds[tutorialStep]));
                }
                break;
            case 4:
                progress += delta;
                if (progress < 250) {
                    Page menu = getPage("gamemenu");
                    menu.getChild("st0").setX((short)(60 + 40 * progress / 250));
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
                    Page menu;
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
                    if (isKeyDown(20500)) {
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
                // The opening spread: the centre moves down from y 80 to 111 and tiles 1 to 4 fan
                // out from (143, 88) to their idle places.
                progress += delta;
                if (progress < 250) {
                    Page menu = getPage("gamemenu");
                    menu.getChild("st0").setX(100);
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
                    Page menu;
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
                    // saveVersion is 0. The idle handler hides it again before any gather or
                    // spread starts.
                    if (KartGame.getInstance().saveVersion == 0) {
                        setPageVisible("lock", true);
                    }
                }
                break;
            case 6:
                // The gather pulls all tiles back to (143, 88) over 250 ms. At the end it acts on
                // tutorialStep.
                progress += delta;
                if (progress < 250) {
                    Page menu = getPage("gamemenu");
                    menu.getChild("st0").setX(100);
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
                    switch (tutorialStep) {
                        case 0:
                            // Entry 0 goes to the story map for a level-0 record, and otherwise to
                            // the start-or-continue choice 35.
                            if (KartGame.getInstance().recordSlots.level == 0) {
                                setState((byte)32);
                                break;
                            }
                            setState((byte)35);
                            break;
                        case 1:
                            // Entry 1 only shows a message when saveVersion is 1 and otherwise
                            // does nothing. In both cases phase is already 0, so the menu stays on
                            // screen idle.
                            if (KartGame.getInstance().saveVersion == 1) {
                                showMessage("敬请期待《星座卡丁车》PK挑战版！", (byte)0);
                                break;
                            }
                            break;
                        case 2:
                            if (KartGame.getInstance().saveVersion != 0) {
                                setState((byte)64);
                                break;
                            }
                            showMessage(getText(200), (byte)0);
                            break;
                        case 3:
                            // modeIndex 4 tells the game menu that back should return to this main
                            // menu.
                            modeIndex = 4;
                            setState((byte)80);
                            break;
                        case 4:
                            if (KartGame.getInstance().saveVersion != 0) {
                                setState((byte)96);
                                break;
                            }
                            showMessage(getText(200), (byte)0);
                            break;
                        default:
                            // tutorialStep -1 (back confirmed) drops the record and returns to the
                            // cover.
                            KartGame.getInstance().recordSlots = null;
                            setState((byte)1);
                            break;
                    }
                }
                break;
            default:
                if (getPage("mb").visible) {
                    // The back dialog: yes hides "lock" and gathers with tutorialStep -1. No
                    // replays the spread from the idle layout.
                    if (isKeyPressed(196640)) {
                        if (isConfirmed()) {
                            if (KartGame.getInstance().saveVersion == 0) {
                                setPageVisible("lock", false);
                            }
                            getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                            getPage("gamemenu").getChild("ta10").visible = false;
                            phase = 6;
                            progress = 0;
                            tutorialStep = -1;
                        } else {
                            if (KartGame.getInstance().saveVersion == 0) {
                                setPageVisible("lock", false);
                            }
                            phase = 5;
                            progress = 0;
                        }
                        hideDialog();
                    }
                } else if (KartGame.getInstance().saveVersion != 0 && isKeyPressed(41280)) {
                    getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                    getPage("gamemenu").getChild("ta10").visible = false;
                    phase = 1;
                    progress = 0;
                    tutorialStep--;
                    if (tutorialStep < 0) {
                        tutorialStep = 4;
                    }
                } else if (KartGame.getInstance().saveVersion != 0 && isKeyPressed(20500)) {
                    getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                    getPage("gamemenu").getChild("ta10").visible = false;
                    phase = 3;
                    progress = 0;
                    tutorialStep++;
                    if (tutorialStep == 5) {
                        tutorialStep = 0;
                    }
                } else if (isKeyPressed(196640)) {
                    // Confirm hides "lock" when saveVersion is 0 and gathers with the current
                    // entry.
                    if (KartGame.getInstance().saveVersion == 0) {
                        setPageVisible("lock", false);
                    }
                    getPage("gamemenu").getChild("st0").getChildPage(0).getChild("st1").visible = false;
                    getPage("gamemenu").getChild("ta10").visible = false;
                    phase = 6;
                    progress = 0;
                } else if (isKeyPressed(786432)) {
                    showMessage(getText(12), (byte)1);
                }
                break;
        }
        // The starfield is drawn on every update, in every phase.
        drawStarfield();
    }

    /**
     * Writes the description of the selected board slot. Column 6 of a starBoard row is -1 for an
     * unopened slot, whose price is column 3, and -2 for an opened empty hole, whose type is
     * column 2. Any other value is the id of the mounted stone.
     */
    private void updateAstroInfo() {
        String text;
        short effectId;
        Page astroPage = getPage("astro");
        getPage("astro").getChild("ta0").font = Settings.font;
        if (KartGame.getInstance().recordSlots.starBoard[tutorialStep][6] == -1) {
            astroPage.getChild("ta0").setText(formatNumber(204, KartGame.getInstance().recordSlots.starBoard[tutorialStep][3]));
        } else if (KartGame.getInstance().recordSlots.starBoard[tutorialStep][6] == -2) {
            switch (KartGame.getInstance().recordSlots.starBoard[tutorialStep][2]) {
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
            // A stone's text is its two name parts (stoneData columns 2 and 1) followed by an
            // effect text. Column 15 is the effect template id and column 14 its value.
            String prefix = getText(KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.starBoard[tutorialStep][6]][2]) + getText(KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.starBoard[tutorialStep][6]][1]) + "，";
            // Templates 82 to 85 take a named text (69 plus value), template 88 takes nothing, and
            // every other template formats the value as a number.
            if ((effectId = KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.starBoard[tutorialStep][6]][15]) >= 82 && effectId < 86) {
                text = prefix + getText(effectId, getText(69 + KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.starBoard[tutorialStep][6]][14]));
            } else if (effectId == 88) {
                text = prefix + getText(effectId);
            } else {
                text = prefix + formatNumber(effectId, KartGame.getInstance().stoneData[KartGame.getInstance().recordSlots.starBoard[tutorialStep][6]][14]);
            }
            astroPage.getChild("ta0").setText(text);
        }
    }

    private void initAstro() {
        if (centerImage == null) {
            // The centre picture and the two flash images are loaded once and kept while the board
            // is in use. updateAstro drops them on exit.
            centerImage = PageManager.loadImage("a0");
        }
        if (astroImages == null) {
            astroImages = PageManager.loadImages("sdx", 2);
        }
        // The loop has no break, so the last slot whose column 1 is -1 (no required slot) becomes
        // the selection. If none matches, tutorialStep stays 0 as setMode cleared it.
        for (byte index = 0; index < KartGame.getInstance().recordSlots.starBoard.length; index++) {
            if (KartGame.getInstance().recordSlots.starBoard[index][1] == -1) {
                tutorialStep = index;
                cursorX = KartGame.getInstance().recordSlots.starBoard[tutorialStep][4];
                cursorY = KartGame.getInstance().recordSlots.starBoard[tutorialStep][5];
            }
        }
        // The left key reads text 45. updateAstro switches it to 46 while an unopened slot is
        // selected.
        setLeftKeyText(45);
        Page astroPage;
        if ((astroPage = getPage("astro")) != null) {
            setKeyHints("470203");
            astroPage.getChild("st1").setImageText(106, "1617", 13, 13);
            astroPage.getChild("st2").setImageText(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
            astroPage.getChild("ta0").color = 16777215;
            astroPage.getChild("ta0").shadowColor = 3394815;
            astroPage.getChild("ta0").font = Settings.font;
            astroPage.getChild("st3").color = 16777215;
            astroPage.getChild("st3").shadowColor = 3394815;
            // The record's car name, text 13 plus car index, is shown on the board.
            astroPage.getChild("st3").setText(getText(13 + KartGame.getInstance().recordSlots.getCarIndex()));
            // updateAstroInfo indexes starBoard with tutorialStep, so the selection loop above must
            // run first.
            updateAstroInfo();
        }
        setPageVisible("astro", true);
        // the astro tutorial is shown only once
        if (KartGame.getInstance().recordSlots.tutorialFlags[4] == 0) {
            KartGame.getInstance().recordSlots.tutorialFlags[4] = 1;
            KartGame.getInstance().recordSlots.save();
            Page tutorialPage = getPage("tuto");
            tutorialPage.getChild("st0").getChildPage(0).getChild("st0").setAlign(7);
            tutorialPage.getChild("st0").getChildPage(0).getChild("st1").setAlign(7);
            tutorialPage.getChild("st0").getChildPage(0).getChild("st4").setAlign(7);
            tutorialPage.getChild("st0").getChildPage(0).getChild("st6").setImageText(4, "1516", 17, 14);
            tutorialPage.getChild("ta3").color = 6375110;
            tutorialPage.getChild("ta3").setText(getText(227));
            tutorialPage.getChild("ta3").visible = true;
            tutorialPage.getChild("st4").visible = false;
            tutorialPage.getChild("st4").color = 6375110;
            tutorialPage.getChild("st4").setText("按\"5\"键继续");
            for (int index = 0; index < 3; index++) {
                tutorialPage.getChild("st" + (index + 1)).visible = false;
                tutorialPage.getChild("ta" + index).visible = false;
            }
            setPageVisible("tuto", true);
            // -1 restarts the blink timer on the next frame. progress 0 makes the first confirm
            // swap in the second tutorial text.
            tutorialTimer = -1;
            progress = 0;
        }
    }

    /**
     * The dialog in use: 1 for opening a slot and info messages, 2 for replacing a mounted stone.
     */
    public int menuMode = 1;
    /**
     * The selected entry in the stone list. scrollOffset is the first entry shown in the four-row
     * window.
     */
    public int stoneIndex = 0;
    private byte scrollOffset;
    public short score;
    /**
     * While true, updateAstro draws the full-screen flash and counts progress up to 500 ms.
     */
    private boolean flashing;
    /**
     * Stones that fit the selected hole, from stonesFitting. It is rebuilt each time the list
     * opens.
     */
    private short[] fittingStones;
    /**
     * Set when a not-enough-gold message is shown. When that dialog closes, the update opens SMS
     * mode 114.
     */
    private boolean lowGoldFlag;

    /**
     * Input goes to only one layer per frame, checked in this order: tutorial, dialog, stone list,
     * held direction keys, key release, confirm, back.
     */
    private void updateAstro(int elapsed) {
        String text;
        if (this.getPage("tuto").visible) {
            // The timer counts up to 1000. On the next frame it resets to 0, so the hint is
            // visible in the second half of each second.
            if (this.tutorialTimer >= 0 && this.tutorialTimer < 1000) {
                if (this.tutorialTimer < 1000) {
                    this.tutorialTimer = (short)(this.tutorialTimer + elapsed);
                    // blink the "press 5" hint every 500 ms
                    if (this.tutorialTimer / 500 % 2 == 1) {
                        this.getPage("tuto").getChild("st4").visible = true;
                    } else {
                        this.getPage("tuto").getChild("st4").visible = false;
                    }
                }
            } else {
                this.tutorialTimer = 0;
            }
            if (this.isKeyPressed(196640)) {
                // The first confirm swaps the tutorial text and advances progress; the second closes
                // the tutorial, so progress must be 0 when the page opens.
                if (this.progress == 0) {
                    this.getPage("tuto").getChild("ta3").setText(BookScreen.getText(228));
                    ++this.progress;
                } else {
                    this.getPage("tuto").getChild("ta3").visible = false;
                    this.setPageVisible("tuto", false);
                }
            }
        } else if (this.getPage("mb").visible) {
            // Opening a slot takes its price from gold, marks the slot -2 (empty hole), saves,
            // refreshes the gold label and flashes.
            if (this.menuMode == 1) {
                if (this.isKeyPressed(196640)) {
                    if (this.isConfirmed()) {
                        KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][6] = -2;
                        KartGame.getInstance().recordSlots.gold -= KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][3];
                        KartGame.getInstance().recordSlots.save();
                        this.getPage("astro").getChild("st2").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
                        this.updateAstroInfo();
                        this.flashing = true;
                        this.stoneIndex = 0;
                    }
                    this.hideDialog();
                    // The low-gold flag is tested whether or not the dialog was confirmed, so
                    // closing the gold message always leads to SMS mode 114.
                    if (this.lowGoldFlag) {
                        this.lowGoldFlag = false;
                        this.setState((byte)114);
                    }
                }
            } else if (this.menuMode == 2 && this.isKeyPressed(196640)) {
                if (this.isConfirmed()) {
                    // Replacing puts the currently selected stone into the slot; stoneIndex is reset
                    // afterwards so the next open of the list starts at the top.
                    KartGame.getInstance().recordSlots.setSlot(this.tutorialStep, this.fittingStones[this.stoneIndex]);
                    this.flashing = true;
                    this.stoneIndex = 0;
                    KartGame.getInstance().recordSlots.save();
                    this.setPageVisible("stse", false);
                    this.setLeftKeyText(45);
                    this.updateAstroInfo();
                }
                this.hideDialog();
                this.menuMode = 1;
            }
        } else if (this.getPage("stse").visible) {
            if (this.isKeyPressed(4100)) {
                // Moving up within the visible window only moves the highlight; at the top of the
                // window the window itself scrolls while scrollOffset is above 0.
                if (this.stoneIndex > this.scrollOffset) {
                    --this.stoneIndex;
                    this.selectButton("stse", this.stoneIndex - this.scrollOffset);
                } else if (this.scrollOffset > 0) {
                    --this.stoneIndex;
                    --this.scrollOffset;
                    this.refreshStoneList(false);
                }
                // The description of the newly selected stone is rebuilt with the same template
                // rules as updateAstroInfo.
                text = "";
                short effectId = KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][15];
                if (effectId >= 82 && effectId < 86) {
                    text = text + BookScreen.getText(effectId, BookScreen.getText(69 + KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][14]));
                } else if (effectId == 88) {
                    text = text + BookScreen.getText(effectId);
                } else {
                    text = text + BookScreen.formatNumber(effectId, KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][14]);
                }
                this.getPage("astro").getChild("ta0").font = Settings.font;
                this.getPage("astro").getChild("ta0").setText(text);
            } else if (this.isKeyPressed(8448)) {
                // The list shows four rows, so reaching row index 4 of the window scrolls it by
                // one; for example stoneIndex 4 with scrollOffset 0 becomes offset 1.
                if (this.stoneIndex < this.fittingStones.length - 1) {
                    ++this.stoneIndex;
                    if (this.stoneIndex - this.scrollOffset == 4) {
                        ++this.scrollOffset;
                        this.refreshStoneList(false);
                    } else {
                        this.selectButton("stse", this.stoneIndex - this.scrollOffset);
                    }
                }
                // Reselects even when stoneIndex did not change, so the highlight stays right at the
                // last entry.
                this.selectButton("stse", this.stoneIndex - this.scrollOffset);
                text = "";
                short effectId = KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][15];
                if (effectId >= 82 && effectId < 86) {
                    text = text + BookScreen.getText(effectId, BookScreen.getText(69 + KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][14]));
                } else if (effectId == 88) {
                    text = text + BookScreen.getText(effectId);
                } else {
                    text = text + BookScreen.formatNumber(effectId, KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][14]);
                }
                this.getPage("astro").getChild("ta0").font = Settings.font;
                this.getPage("astro").getChild("ta0").setText(text);
            } else if (this.isKeyPressed(786432)) {
                this.setPageVisible("stse", false);
                this.setLeftKeyText(45);
                this.updateAstroInfo();
            } else if (this.isKeyPressed(196640)) {
                // A hole that already holds a stone (column 6 at least 0) asks before replacing
                // it. An empty hole takes the stone at once.
                if (KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][6] >= 0) {
                    this.menuMode = 2;
                    this.showMessage("\u66ff\u6362\u5b9d\u77f3\u5c06\u4f7f\u539f\u5b9d\u77f3\u6d88\u5931\u662f\u5426\u66ff\u6362", (byte)1);
                } else {
                    KartGame.getInstance().recordSlots.setSlot(this.tutorialStep, this.fittingStones[this.stoneIndex]);
                    this.flashing = true;
                    this.stoneIndex = 0;
                    KartGame.getInstance().recordSlots.save();
                    this.setPageVisible("stse", false);
                    this.setLeftKeyText(45);
                    this.updateAstroInfo();
                }
            }
        } else if (this.isKeyDown(62430)) {
            if (this.isKeyDown(16400)) {
                if (this.cursorX > 20) {
                    this.cursorX = (short)(this.cursorX - 4);
                }
            } else if (this.isKeyDown(32832)) {
                if (this.cursorX < this.screenWidth() - 20) {
                    this.cursorX = (short)(this.cursorX + 4);
                }
            } else if (this.isKeyDown(4100)) {
                if (this.cursorY > 60) {
                    this.cursorY = (short)(this.cursorY - 4);
                }
            } else if (this.isKeyDown(8448)) {
                if (this.cursorY < this.screenHeight() - 90) {
                    this.cursorY = (short)(this.cursorY + 4);
                }
            } else if (this.isKeyDown(2)) {
                if (this.cursorX > 20) {
                    this.cursorX = (short)(this.cursorX - 3);
                }
                if (this.cursorY > 60) {
                    this.cursorY = (short)(this.cursorY - 3);
                }
            } else if (this.isKeyDown(8)) {
                if (this.cursorX < this.screenWidth() - 20) {
                    this.cursorX = (short)(this.cursorX + 3);
                }
                if (this.cursorY > 60) {
                    this.cursorY = (short)(this.cursorY - 3);
                }
            } else if (this.isKeyDown(128)) {
                if (this.cursorX > 20) {
                    this.cursorX = (short)(this.cursorX - 3);
                }
                if (this.cursorY < this.screenHeight() - 90) {
                    this.cursorY = (short)(this.cursorY + 3);
                }
            } else if (this.isKeyDown(512)) {
                if (this.cursorX < this.screenWidth() - 20) {
                    this.cursorX = (short)(this.cursorX + 3);
                }
                if (this.cursorY < this.screenHeight() - 90) {
                    this.cursorY = (short)(this.cursorY + 3);
                }
            }
        } else if (this.wasReleased(62430)) {
            // snap the cursor onto the nearest slot once movement stops
            this.findNearestSlot();
            this.cursorX = KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][4];
            this.cursorY = KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][5];
            // An unopened slot shows left-key text 46, and any other slot shows 45.
            if (KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][6] == -1) {
                this.setLeftKeyText(46);
            } else {
                this.setLeftKeyText(45);
            }
            this.updateAstroInfo();
        } else if (this.isKeyPressed(196640)) {
            // On an unopened slot: if its required slot (column 1) is still unopened, message 201
            // is shown. If gold covers the price, the buy dialog 238 is shown. Otherwise message
            // 202 is shown and the low-gold flag is set.
            if (KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][6] == -1) {
                if (KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][1] != -1 && KartGame.getInstance().recordSlots.starBoard[KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][1]][6] == -1) {
                    this.menuMode = 1;
                    this.showMessage(BookScreen.getText(201), (byte)0);
                } else if (KartGame.getInstance().recordSlots.gold >= KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][3]) {
                    this.menuMode = 1;
                    this.showMessage(BookScreen.getText(238), (byte)1);
                } else {
                    this.menuMode = 1;
                    this.showMessage(BookScreen.getText(202), (byte)0);
                    this.lowGoldFlag = true;
                }
            } else {
                // An opened slot opens the fitting-stone list from the top.
                this.scrollOffset = 0;
                this.stoneIndex = 0;
                this.refreshStoneList(true);
            }
        } else if (this.isKeyPressed(786432)) {
            // Image references are dropped before leaving so they can be collected; the flash that
            // draws astroImages ends with them.
            if (this.centerImage != null) {
                this.centerImage = null;
            }
            if (this.astroImages != null) {
                this.astroImages = null;
            }
            this.flashing = false;
            // Back returns to the main menu on the story route (modeIndex 5) and to the game menu
            // otherwise.
            if (this.modeIndex == 5) {
                this.setState((byte)112);
            } else {
                this.setState((byte)80);
            }
        }
        this.drawStarfield();
        // The record draws the board, and the cursor image (index 6) is drawn at the top-left of
        // its position.
        KartGame.getInstance().recordSlots.draw(graphics);
        graphics.drawImage(PageManager.getInstance().getImage(6), this.cursorX, this.cursorY, 0x14);
        if (this.flashing) {
            // One 160 by 120 quarter image is drawn four times with different transforms to fill a
            // 320 by 240 flash while flashing is set.
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 0, 0, 0);
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 2, 160, 0);
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 3, 160, 120);
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 1, 0, 120);
            // progress is shared with the tutorial; the flash ends after more than 500 ms and clears
            // it to 0, or to 1 when the second tutorial opened during the flash.
            this.progress += elapsed;
            if (this.progress > 500) {
                this.progress = (short)(this.getPage("tuto").visible ? 1 : 0);
                this.flashing = false;
            }
            // The first flash on a type-5 hole shows tutorial text 235 once and saves the flag.
            if (KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][2] == 5 && KartGame.getInstance().recordSlots.tutorialFlags[1] == 0) {
                KartGame.getInstance().recordSlots.tutorialFlags[1] = 1;
                Page page = this.getPage("tuto");
                page.getChild("st0").child(0).getChild("st0").setAlign(7);
                page.getChild("st0").child(0).getChild("st1").setAlign(7);
                page.getChild("st0").child(0).getChild("st4").setAlign(7);
                page.getChild("st0").child(0).getChild("st6").setLabel(4, "1516", 17, 14);
                page.getChild("ta3").color = 6375110;
                page.getChild("ta3").setText(BookScreen.getText(235));
                page.getChild("ta3").visible = true;
                page.getChild("st4").visible = false;
                page.getChild("st4").color = 6375110;
                page.getChild("st4").setText("\u6309\"5\"\u952e\u7ee7\u7eed");
                for (int i = 0; i < 3; ++i) {
                    page.getChild("st" + (i + 1)).visible = false;
                    page.getChild("ta" + i).visible = false;
                }
                this.setPageVisible("tuto", true);
                // -1 makes the blink timer restart on the next frame; progress 1 makes the first
                // confirm close the tutorial.
                this.tutorialTimer = -1;
                this.progress = 1;
                KartGame.getInstance().recordSlots.save();
            }
        }
    }

    /**
     * Fills the four visible rows of the stone list from fittingStones starting at scrollOffset. When
     * reload is set the list is rebuilt for the current slot type, and an empty result shows
     * message 203 and leaves the page closed.
     */
    private void refreshStoneList(boolean reload) {
        // Rebuilding the list also shows the "stse" page and sets the left key to text 2. Scrolls
        // reuse the current list and only redraw the rows.
        if (reload) {
            this.fittingStones = KartGame.getInstance().recordSlots.stonesFitting(KartGame.getInstance().recordSlots.starBoard[this.tutorialStep][2]);
            if (this.fittingStones == null) {
                this.showMessage(BookScreen.getText(203), (byte)0);
                return;
            }
            this.setLeftKeyText(2);
            this.setPageVisible("stse", true);
        }
        Page page = this.getPage("stse");
        for (int i = 0; i < 4; ++i) {
            // Row i uses icon widget st(2i + 2) and text widget st(2i + 3), so rows 0 to 3 use
            // st2/st3 up to st8/st9.
            int slot = i * 2 + 2;
            // Rows past the list length are blanked; the test uses i, not scrollOffset plus i, so
            // it only matters when the list holds fewer than four stones.
            if (i >= this.fittingStones.length) {
                page.getChild("st" + slot).setFrame(0, -1);
                page.getChild("st" + (slot + 1)).setText(null);
                continue;
            }
            page.getChild("st" + slot).setFrame(0, KartGame.getInstance().stoneData[this.fittingStones[this.scrollOffset + i]][3]);
            page.getChild("st" + (slot + 1)).color = 65433;
            page.getChild("st" + (slot + 1)).shadowColor = 13311;
            page.getChild("st" + (slot + 1)).setText(BookScreen.getText(KartGame.getInstance().stoneData[this.fittingStones[this.scrollOffset + i]][2]) + BookScreen.getText(KartGame.getInstance().stoneData[this.fittingStones[this.scrollOffset + i]][1]));
        }
        String text = "";
        // The description shown is for the selected entry, stoneIndex, which callers reset to 0 when
        // opening the list.
        short effectId = KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][15];
        if (effectId >= 82 && effectId < 86) {
            text = text + BookScreen.getText(effectId, BookScreen.getText(69 + KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][14]));
        } else if (effectId == 88) {
            text = text + BookScreen.getText(effectId);
        } else {
            text = text + BookScreen.formatNumber(effectId, KartGame.getInstance().stoneData[this.fittingStones[this.stoneIndex]][14]);
        }
        this.getPage("astro").getChild("ta0").font = Settings.font;
        this.getPage("astro").getChild("ta0").setText(text);
        this.selectButton("stse", this.stoneIndex - this.scrollOffset);
    }

    // Selects the slot whose position is closest to the cursor.
    private void findNearestSlot() {
        // 65535 is larger than any distance on screen. The strict comparison keeps the earlier
        // slot when two are equally close.
        float nearest = 65535.0f;
        for (byte index = 0; index < KartGame.getInstance().recordSlots.starBoard.length; ++index) {
            // The distance is Euclidean between the cursor and each slot's columns 4 and 5. A
            // cursor at (100, 100) is 5 pixels from a slot at (103, 104).
            float distance = (float)Math.sqrt((this.cursorX - KartGame.getInstance().recordSlots.starBoard[index][4]) * (this.cursorX - KartGame.getInstance().recordSlots.starBoard[index][4]) + (this.cursorY - KartGame.getInstance().recordSlots.starBoard[index][5]) * (this.cursorY - KartGame.getInstance().recordSlots.starBoard[index][5]));
            if (!(distance < nearest)) continue;
            nearest = distance;
            this.tutorialStep = index;
        }
    }

    /**
     * The owned-item grid, used for selling. The cursor starts on item 0 and the gold label shows
     * the record's gold.
     */
    private void initGrid() {
        int x;
        this.scrollOffset = 0;
        this.tutorialStep = 0;
        this.setKeyHints("470239");
        this.setLeftKeyText(209);
        Page page = this.getPage("grid");
        if (page != null) {
            page.getChild("st0").child(0).getChild("st0").setAlign(7);
            page.getChild("st0").child(0).getChild("st1").setAlign(7);
            page.getChild("st0").child(0).getChild("st4").setAlign(7);
            ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).setMax(10);
            page.getChild("st5").setLabel(106, "1617", 13, 13);
            page.getChild("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
            // An inventory whose first id is -1 is empty, so the cursor and info panel are hidden.
            if (KartGame.getInstance().recordSlots.inventory[0][0] == -1) {
                page.getChild("st2").visible = false;
                page.getChild("st3").visible = false;
                page.getChild("st4").visible = false;
                page.getChild("ta0").visible = false;
            } else {
                // Cells are 44 by 36 pixels from (65, 84), and the info panel columns are 38
                // pixels from x = 5, twenty pixels below the cell. Item 0 puts the cursor at (65,
                // 84).
                x = (this.tutorialStep - this.scrollOffset) % 5 * 44 + 65;
                int y = (this.tutorialStep - this.scrollOffset) / 5 * 36 + 84;
                page.getChild("st3").setLayout(2);
                page.getChild("st3").setX(x);
                page.getChild("st3").setY(y);
                x = (this.tutorialStep - this.scrollOffset) % 5 * 38 + 5;
                page.getChild("st2").setX(x);
                page.getChild("st2").setY(y + 20);
                page.getChild("st4").setX(x);
                page.getChild("st4").setY(y + 20);
                page.getChild("st2").visible = true;
                page.getChild("st3").visible = true;
                page.getChild("st4").visible = true;
                page.getChild("ta0").visible = false;
                // Stat column 7 is shown, which is the same column updateGrid multiplies by the
                // amount when selling.
                this.showSlotStat(KartGame.getInstance().recordSlots.inventory[0][0], true, (byte)7);
            }
            this.refreshGridCells();
        }
        this.setPageVisible("grid", true);
    }

    /**
     * Shows up to 20 cells starting at scrollOffset; cells past the end of the owned list are
     * cleared.
     */
    private void refreshGridCells() {
        Page page = this.getPage("grid");
        short[][] stoneData = KartGame.getInstance().stoneData;
        byte[][] inventory = KartGame.getInstance().recordSlots.inventory;
        // The visible count is the smaller of the items left after scrollOffset and 20. With 23
        // items and offset 5 that is 18, and cells 18 and 19 are blanked.
        int visibleCount = KartGame.getInstance().recordSlots.count - this.scrollOffset < 20 ? KartGame.getInstance().recordSlots.count - this.scrollOffset : 20;
        for (int i = 0; i < 20; ++i) {
            if (i < visibleCount) {
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).setIcon(stoneData[inventory[this.scrollOffset + i][0]][3]);
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).shadowColor = 6697728;
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).color = 0xFFFFFF;
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).cornerText = null;
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).setValue(inventory[this.scrollOffset + i][1]);
                continue;
            }
            ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).icon = null;
            ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).cornerText = null;
            ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).setValue(0);
        }
    }

    private void updateGrid() {
        Page page = this.getPage("grid");
        if (this.getPage("mb").visible) {
            if (this.isKeyPressed(196640) && this.isConfirmed()) {
                // The amount comes from the quantity picker that showPurchase opened. The id is
                // read before the sale, because addItem can change the list.
                byte amount = super.selection;
                this.hideDialog();
                short[][] stoneData = KartGame.getInstance().stoneData;
                byte[][] inventory = KartGame.getInstance().recordSlots.inventory;
                byte stoneId = inventory[this.tutorialStep][0];
                KartGame.getInstance().recordSlots.addItem(stoneId, -amount);
                // Gold rises by the stone's column-7 price times the amount. Selling 3 stones
                // priced 50 adds 150.
                KartGame.getInstance().recordSlots.gold += stoneData[stoneId][7] * amount;
                KartGame.getInstance().recordSlots.save();
                // The screen is rebuilt from scratch, so the cursor returns to item 0 after any
                // sale.
                this.initGrid();
            }
        } else if (this.isKeyPressed(32832)) {
            // Right moves one item and stops at the last. When the cursor gets 20 past the window
            // top, the window scrolls by one row of five.
            if (this.tutorialStep < KartGame.getInstance().recordSlots.count - 1) {
                ++this.tutorialStep;
            }
            if (this.tutorialStep - this.scrollOffset >= 20) {
                this.scrollOffset += 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).setValue(this.tutorialStep / 5);
                this.positionCursor(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(16400)) {
            if (this.tutorialStep > 0) {
                --this.tutorialStep;
            }
            if (this.tutorialStep < this.scrollOffset) {
                this.scrollOffset -= 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).setValue(this.tutorialStep / 5);
                this.positionCursor(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(4100)) {
            // Up moves a whole row only from row 1 or later. Leaving the window top scrolls back
            // by five.
            if (this.tutorialStep >= 5) {
                this.tutorialStep -= 5;
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).stepBack();
            }
            if (this.tutorialStep < this.scrollOffset) {
                this.scrollOffset -= 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                this.positionCursor(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(8448)) {
            // Down moves a row only while more than five items remain, then clamps to the last
            // item. With 12 items, moving down from item 6 lands on 11.
            if (this.tutorialStep < KartGame.getInstance().recordSlots.count - 5) {
                this.tutorialStep += 5;
                if (this.tutorialStep >= KartGame.getInstance().recordSlots.count) {
                    this.tutorialStep = (byte)(KartGame.getInstance().recordSlots.count - 1);
                }
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).stepForward();
            }
            if (this.tutorialStep - this.scrollOffset >= 20) {
                this.scrollOffset += 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                this.positionCursor(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.inventory[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(786432)) {
            this.setState((byte)80);
        } else if (this.isKeyPressed(131072)) {
            // The key mask 131072 opens the quantity picker, capped at the owned count (column 1)
            // of the item under the cursor.
            this.showPurchase(1, KartGame.getInstance().recordSlots.inventory[this.tutorialStep][1], (byte)2);
        }
        this.drawClouds();
    }

    /**
     * Fills the shared info panel for a dress row: name text at column 1, price at column 7, and
     * one "12" glyph pair per point in column 6.
     */
    private void showSlotDetail(byte index, boolean init) {
        short[][] dressData = KartGame.getInstance().dressData;
        Page page = this.getPage("grid").getChild("st4").child(0);
        if (init) {
            page.getChild("st0").color = 65433;
            page.getChild("st0").shadowColor = 13311;
            page.getChild("st1").setLabel(106, "0304", 13, 13);
            page.getChild("st3").setLabel(106, "1617", 13, 13);
        }
        page.getChild("st0").setText(BookScreen.getText(dressData[index][1]));
        String text = "" + dressData[index][7];
        page.getChild("st4").setLabel(112, text, 7, 10);
        text = "";
        for (int i = 0; i < dressData[index][6]; ++i) {
            text = text + "12";
        }
        page.getChild("st5").setLabel(106, text, 13, 13);
    }

    /**
     * Fills the info panel for a stone. statColumn picks the price column: 6 in the shop, 7 when
     * selling. The value 8 shows a fixed 200, the synthesis cost.
     */
    private void showSlotStat(byte index, boolean init, byte statColumn) {
        short[][] stoneData = KartGame.getInstance().stoneData;
        Page page = this.getPage("grid").getChild("st4").child(0);
        if (init) {
            page.getChild("st0").color = 65433;
            page.getChild("st0").shadowColor = 13311;
            page.getChild("st1").setLabel(106, "0304", 13, 13);
            page.getChild("st3").setLabel(106, "1617", 13, 13);
        }
        page.getChild("st0").setText(BookScreen.getText(stoneData[index][2]) + BookScreen.getText(stoneData[index][1]));
        String text = statColumn == 8 ? "200" : "" + stoneData[index][statColumn];
        page.getChild("st4").setLabel(112, text, 7, 10);
        text = "";
        // The rating is one "12" glyph pair per point in column 5, so 2 gives "1212".
        for (int i = 0; i < stoneData[index][5]; ++i) {
            text = text + "12";
        }
        page.getChild("st5").setLabel(106, text, 13, 13);
    }

    private void positionCursor(int itemId) {
        Page page = this.getPage("grid");
        // -1, the empty-inventory id, hides the cursor and both panel widgets.
        if (itemId == -1) {
            page.getChild("st2").visible = false;
            page.getChild("st3").visible = false;
            page.getChild("st4").visible = false;
            return;
        }
        int x = 0;
        int y = 0;
        // lower rows show the info panel above the cursor instead of below it
        if (this.tutorialStep - this.scrollOffset >= 10) {
            // Window index 12 is column 2, row 2. The cursor goes to (137, 110) with layout 1, and
            // the panel to (81, 43), 67 pixels above.
            x = (this.tutorialStep - this.scrollOffset) % 5 * 44 + 49;
            y = (this.tutorialStep - this.scrollOffset) / 5 * 36 + 38;
            page.getChild("st3").setLayout(1);
            page.getChild("st3").setX(x);
            page.getChild("st3").setY(y);
            x = (this.tutorialStep - this.scrollOffset) % 5 * 38 + 5;
            page.getChild("st2").setX(x);
            page.getChild("st2").setY(y - 67);
            page.getChild("st4").setX(x);
            page.getChild("st4").setY(y - 67);
        } else {
            // Window index 7 is column 2, row 1. The cursor goes to (153, 120) with layout 2, and
            // the panel to (81, 140).
            x = (this.tutorialStep - this.scrollOffset) % 5 * 44 + 65;
            y = (this.tutorialStep - this.scrollOffset) / 5 * 36 + 84;
            page.getChild("st3").setLayout(2);
            page.getChild("st3").setX(x);
            page.getChild("st3").setY(y);
            x = (this.tutorialStep - this.scrollOffset) % 5 * 38 + 5;
            page.getChild("st2").setX(x);
            page.getChild("st2").setY(y + 20);
            page.getChild("st4").setX(x);
            page.getChild("st4").setY(y + 20);
        }
        page.getChild("st2").visible = true;
        page.getChild("st3").visible = true;
        page.getChild("st4").visible = true;
    }

	
	/**
	 * The current script row in chatScript. loadChat resets it to 0 with each new script, and
	 * updateChat and runChatStep advance it.
	 */
	private byte chatStep;
	
	/**
	 * Redraws both halves of one book page. Item slots run through dressData first, then
	 * stoneData. Locked entries show "？？？" and a blank picture but keep their price and rating.
	 */
	private void drawPage(short pageNumber) {
    	if (gridImages == null) {
    		// Thirty-eight icon images are loaded once. The shop also uses them and leaves them
    		// loaded.
    		gridImages = PageManager.loadImages("icons", 38);
    	}
    	
    	Page page = getPage("book");
    	
		int idx;
		
		// Each page shows two slots, idx and idx+1. Slots below dressData.length come from dressData and
		// unlocked[0]. The rest come from stoneData and unlocked[1] after subtracting
		// dressData.length.
		if ((idx = pageNumber << 1) < KartGame.getInstance().dressData.length) {
			page.child("st1").setOffset(0, 0);
			
			if (KartGame.getInstance().recordSlots.unlocked[0][idx] == 0x01) {
				setLeftKeyVisible(true);
				
				page.child("st7").setImage(gridImages[KartGame.getInstance().dressData[idx][0]]);
				
				// An item worn as skin or accessory shows text 256 and sets the left key to 268.
				// Other unlocked items show 199. The right slot is handled second, so its label
				// stays until the cursor moves.
				if (KartGame.getInstance().recordSlots.equippedSkin == idx || KartGame.getInstance().recordSlots.equippedAccessory == idx) {
					page.child("st17").color = 0xff5101;
					page.child("st17").shadowColor = 0x9a1200;
					page.child("st17").setText(getText(256));
					
					setLeftKeyText(268);
				} else {
					page.child("st17").setText("");
					
					setLeftKeyText(199);
				}
				
				Page entry = page.child("st9").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getText(KartGame.getInstance().dressData[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				// Dress prices come from column 7 and ratings from column 6. Stone rows use
				// columns 6 and 5 below.
				entry.child("st4").setGlyphs(112, KartGame.getInstance().dressData[idx][7]+"", 7, 10);
				String s = "";
				// Each point of dressData[idx][6] adds one two-digit glyph code, so a value of 3 draws
				// "121212". Zero or a negative value gives an empty string.
				for (int k = 0; k < KartGame.getInstance().dressData[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				setLeftKeyVisible(false);
				
				page.child("st7").setFrame(0, -1);
				page.child("st17").setText("");
				
				Page entry = page.child("st9").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().dressData[idx][7]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().dressData[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			}
			
			// The pre-increment moves idx to the right-hand slot. This assumes dressData has an even
			// length, or that unlocked[0] reaches past it; otherwise the right slot of the last
			// item page has no item row.
			if (KartGame.getInstance().recordSlots.unlocked[0][++idx] == 0x01) {
				page.child("st8").setImage(gridImages[KartGame.getInstance().dressData[idx][0]]);
				
				if (KartGame.getInstance().recordSlots.equippedSkin == idx || KartGame.getInstance().recordSlots.equippedAccessory == idx) {
					page.child("st18").color = 0xff5101;
					page.child("st18").shadowColor = 0x9a1200;
					page.child("st18").setText(getText(256));
					
					setLeftKeyText(268);
				} else {
					page.child("st18").setText("");
					
					setLeftKeyText(199);
				}
				
				page.child("st10").visible = true;
				
				Page entry = page.child("st10").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getText(KartGame.getInstance().dressData[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().dressData[idx][7]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().dressData[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				page.child("st8").setFrame(0, -1);
				
				page.child("st10").visible = true;
				
				page.child("st18").setText("");
				
				Page entry = page.child("st10").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().dressData[idx][7]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().dressData[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			}
		} else {
			page.child("st17").setText("");
			page.child("st18").setText("");
			
			setLeftKeyVisible(false);
			
			// Stone pages shift st1 by 34 pixels and hide the left key, since stones cannot be
			// worn.
			page.child("st1").setOffset(34, 0);
			
			// This rebases idx onto stoneData. For example, with 10 dresses, slot 5 gives idx 10 -
			// 10 = 0.
			idx -= KartGame.getInstance().dressData.length;
			
			if (KartGame.getInstance().recordSlots.unlocked[1][idx] == 0x01) {
				// A stone's picture is a frame (column 3) rather than an icon image.
				page.child("st7").setFrame(0, KartGame.getInstance().stoneData[idx][3]);
				
				Page entry = page.child("st9").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getText(KartGame.getInstance().stoneData[idx][2]) + getText(KartGame.getInstance().stoneData[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().stoneData[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				page.child("st7").setFrame(0, -1);
				
				Page entry = page.child("st9").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().stoneData[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			}
			
			// Only the right-hand extra slot is bounds-checked, because stoneData may have an odd
			// length. In that case the last page hides st10 instead of reading past the end.
			if (++idx < KartGame.getInstance().recordSlots.unlocked[1].length && KartGame.getInstance().recordSlots.unlocked[1][idx] == 0x01) {
				page.child("st8").setFrame(0, KartGame.getInstance().stoneData[idx][3]);
				
				page.child("st10").visible = true;
				
				Page entry = page.child("st10").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getText(KartGame.getInstance().stoneData[idx][2]) + getText(KartGame.getInstance().stoneData[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().stoneData[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else if (idx < KartGame.getInstance().recordSlots.unlocked[1].length) {
				page.child("st8").setFrame(0, -1);
				
				page.child("st10").visible = true;
				
				Page entry = page.child("st10").item(0);
				entry.child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, KartGame.getInstance().stoneData[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				page.child("st8").setFrame(0, -1);
				
				page.child("st10").visible = false;
			}
		}
    }
	
	private void initBook() {
        Page page = getPage("book");
        
		// Mode 0x50 resets the book to its first page and starts a forward page-in. The other
		// modes keep selectedItem and the phase chosen by the caller.
		if (mode == 0x50) {
			// Opening from the game menu starts at page 0 with a forward page-in. The four glyph
			// labels on st11 and st12 are set only in this case.
			selectedItem = 0;
			
			phase = 0x01;
			
			page.child("st11").item(0).child("st1").setGlyphs(106, "080910", 13, 13);
			page.child("st11").item(0).child("st2").setGlyphs(106, "14", 13, 13);
			page.child("st12").item(0).child("st1").setGlyphs(106, "110910", 13, 13);
			page.child("st12").item(0).child("st2").setGlyphs(106, "15", 13, 13);
		}
		
		// The cursor starts on the left slot each time a page is drawn.
		tutorialStep = 0;
		
		setKeyHints("101112");
		
		if (page != null) {
			// Phase 1 shows st14 for one frame. Phase 3 places the sliding sheet st15 at -31 so it
			// can move right.
			if (phase == 0x01) {
				page.child("st14").visible = true;
			} else if (phase == 0x03) {
				page.child("st15").visible = true;
				page.child("st15").setX(-31);
			}
		}
		
		drawPage(selectedItem);
		
		progress = 0;
		
		// Selection is cleared while the page turns. updateBook selects the slot once the turn
		// ends.
		selectButton("book", -1);
		
		setPageVisible("book", true);
    }
	
	private void updateBook(int dt) {
		Page page = getPage("book");
		
		switch(phase) {
			case 0x01:
				// The first frame of a forward turn swaps st14 for the sliding sheet st15.
				page.child("st14").visible = false;
				page.child("st15").visible = true;
				
				phase = 0x02;
			break;
			
			case 0x02:
				// The sheet moves from 127 to -31 over 300 ms. The position is computed before
				// progress grows, so at progress 150 it is at 127 - 158·150/300 = 48.
				if (progress < 300) {
					page.child("st15").setX(127 - (127+31) * progress / 300);
					progress += dt;
				} else {
					// Holding forward when a turn ends turns the next page at once. At the last
					// page the index steps back and the turn ends on the next frame.
					if (isKeyDown(32832)) {
						selectedItem++;
						
						// Page count check: a page holds two slots, so page p starts at slot 2p.
						// It advances only while 2p is below the combined item count. For
						// example, 10 items plus 3 extra items gives 13, so the last page is 6,
						// holding slot 12 alone (14 < 13 is false, and 7 is refused).
						if (selectedItem * 2 < KartGame.getInstance().dressData.length + KartGame.getInstance().stoneData.length) {
							phase = 0x01;
							
							initBook();
						} else {
							selectedItem--;
						}
					} else {
						// The sheet is parked at 127 and hidden, the cursor slot is selected, and
						// input resumes.
						page.child("st15").setX(127);
						page.child("st15").visible = false;
						
						selectButton("book", tutorialStep);
						
						phase = 0x00;
					}
				}
			break;
			
			case 0x03:
				if (progress < 300) {
					// The backward sheet goes from -31 to 127 over 300 ms. Holding back chains
					// another turn while pages remain.
					page.child("st15").setX(-31 + (127+31) * progress / 300);
					progress += dt;
				} else {
					if (isKeyDown(16400)) {
						if (selectedItem > 0) {
							selectedItem--;
							
							phase = 0x03;
							
							initBook();
						}
					} else {
						page.child("st15").setX(127);
						page.child("st15").visible = false;
						
						page.child("st14").visible = true;
						
						selectButton("book", tutorialStep);
						
						phase = 0x04;
					}
				}
			break;
			
			case 0x04:
				// The last frame of a backward turn hides st14 again.
				page.child("st14").visible = false;
				
				phase = 0x00;
			break;
			
			default:
				// After an equip the page waits for the key mask 983072, then redraws and
				// reselects. Meanwhile onEvent keeps drawing the 3D scene.
				if (confirmPending) {
					if (isKeyPressed(983072)) {
						confirmPending = false;
						
						drawPage(selectedItem);
						
						selectButton("book", tutorialStep);
					}
					
					break;
				}
				
				// The book tutorial, text 234, opens on the first visit and the flag is saved at
				// once. -1 and 0 restart the blink and the confirm count.
				if (KartGame.getInstance().recordSlots.tutorialFlags[0] == 0x00) {
					Page tuto = getPage("tuto");
					tuto.child("st0").item(0).child("st0").setAlign(7);
					tuto.child("st0").item(0).child("st1").setAlign(7);
					tuto.child("st0").item(0).child("st4").setAlign(7);
					tuto.child("st0").item(0).child("st6").setGlyphs(4, "1516", 17, 14);
					tuto.child("ta3").color = 0x6146c6;
					tuto.child("ta3").setText(getText(234));
					tuto.child("ta3").visible = true;
					tuto.child("st4").visible = false;
					tuto.child("st4").color = 0x6146c6;
					tuto.child("st4").setText("按\"5\"键继续");
					for (int k = 0; k < 3; k++) {
						tuto.child("st"+(k+1)).visible = false;
						tuto.child("ta"+k).visible = false;
					}
					
					setPageVisible("tuto", true);
					
					KartGame.getInstance().recordSlots.tutorialFlags[0] = 0x01;
					KartGame.getInstance().recordSlots.save();
					
					tutorialTimer = -1;
					
					progress = 0;
				} else if (getPage("tuto").visible) {
					// While the tutorial is open, the continue hint blinks on a one-second cycle
					// and confirm closes it.
					if (tutorialTimer >= 0 && tutorialTimer < 1000) {
						if (tutorialTimer < 1000) {
							if ((tutorialTimer += dt) / 500 % 2 == 1) {
								getPage("tuto").child("st4").visible = true;
							} else {
								getPage("tuto").child("st4").visible = false;
							}
						}
					} else {
						tutorialTimer = 0;
					}
					
					if (isKeyPressed(196640)) {
						getPage("tuto").child("ta3").visible = false;
						
						setPageVisible("tuto", false);
					}
				} else {
					// Up and down move between the two slots without wrapping, and then refresh
					// the left key for the slot.
					if (isKeyPressed(4100)) {
						if (tutorialStep > 0) {
							tutorialStep--;
							
							selectButton("book", tutorialStep);
							
							int idx;
							
							// The selected slot is selectedItem*2 + tutorialStep, where tutorialStep
							// is 0 or 1. The price and tutorial hints only apply to unlocked
							// entries from dressData.
							if ((idx = (selectedItem << 1) + tutorialStep) < KartGame.getInstance().dressData.length && KartGame.getInstance().recordSlots.unlocked[0][idx] == 0x01) {
								setLeftKeyVisible(true);
								
								if (KartGame.getInstance().recordSlots.equippedSkin == idx || KartGame.getInstance().recordSlots.equippedAccessory == idx) {
									setLeftKeyText(268);
								} else {
									setLeftKeyText(199);
								}
							} else {
								setLeftKeyVisible(false);
							}
						}
					} else if (isKeyPressed(8448)) {
						if (tutorialStep < 1) {
							tutorialStep++;
							
							selectButton("book", tutorialStep);
							
							int idx;
							
							if ((idx = (selectedItem << 1) + tutorialStep) < KartGame.getInstance().dressData.length && KartGame.getInstance().recordSlots.unlocked[0][idx] == 0x01) {
								setLeftKeyVisible(true);
								
								if (KartGame.getInstance().recordSlots.equippedSkin == idx || KartGame.getInstance().recordSlots.equippedAccessory == idx) {
									setLeftKeyText(268);
								} else {
									setLeftKeyText(199);
								}
							} else {
								setLeftKeyVisible(false);
							}
						}
					} else if (isKeyPressed(32832)) {
						// Right turns forward only while the next page has a first slot. Left
						// turns back only from page 1 on.
						selectedItem++;
						
						if (selectedItem * 2 < KartGame.getInstance().dressData.length + KartGame.getInstance().stoneData.length) {
							phase = 0x01;
							
							initBook();
						} else {
							selectedItem--;
						}
					} else if (isKeyPressed(16400)) {
						if (selectedItem > 0) {
							selectedItem--;
							
							phase = 0x03;
							
							initBook();
						}
					} else if (isKeyPressed(196640)) {
						short slot;
						
						// Pressing confirm toggles the selection. If the item is already equipped
						// it is removed; otherwise its type (dressData[slot][3] == 0 means skin)
						// decides whether it replaces the skin or the accessory.
						if ((slot = (short)((selectedItem << 1) + tutorialStep)) < KartGame.getInstance().dressData.length && KartGame.getInstance().recordSlots.unlocked[0][slot] == 0x01) {
							if (KartGame.getInstance().recordSlots.equippedSkin == slot) {
								KartGame.getInstance().recordSlots.equippedSkin = -1;
								
								// Removing the skin restores the "m0" texture. Texture 3 mirrors
								// texture 2 only when skinMode is 0, and otherwise it is cleared.
								KartGame.getInstance().recordSlots.model.textures[0x02] = new Texture2D(ResourceLoader.loadImage("m0"));
								KartGame.getInstance().recordSlots.model.textures[0x03] = KartGame.getInstance().recordSlots.skinMode == 0x00 ? KartGame.getInstance().recordSlots.model.textures[0x02] : null;
								
								KartGame.getInstance().recordSlots.model.textures[0x02].setBlending(Texture2D.FUNC_REPLACE);
								KartGame.getInstance().recordSlots.model.textures[0x02].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
								KartGame.getInstance().recordSlots.model.textures[0x02].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
							} else if (KartGame.getInstance().recordSlots.equippedAccessory == slot) {
								KartGame.getInstance().recordSlots.equippedAccessory = -1;
								
								KartGame.getInstance().recordSlots.model.textures[0x04] = null;
								KartGame.getInstance().recordSlots.model.textures[0x06] = null;
							} else {
								if (KartGame.getInstance().dressData[slot][3] == 0) {
									KartGame.getInstance().recordSlots.equippedSkin = slot;
									
									// A skin loads "m" plus its column-2 value into texture 2, and
									// texture 3 repeats it when column 5 is 1. Each new texture is
									// set to replace blending, clamp wrapping and nearest
									// filtering.
									KartGame.getInstance().recordSlots.model.textures[0x02] = new Texture2D(ResourceLoader.loadImage("m"+KartGame.getInstance().dressData[slot][2]));
									KartGame.getInstance().recordSlots.model.textures[0x03] = (KartGame.getInstance().dressData[slot][5] == 1 ? KartGame.getInstance().recordSlots.model.textures[0x02] : null);
									
									KartGame.getInstance().recordSlots.model.textures[0x02].setBlending(Texture2D.FUNC_REPLACE);
									KartGame.getInstance().recordSlots.model.textures[0x02].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
									KartGame.getInstance().recordSlots.model.textures[0x02].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
								} else {
									KartGame.getInstance().recordSlots.equippedAccessory = slot;
									
									// Accessories below 37 load "p" plus column 2 into texture 4.
									// Slot 37 instead fills texture 6, and each of the two is
									// cleared when unused.
									KartGame.getInstance().recordSlots.model.textures[0x04] = slot >= 0x00 && slot < 0x25 ? new Texture2D(ResourceLoader.loadImage("p"+KartGame.getInstance().dressData[slot][2])) : null;
									KartGame.getInstance().recordSlots.model.textures[0x06] = slot == 0x25 ? new Texture2D(ResourceLoader.loadImage("lanchibang")) : null;
									
									if (KartGame.getInstance().recordSlots.model.textures[0x04] != null) {
										KartGame.getInstance().recordSlots.model.textures[0x04].setBlending(Texture2D.FUNC_REPLACE);
										KartGame.getInstance().recordSlots.model.textures[0x04].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
										KartGame.getInstance().recordSlots.model.textures[0x04].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
									}
									
									if (KartGame.getInstance().recordSlots.model.textures[0x06] != null) {
										KartGame.getInstance().recordSlots.model.textures[0x06].setBlending(Texture2D.FUNC_REPLACE);
										KartGame.getInstance().recordSlots.model.textures[0x06].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
										KartGame.getInstance().recordSlots.model.textures[0x06].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
									}
								}
							}
							
							// The model is rebuilt with the new textures and confirmPending starts
							// the 3D preview. The choice is saved before the page redraws with the
							// new equipped marks.
							KartGame.getInstance().recordSlots.model.rebuild();
							
							confirmPending = true;
							
							KartGame.getInstance().recordSlots.save();
							
							drawPage(selectedItem);
							
							setLeftKeyText(2);
						}
					} else if (isKeyPressed(786432)) {
						setState((byte)0x50);
					}
				}
			break;
		}
		
		drawClouds();
	}
	
	private void loadChat(String name, byte chatIdx) {
		// Loads the chat texts and the story script for chatIdx if they are missing, then runs the
		// current step.
		AnimLoader loader = AnimLoader.getInstance();
	    
		if (chatTexts == null) {
	    	// The chat lines load once and are cached. The script is reloaded only after
	    	// chatScript has been cleared, and chatStep restarts at 0 with it.
	    	if (loader.load(resourcePaths[3]+"chat", "cwa")) {
	    		chatTexts = loader.getStrings()[0];
	    		
	    		loader.release();
	    	}
    	}
	    
	    if (chatScript == null) {
	    	// A script that fails to load leaves chatScript null and runs nothing.
	    	if (loader.load(resourcePaths[3]+name, "3d")) {
	    		chatScript = loader.scripts[chatIdx];
	    		
	    		loader.release();
	    		
	    		chatStep = 0x00;
	    	} else {
	    		return;
	    	}
	    }
	    
	    runChatStep();
	}
	
	private void runChatStep() {
		// Once chatStep passes the last script entry, nothing more runs.
		if (chatStep == chatScript.length) {
			return;
		}
		
		Page page = getPage("chat");
		
		// Column 1 of each script row is the step type and column 2 is its argument. Types 1 to 4
		// and 8 fall through without moving chatStep forward.
		switch(chatScript[chatStep][1]) {
			case 0x00:
			case 0x05:
				// Text steps (types 0 and 5) hide the six icon widgets, show chatTexts at the
				// step's argument and open the chat page. Confirm in updateChat then advances.
				for (int k = 0; k < 6; k++) {
					page.child("st"+k).visible = false;
				}
				page.child("ta0").font = Settings.font;
				page.child("ta0").setText(chatTexts[chatScript[chatStep][2]]);
				
				setPageVisible("chat", true);
			return;
			
			case 0x01:
			break;
			
			case 0x02:
			break;
			
			case 0x03:
			break;
			
			case 0x04:
			break;
			
			case 0x06:
				// A state step switches to the argument's mode. For 0x70 (the main menu) it first
				// resets level to 0 and counts one more win, capped at 100, then saves.
				if (chatScript[chatStep][2] == 0x70) {
					KartGame.getInstance().recordSlots.level = 0x00;
					
					if (KartGame.getInstance().recordSlots.winCount < 100) {
						KartGame.getInstance().recordSlots.winCount++;
					}
					
					KartGame.getInstance().recordSlots.save();
				}
				
				setState((byte)chatScript[chatStep][2]);
			return;
			
			case 0x07: {
				// A move step hides the chat and animates the marker to the node five tiles on.
				// Level 2 moves from tile 5 to tile 10.
				setPageVisible("chat", false);
				
				byte b;
				
				int startIdx = (b = KartGame.getInstance().recordSlots.level) == 0x00 ? b : (b - 1) * 0x05;
				
				animating = true;
				
				progress = 0;
				
				markerDx = mapTiles[startIdx + 0x05][1] - mapTiles[startIdx][1];
				markerDy = mapTiles[startIdx + 0x05][2] - mapTiles[startIdx][2];
			} return;
			
			case 0x08: {
				// The first car not yet purchased is granted and named in a message. If every car
				// is owned, the loop stops at the end and nothing is given.
				int k = 0;
				while (KartGame.getInstance().recordSlots.purchased[k] == 0x01) {
					if (++k == KartGame.getInstance().recordSlots.purchased.length) {
						break;
					}
				}
				
				if (k < KartGame.getInstance().recordSlots.purchased.length) {
					KartGame.getInstance().recordSlots.purchased[k] = 0x01;
					
					showMessage(getText(25, "奖励：\\"+getText(0x0d+k)+"卡丁车"), (byte)0x00);
				}
			} break;
			
			case 0x09:
				// With no win yet, the argument's text is shown and the script waits. Otherwise
				// this step is skipped and the next runs at once.
				if (KartGame.getInstance().recordSlots.winCount < 1) {
					showMessage(chatTexts[chatScript[chatStep][2]], (byte)0x00);
					
					return;
				} else {
					chatStep++;
					
					runChatStep();
				}
			break;
		}
	}

	//购买确认步骤：0=选择数量，1=确认花费
	public byte purchaseStep=0;
	//购买数量
	public int purchaseAmount=0;
	//购买花费的金币
	public int purchaseCost=0;
	/**
	 * The shop's two sections. Section 0 is rows from the "shop" script whose column 2 is a stone
	 * id. Section 1 is the dressData rows. Both are loaded in initShop.
	 */
	private short[][][] gridCells;
	/**
	 * Set when combining fails for want of materials. Closing that message then opens SMS mode 115
	 * for the stone.
	 */
	private boolean needsRedraw;
	/**
	 * 0 while buying and 1 after a dress was unlocked. In state 1 the next confirmed dialog equips
	 * that dress.
	 */
	private byte equipStep;
	//带合成材料的物品索引
	private short[] recipeStones;
	/**
	 * Set by showRecipe. It is true only if every listed ingredient is owned in the needed amount.
	 */
	private boolean hasAllMaterials;
	private void refreshItemSlots()
	{
		Page grid=getPage("grid");
		short[][] stones=KartGame.getInstance().stoneData;
		// The list is the rows of gridCells[0] followed by the rows of gridCells[1], and only 20
		// slots are shown. viewSize is the smaller of the rows left after scrollOffset and 20.
		// For example, with 12 and 30 rows and an offset of 15, 42-15=27 rows are left, so 20
		// slots are filled.
		int viewSize=gridCells[0].length+gridCells[1].length-scrollOffset<20 ? gridCells[0].length+gridCells[1].length-scrollOffset : 20;
		int k=0;
		for(;k<20;k++)
		{
			// When the window starts in section 0, each slot is filled from section 0 while rows
			// remain and from section 1 after that.
			if(scrollOffset<gridCells[0].length)
			{
				if(scrollOffset+k<gridCells[0].length)
				{
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).setIcon(stones[gridCells[0][scrollOffset+k][2]][3]);
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).cornerText=null;
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).setValue(0);
				}
				else
				{
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).icon=gridImages[gridCells[1][scrollOffset+k-gridCells[0].length][0]];
					grid.findChild("st0").getChild(0).findChild("sl"+k).color=16777215;
					grid.findChild("st0").getChild(0).findChild("sl"+k).shadowColor=6697728;
					// Dresses already owned (unlocked[0] is 1) get the sold mark in the corner.
					if(KartGame.getInstance().recordSlots.unlocked[0][scrollOffset+k-gridCells[0].length]==1)
					{
						((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).cornerText="已售";
					}
					else
					{
						((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).cornerText=null;
						((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).setValue(0);
					}
				}
			}
			else
			{
				// Once the window starts in the second section, slots at or past viewSize have no
				// row behind them and are blanked.
				if(k<viewSize)
				{
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).icon=gridImages[gridCells[1][scrollOffset+k-gridCells[0].length][0]];
					grid.findChild("st0").getChild(0).findChild("sl"+k).color=16777215;
					grid.findChild("st0").getChild(0).findChild("sl"+k).shadowColor=6697728;
					if(KartGame.getInstance().recordSlots.unlocked[0][scrollOffset+k-gridCells[0].length]==1)
					{
						((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).cornerText="已售";
					}
					else
					{
						((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).cornerText=null;
						((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).setValue(0);
					}
				}
				else
				{
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).icon=null;
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).cornerText=null;
					((ItemLabel) grid.findChild("st0").getChild(0).findChild("sl"+k)).setValue(0);
				}
			}
		}
	}
	private void initShop()
	{
		// Section 1 is filled only when the "shop" script loads. Later code reads both sections.
		gridCells=new short[2][][];
		AnimLoader loader;
		if((loader=AnimLoader.getInstance()).load(resourcePaths[3]+"shop","2d"))
		{
			this.gridCells[0]=loader.data;
			loader.release();
			gridCells[1]=KartGame.getInstance().dressData;
		}
		if(gridImages==null)
		{
			gridImages=PageManager.loadImages("icons",38);
		}
		scrollOffset=0;
		tutorialStep=0;
		equipStep=0;
		setKeyHints("515905");
		setLeftKeyText(210);
		Page grid;
		if((grid=getPage("grid"))!=null)
		{
			grid.findChild("st0").getChild(0).findChild("st0").setAlign(7);
			grid.findChild("st0").getChild(0).findChild("st1").setAlign(7);
			grid.findChild("st0").getChild(0).findChild("st4").setAlign(7);
			((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).setMax(10);
			grid.findChild("st5").setLabel(106,"1617",13,13);
			// The gold label uses the same glyph set and sizes as on the other grid screens, so it
			// matches them.
			grid.findChild("st6").setLabel(112,""+KartGame.getInstance().recordSlots.gold,7,10);
			// The cursor is placed on a grid of 5 columns. The column is
			// (tutorialStep-scrollOffset)%5 and the row is the same value divided by 5. For
			// example, step 7 at offset 0 gives column 2 and row 1, so x=65+88=153 and
			// y=84+36=120.
			int cellX=65+(tutorialStep-scrollOffset)%5*44;
			int cellY= 84 + ( tutorialStep - scrollOffset ) / 5 * 36;
			grid.findChild("st3").setLayout(2);
			grid.findChild("st3").setX(cellX);
			grid.findChild("st3").setY(cellY);
			int tipX=5 + ( tutorialStep - scrollOffset ) % 5 * 38;
			grid.findChild("st2").setX(tipX);
			grid.findChild("st2").setY( cellY+ 20);
			grid.findChild("st4").setX(tipX);
			grid.findChild("st4").setY( cellY + 20);
			grid.findChild("st2").visible=true;
			grid.findChild("st3").visible=true;
			grid.findChild("st4").visible=true;
			refreshItemSlots();
			// The first stone in section 0 is shown with its buy price (column 6) and its effect
			// text.
			showSlotStat((byte) gridCells[0][0][2],true,(byte) 6);
			grid.findChild("ta0").visible=true;
			grid.findChild("ta0").shadowColor=4533454;
			grid.findChild("ta0").color=16777215;
			grid.findChild("ta0").font=Settings.font;
			grid.findChild("ta0").setText(formatNumber(KartGame.getInstance().stoneData[gridCells[0][0][2]][15],KartGame.getInstance().stoneData[gridCells[0][0][2]][14]));
		}
		setPageVisible("grid",true);
	}
	private void updateShop()
	{
		Page grid=getPage("grid");
		if(confirmPending)
		{
			// After an equip the shop waits for the key mask 983072 before taking input again.
			// onEvent shows the 3D preview meanwhile.
			if(isKeyPressed(983072))
			{
				confirmPending=false;
			}
		}
		else if(getPage("mb").visible)
		{
			if(isKeyPressed(196640))
			{
				if(isConfirmed())
				{
					// A confirmed dialog on a section-0 item runs the two-step stone purchase. On
					// a section-1 item it buys the dress, and when equipStep is 1 it equips it.
					if(equipStep==0&&tutorialStep<gridCells[0].length)
					{
						short[][] shopItems=KartGame.getInstance().stoneData;
						// Buying takes two confirmations. Step 0 takes the chosen amount and shows
						// the total cost. Step 1 spends the gold. purchaseStep always returns to 0
						// after step 1, whatever the outcome.
						if(purchaseStep==0)
						{
							purchaseStep=1;
							purchaseAmount=super.selection;
							hideDialog();
							if(purchaseAmount>0)
							{
								// The cost is the stone's column-6 price times the amount. Buying
								// 4 stones priced 30 costs 120.
								purchaseCost=shopItems[gridCells[0][tutorialStep][2]][6]*purchaseAmount;
								showMessage("花费"+purchaseCost+"金币购买"+purchaseAmount+"个"+getText(shopItems[gridCells[0][tutorialStep][2]][2])+getText(shopItems[gridCells[0][tutorialStep][2]][1]),(byte) 1);
							}
						}
						else if(purchaseStep==1)
						{
							purchaseStep=0;
							hideDialog();
							// With enough gold the stones are added, gold is taken and the record
							// saved, and message 25 names the stone. Otherwise message 211 is
							// shown and the low-gold flag is set.
							if(KartGame.getInstance().recordSlots.gold>=purchaseCost)
							{
								KartGame.getInstance().recordSlots.addItem(this.gridCells[0][tutorialStep][2],purchaseAmount);
								KartGame.getInstance().recordSlots.gold-=purchaseCost;
								KartGame.getInstance().recordSlots.save();
								grid.findChild("st6").setLabel(112,""+KartGame.getInstance().recordSlots.gold,7,10);
								showMessage(getText(25,getText(shopItems[gridCells[0][tutorialStep][2]][2])+getText(shopItems[gridCells[0][tutorialStep][2]][1])),(byte) 0);
							}
							else
							{
								showMessage(getText(211),(byte) 0);
								lowGoldFlag=true;
							}
						}
					}
					else if(equipStep==0)
					{
						hideDialog();
						// A dress costs its column-7 price. Unlocking uses its column-0 value, the
						// same value that picks its icon.
						short dressPrice=gridCells[1][tutorialStep-gridCells[0].length][7];
						if(KartGame.getInstance().recordSlots.gold>=dressPrice)
						{
							KartGame.getInstance().recordSlots.unlock(gridCells[1][tutorialStep-gridCells[0].length][0]);
							KartGame.getInstance().recordSlots.gold-=dressPrice;
							KartGame.getInstance().recordSlots.save();
							grid.findChild("st6").setLabel(112,""+KartGame.getInstance().recordSlots.gold,7,10);
							refreshItemSlots();
							// After a successful unlock, equipStep becomes 1, so the next confirmation
							// on the follow-up message equips the item instead of buying it.
							equipStep=1;
							showMessage(getText(269),(byte) 1);
						}
						else
						{
							showMessage(getText(211),(byte) 0);
							lowGoldFlag=true;
						}
					}
					else if(equipStep==1)
					{
						hideDialog();
						// The dress row is the cursor minus section 0's length. A column-3 value
						// of 0 marks a skin, and any other value marks an accessory.
						int dress= tutorialStep-gridCells[0].length;
						if(gridCells[1][dress][3]==0)
						{
							KartGame.getInstance().recordSlots.equippedSkin=(short) dress;
							KartGame.getInstance().recordSlots.model.textures[2]=new Texture2D(ResourceLoader.loadImage("m"+ KartGame.getInstance().dressData[dress][2]));
							KartGame.getInstance().recordSlots.model.textures[3]= KartGame.getInstance().dressData[dress][5]==1 ? KartGame.getInstance().recordSlots.model.textures[2] : null;
							KartGame.getInstance().recordSlots.model.textures[2].setBlending(Texture2D.FUNC_REPLACE);
							KartGame.getInstance().recordSlots.model.textures[2].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
							KartGame.getInstance().recordSlots.model.textures[2].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
						}
						else
						{
							KartGame.getInstance().recordSlots.equippedAccessory=(short) dress;
							// The accessory textures follow the same split as in the book: rows
							// below 37 use texture 4, and row 37 uses texture 6.
							KartGame.getInstance().recordSlots.model.textures[4]= (dress >= 0) && (dress < 37) ? new Texture2D(ResourceLoader.loadImage("p"+ KartGame.getInstance().dressData[dress][2])) : null;
							KartGame.getInstance().recordSlots.model.textures[6]= dress == 37 ? new Texture2D(ResourceLoader.loadImage("lanchibang")) : null;
							if(KartGame.getInstance().recordSlots.model.textures[4] !=null)
							{
								KartGame.getInstance().recordSlots.model.textures[4].setBlending(Texture2D.FUNC_REPLACE);
								KartGame.getInstance().recordSlots.model.textures[4].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
								KartGame.getInstance().recordSlots.model.textures[4].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
							}
							if(KartGame.getInstance().recordSlots.model.textures[6]!=null)
							{
								KartGame.getInstance().recordSlots.model.textures[6].setBlending(Texture2D.FUNC_REPLACE);
								KartGame.getInstance().recordSlots.model.textures[6].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
								KartGame.getInstance().recordSlots.model.textures[6].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
							}
						}
						// Equipping saves the record, rebuilds the model and starts the 3D preview
						// through confirmPending.
						equipStep=0;
						KartGame.getInstance().recordSlots.model.rebuild();
						confirmPending=true;
						KartGame.getInstance().recordSlots.save();
					}
				}
				else
				{
					// Declining resets both purchase steps. A pending low-gold flag then opens SMS
					// mode 114.
					hideDialog();
					equipStep=0;
					purchaseStep=0;
					if(lowGoldFlag)
					{
						lowGoldFlag=false;
						setState((byte) 114);
					}
				}
			}
		}
		else if(isKeyPressed(32832))
		{
			// Right stops at the last row of both sections. The window scrolls by one row of five
			// when the cursor gets 20 past its top.
			if(tutorialStep<gridCells[0].length+gridCells[1].length-1)
			{
				tutorialStep++;
			}
			if(tutorialStep-scrollOffset>=20)
			{
				scrollOffset+=5;
				refreshItemSlots();
			}
			((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).setValue(tutorialStep/5);
			// Section-0 rows show stone stats and effect. Section-1 rows show dress details and
			// the description text in column 8.
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(formatNumber(KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][15],KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(getText(gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(isKeyPressed(16400))
		{
			if(tutorialStep>0)
			{
				tutorialStep--;
			}
			if(tutorialStep<scrollOffset)
			{
				scrollOffset-=5;
				refreshItemSlots();
			}
			((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).setValue(tutorialStep/5);
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(formatNumber(KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][15],KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(getText(gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(isKeyPressed(4100))
		{
			if(tutorialStep>=5)
			{
				tutorialStep-=5;
				((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).stepBack();
			}
			if(tutorialStep<scrollOffset)
			{
				scrollOffset-=5;
				refreshItemSlots();
			}
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(formatNumber(KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][15],KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(getText(gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(isKeyPressed(8448))
		{
			// Down moves a row only while five or more items remain after the cursor, so the
			// cursor stays in range without clamping.
			if(tutorialStep<gridCells[0].length+gridCells[1].length-5)
			{
				tutorialStep+=5;
				((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).stepForward();
			}
			if(tutorialStep-scrollOffset>=20)
			{
				scrollOffset+=5;
				refreshItemSlots();
			}
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(formatNumber(KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][15],KartGame.getInstance().stoneData[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				grid.findChild("ta0").font=Settings.font;
				grid.findChild("ta0").setText(getText(gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(isKeyPressed(786432))
		{
			setState((byte) 80);
		}
		else if(isKeyPressed(196640))
		{
			if(tutorialStep<gridCells[0].length)
			{
				byte owned;
				// The picker caps the buy at 99 minus the count owned. Owning 40 allows up to 59,
				// and at 99 a limit message is shown.
				if((owned= KartGame.getInstance().recordSlots.countOf(gridCells[0][tutorialStep][2]))<99)
				{
					showPurchase(1,99-owned,(byte) 2);
				}
				else
				{
					showMessage("已达携带上限",(byte) 0);
				}
			}
			else
			{
				// unlocked[0] is indexed by the row in the second section. A value of 1 means the
				// row is already owned and cannot be bought again.
				if(KartGame.getInstance().recordSlots.unlocked[0][this.tutorialStep-gridCells[0].length]==1)
				{
					showMessage(getText(255),(byte) 0);
				}
				else
				{
					// An unowned dress asks text 254 with its name. Confirming goes through the
					// dialog branch above.
					showMessage(getText(254,getText(gridCells[1][tutorialStep-gridCells[0].length][1])),(byte) 1);
				}
			}
		}
		drawClouds();
	}
	private void updateSyn(int dt)
	{
		Page grid=getPage("grid");
		if(getPage("mb").visible)
		{
			if(isKeyPressed(196640))
			{
				// Closing any message restores the grid cursor unless the recipe page is still
				// open. The follow-up screen then depends on which failure set its flag.
				hideDialog();
				if(!getPage("syn").visible)
				{
					grid.findChild("st2").visible=true;
					grid.findChild("st3").visible=true;
					grid.findChild("st4").visible=true;
				}
				if(needsRedraw)
				{
					needsRedraw=false;
					chargeValue= recipeStones[tutorialStep];
					setState((byte) 115);
				}
				else if(lowGoldFlag)
				{
					lowGoldFlag=false;
					setState((byte) 114);
				}
			}
		}
		else if(getPage("tuto").visible)
		{
			// The tutorial's hint blinks on the same one-second cycle as on the other screens, and
			// confirm closes it.
			if(tutorialTimer>=0&&tutorialTimer<1000)
			{
				if(tutorialTimer<1000)
				{
					tutorialTimer+= dt;
					if(tutorialTimer/500%2==1)
					{
						getPage("tuto").findChild("st4").visible=true;
					}
					else
					{
						getPage("tuto").findChild("st4").visible=false;
					}
				}
			}
			else
			{
				tutorialTimer=0;
			}
			if(isKeyPressed(196640))
			{
				getPage("tuto").findChild("ta3").visible=false;
				setPageVisible("tuto",false);
			}
		}
		else if(getPage("syn").visible)
		{
			if(isKeyPressed(196640))
			{
				// Combining needs every material, which is checked through hasAllMaterials, plus a
				// fixed 200 gold.
				if(hasAllMaterials&& KartGame.getInstance().recordSlots.gold>=200)
				{
					short[] recipe= KartGame.getInstance().stoneData[this.recipeStones[this.tutorialStep]];
					// Columns 16 to 23 hold four (stone id, count) pairs. Each count is taken from
					// the matching stone, then one of the result is added.
					for(int col=16;col<24;col+=2)
					{
						KartGame.getInstance().recordSlots.addItem(recipe[col],-recipe[col+1]);
					}
					KartGame.getInstance().recordSlots.addItem(this.recipeStones[this.tutorialStep],1);
					KartGame.getInstance().recordSlots.gold-=200;
					// Trophy counter 4 counts combinations. It is saved together with the new
					// gold.
					KartGame.getInstance().recordSlots.trophies[4]++;
					KartGame.getInstance().recordSlots.save();
					grid.findChild("st6").setLabel(112,""+KartGame.getInstance().recordSlots.gold,7,10);
					setPageVisible("syn",false);
					showMessage(getText(213,getText(recipe[2])+getText(recipe[1])),(byte) 0);
					// The combine tutorial is shown only once. tutorialFlags[3] is set and saved right
					// away so it does not come back.
					if(KartGame.getInstance().recordSlots.tutorialFlags[3]==0)
					{
						Page tuto=getPage("tuto");
						tuto.findChild("st0").getChild(0).findChild("st0").setAlign(7);
						tuto.findChild("st0").getChild(0).findChild("st1").setAlign(7);
						tuto.findChild("st0").getChild(0).findChild("st4").setAlign(7);
						tuto.findChild("st0").getChild(0).findChild("st6").setLabel(4,"1516",17,14);
						tuto.findChild("ta3").color=6375110;
						tuto.findChild("ta3").setText(getText(237));
						tuto.findChild("ta3").visible=true;
						tuto.findChild("st4").visible=false;
						tuto.findChild("st4").color=6375110;
						tuto.findChild("st4").setText("按\"5\"键继续");
						for(int i=0;i<3;++i)
						{
							tuto.findChild("st"+(i+1)).visible=false;
							tuto.findChild("ta"+i).visible=false;
						}
						setPageVisible("tuto",true);
						KartGame.getInstance().recordSlots.tutorialFlags[3]=1;
						KartGame.getInstance().recordSlots.save();
						tutorialTimer=-1;
						progress=0;
					}
				}
				else
				{
					// Missing materials take priority over low gold. Each shows its own message
					// and sets the flag for the follow-up screen.
					if(!hasAllMaterials)
					{
						showMessage(getText(212),(byte) 0);
						needsRedraw=true;
					}
					else if(KartGame.getInstance().recordSlots.gold<200)
					{
						showMessage(getText(211),(byte) 0);
						lowGoldFlag=true;
					}
				}
			}
			else if(isKeyPressed(786432))
			{
				// Back closes the recipe page and shows the grid cursor again.
				setPageVisible("syn",false);
				grid=getPage("grid");
				grid.findChild("st2").visible=true;
				grid.findChild("st3").visible=true;
				grid.findChild("st4").visible=true;
			}
		}
		else if(isKeyPressed(32832))
		{
			// recipeStones has 42 entries, so the cursor is kept between 0 and 41. Moving down by 5
			// is only allowed below 37, which keeps the index at most 41.
			if(tutorialStep<41)
			{
				tutorialStep++;
			}
			// The recipe grid scrolls by one row of five when the cursor gets 20 past the window
			// top, as the other grids do.
			if(tutorialStep-scrollOffset>=20)
			{
				scrollOffset+=5;
				refreshRecipeSlots();
			}
			((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).setValue(tutorialStep/5);
			positionCursor((byte) this.recipeStones[this.tutorialStep]);
			showSlotStat((byte) this.recipeStones[this.tutorialStep],true,(byte) 8);
		}
		else if(isKeyPressed(16400))
		{
			if(tutorialStep>0)
			{
				tutorialStep--;
			}
			if(tutorialStep<scrollOffset)
			{
				scrollOffset-=5;
				refreshRecipeSlots();
			}
			((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).setValue(tutorialStep/5);
			positionCursor((byte) this.recipeStones[this.tutorialStep]);
			showSlotStat((byte) this.recipeStones[this.tutorialStep],true,(byte) 8);
		}
		else if(isKeyPressed(4100))
		{
			if(tutorialStep>=5)
			{
				tutorialStep-=5;
				((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).stepBack();
			}
			if(tutorialStep<scrollOffset)
			{
				scrollOffset-=5;
				refreshRecipeSlots();
			}
			positionCursor((byte) this.recipeStones[this.tutorialStep]);
			showSlotStat((byte) this.recipeStones[this.tutorialStep],true,(byte) 8);
		}
		else if(isKeyPressed(8448))
		{
			if(tutorialStep<37)
			{
				tutorialStep+=5;
				((ScrollBar) grid.findChild("st0").getChild(0).findChild("sb0")).stepForward();
			}
			if(tutorialStep-scrollOffset>=20)
			{
				scrollOffset+=5;
				refreshRecipeSlots();
			}
			positionCursor((byte) this.recipeStones[this.tutorialStep]);
			showSlotStat((byte) this.recipeStones[this.tutorialStep],true,(byte) 8);
		}
		else if(isKeyPressed(786432))
		{
			setState((byte) 80);
		}
		else if(isKeyPressed(196640))
		{
			short[][] stones;
			// A recipe needs at least its column-8 count of owned stones, by countOwned. Otherwise
			// message 200 is shown instead of the recipe.
			if((stones= KartGame.getInstance().stoneData)[this.recipeStones[this.tutorialStep]][8]>KartGame.getInstance().recordSlots.countOwned(false))
			{
				showMessage(getText(200),(byte) 0);
			}
			else
			{
				showRecipe(this.recipeStones[this.tutorialStep]);
			}
		}
		drawClouds();
	}
	private void buildSynthList()
	{
		// The list is a fixed 42 entries. It collects, in order, every stone whose row is longer
		// than 16 columns, meaning it carries recipe pairs, so there must be no more than 42 of
		// them.
		recipeStones=new short[42];
		int found=0;
		for(int k=0;k< KartGame.getInstance().stoneData.length;++k)
		{
			if(KartGame.getInstance().stoneData[k].length> 16)
			{
				recipeStones[found]=(short) k;
				++found;
			}
		}
	}


   private short blinkFrame;
   private Image[] kartImages;

   private void initSyn() {
      // The recipe list is rebuilt on every entry, and the cursor and window start at the top.
      this.buildSynthList();
      this.scrollOffset = 0;
      this.tutorialStep = 0;
      this.setKeyHints("473858");
      this.setLeftKeyText(197);
      Page grid;
      if((grid = this.getPage("grid")) != null) {
         grid.child("st0").childAt(0).child("st0").setAlign(7);
         grid.child("st0").childAt(0).child("st1").setAlign(7);
         grid.child("st0").childAt(0).child("st4").setAlign(7);
         ((ScrollBar)grid.child("st0").childAt(0).child("sb0")).setMax(9);
         grid.child("st5").setLabel(106, "1617", 13, 13);
         grid.child("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
         // the grid has 5 cells per row
         int cursorX = (this.tutorialStep - this.scrollOffset) % 5 * 44 + 65;
         int cursorY = (this.tutorialStep - this.scrollOffset) / 5 * 36 + 84;
         grid.child("st3").setLayout(2);
         grid.child("st3").setX(cursorX);
         grid.child("st3").setY(cursorY);
         int tipX = (this.tutorialStep - this.scrollOffset) % 5 * 38 + 5;
         grid.child("st2").setX(tipX);
         grid.child("st2").setY(cursorY + 20);
         grid.child("st4").setX(tipX);
         grid.child("st4").setY(cursorY + 20);
         grid.child("st2").visible = true;
         grid.child("st3").visible = true;
         grid.child("st4").visible = true;
         this.refreshRecipeSlots();
         // Stat column 8 shows the fixed 200 cost in place of a price.
         this.showSlotStat((byte)this.recipeStones[this.tutorialStep], true, (byte)8);
         grid.child("ta0").shadowColor = 4533454;
         grid.child("ta0").color = 16777215;
         grid.child("ta0").visible = false;
      }

      this.setPageVisible("grid", true);
      // The synthesis tutorial, text 236, opens only on the first visit. The flag is saved
      // straight away.
      if(KartGame.getInstance().recordSlots.tutorialFlags[2] == 0) {
         Page tuto = this.getPage("tuto");
         tuto.child("st0").childAt(0).child("st0").setAlign(7);
         tuto.child("st0").childAt(0).child("st1").setAlign(7);
         tuto.child("st0").childAt(0).child("st4").setAlign(7);
         tuto.child("st0").childAt(0).child("st6").setLabel(4, "1516", 17, 14);
         tuto.child("ta3").color = 6375110;
         tuto.child("ta3").setText(this.getText(236));
         tuto.child("ta3").visible = true;
         tuto.child("st4").visible = false;
         tuto.child("st4").color = 6375110;
         tuto.child("st4").setText("按\"5\"键继续");

         for(int i = 0; i < 3; ++i) {
            tuto.child("st" + (i + 1)).visible = false;
            tuto.child("ta" + i).visible = false;
         }

         this.setPageVisible("tuto", true);
         KartGame.getInstance().recordSlots.tutorialFlags[2] = 1;
         KartGame.getInstance().recordSlots.save();
         this.tutorialTimer = -1;
         this.progress = 0;
      }

   }

   private void refreshRecipeSlots() {
      Page page = this.getPage("grid");
      short[][] stones = KartGame.getInstance().stoneData;

      for(int i = 0; i < 20; ++i) {
         // The list has 42 entries (0 to 41). Slots past the end are blanked, so recipeStones must
         // hold at least 42 values.
         if(this.scrollOffset + i > 41) {
            ((ItemLabel)page.child("st0").childAt(0).child("sl" + i)).icon = null;
         } else {
            ItemLabel slot = (ItemLabel)page.child("st0").childAt(0).child("sl" + i);
            // A recipe whose unlock count (column 8) is not yet reached shows icon 166 instead of
            // the stone.
            if(stones[this.recipeStones[this.scrollOffset + i]][8] <= KartGame.getInstance().recordSlots.countOwned(false)) {
               slot.setIcon(stones[this.recipeStones[this.scrollOffset + i]][3]);
            } else {
               slot.setIcon(166);
            }

            ((ItemLabel)page.child("st0").childAt(0).child("sl" + i)).cornerText = null;
            ((ItemLabel)page.child("st0").childAt(0).child("sl" + i)).setValue(0);
         }
      }

   }

   /**
    * Fills the recipe page for one stone and sets hasAllMaterials. It then hides the grid cursor
    * while the recipe page is shown.
    */
   private void showRecipe(int index) {
      Page syn = this.getPage("syn");
      this.hasAllMaterials = true;
      short[] recipe = KartGame.getInstance().stoneData[index];
      syn.child("st1").setFrame(0, recipe[3]);
      syn.child("st2").color = 12386510;
      syn.child("st2").setText(this.getText(recipe[2]) + this.getText(recipe[1]));
      syn.child("ta0").color = 3520255;
      syn.child("ta0").font = Settings.font;
      // The effect wording follows the stone index: below 16 and from 48 up the value is a number,
      // and 16 to 47 use a named text (69 plus value).
      if(index < 16) {
         syn.child("ta0").setText("效果：" + this.formatNumber(recipe[15], recipe[14]));
      } else if(index < 48) {
         syn.child("ta0").setText("效果：" + this.getText(recipe[15], this.getText(69 + recipe[14])));
      } else {
         syn.child("ta0").setText("效果：" + this.formatNumber(recipe[15], recipe[14]));
      }

      // up to 4 ingredients, stored as (item, amount) pairs from index 16
      for(int i = 0; i < 4; ++i) {
         // A count of 0 or less in the pair hides that ingredient's icon and count.
         if(recipe[17 + (i << 1)] <= 0) {
            syn.child("st" + (4 + i)).visible = false;
            syn.child("st" + (8 + i)).visible = false;
         } else {
            syn.child("st" + (4 + i)).visible = true;
            syn.child("st" + (8 + i)).visible = true;
            syn.child("st" + (4 + i)).setLabel(133, stoneGlyphs[recipe[16 + (i << 1)]], 13, 13);
            if(KartGame.getInstance().recordSlots.countOf(recipe[16 + (i << 1)]) < recipe[17 + (i << 1)]) {
               // A short ingredient shows owned and needed counts in style 0 with the "20" glyph
               // between them. It also clears hasAllMaterials.
               String digits = this.glyphCode(0, KartGame.getInstance().recordSlots.countOf(recipe[16 + (i << 1)])) + "20" + this.glyphCode(0, recipe[17 + (i << 1)]);
               syn.child("st" + (8 + i)).setLabel(134, digits, 7, 11);
               this.hasAllMaterials = false;
            } else {
               // An ingredient in full supply shows the needed count twice in style 1 around "21".
               // Needing 3 gives "13" + "21" + "13".
               String digits = this.glyphCode(1, recipe[17 + (i << 1)]) + "21" + this.glyphCode(1, recipe[17 + (i << 1)]);
               syn.child("st" + (8 + i)).setLabel(134, digits, 7, 11);
            }
         }
      }

      this.setPageVisible("syn", true);
      Page grid = this.getPage("grid");
      grid.child("st2").visible = false;
      grid.child("st3").visible = false;
      grid.child("st4").visible = false;
   }

   // Builds a digit-image key: every decimal digit of number is preceded by style, the style index.
   private String glyphCode(int style, int number) {
      // Each decimal digit is prefixed by the style, most significant first. glyphCode(1, 205)
      // builds "12", then "10", then "15", giving "121015".
      String result = "";
      
      if (number < 10) {
          result = result + style + "" + number;
      } else {
          result = result + glyphCode(style, number / 10) + style + "" + (number % 10);
      }
      
      return result;
  }

   private void initSavedCar() {
      // A returning record needs only the particle effect. The car and record are already loaded,
      // so nothing is written here.
      this.particleImages = PageManager.loadImages("pt", 15);
      this.particles = new int[20][4];

      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i][0] = randomInt(3) * 5;
         this.particles[i][1] = randomInt(5) + 1;
         this.particles[i][2] = randomInt(240);
         this.particles[i][3] = randomInt(320) - 160;
      }

   }

   private void initTrophy() {
      Page trophy = this.getPage("trophy");
      short[] trophies = KartGame.getInstance().recordSlots.trophies;

      // Trophy i has its label in st(2 + i) and its value in st(8 + i), both in the same green and
      // blue shadow.
      for(int i = 0; i < trophies.length; ++i) {
         trophy.child("st" + (2 + i)).color = 65433;
         trophy.child("st" + (2 + i)).shadowColor = 13311;
         trophy.child("st" + (8 + i)).color = 65433;
         trophy.child("st" + (8 + i)).shadowColor = 13311;
         // Trophy 5 is shown as a count out of the number of entries in unlocked[0]; the others
         // show only the count.
         if(i == 5) {
            trophy.child("st" + (8 + i)).setText(trophies[i] + "/" + KartGame.getInstance().recordSlots.unlocked[0].length);
         } else {
            trophy.child("st" + (8 + i)).setText("" + trophies[i]);
         }
      }

      // The left key stays hidden while trophies show. setState's teardown for mode 85 brings it
      // back.
      this.setLeftKeyVisible(false);
      this.setKeyHints("470001");
      this.setPageVisible("trophy", true);
   }

   private void updateTrophy(int dt) {
      // Back returns to the game menu, and the starfield is redrawn every frame meanwhile.
      if(this.isKeyPressed(786432)) {
         this.setState((byte)80);
      }

      this.drawStarfield();
   }

   private void initKartLooks() {
      this.scrollOffset = 0;
      this.tutorialStep = 0;
      this.setKeyHints("40410405");
      this.setLeftKeyText(210);
      Page grid;
      if((grid = this.getPage("grid")) != null) {
         grid.child("st0").childAt(0).child("st0").setAlign(7);
         grid.child("st0").childAt(0).child("st1").setAlign(7);
         grid.child("st0").childAt(0).child("st4").setAlign(7);
         ((ScrollBar)grid.child("st0").childAt(0).child("sb0")).setMax(1);
         grid.child("st5").setLabel(106, "1617", 13, 13);
         grid.child("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
         int cursorX = (this.tutorialStep - this.scrollOffset) % 5 * 44 + 65;
         int cursorY = (this.tutorialStep - this.scrollOffset) / 5 * 36 + 84;
         grid.child("st3").setLayout(2);
         grid.child("st3").setX(cursorX);
         grid.child("st3").setY(cursorY);
         int tipX = (this.tutorialStep - this.scrollOffset) % 5 * 38 + 5;
         grid.child("st2").setX(tipX);
         grid.child("st2").setY(cursorY + 20);
         grid.child("st4").setX(tipX);
         grid.child("st4").setY(cursorY + 20);
         grid.child("st2").visible = true;
         grid.child("st3").visible = true;
         grid.child("st4").visible = true;
         // Twelve kart images are loaded, one for each cell from 2 to 13.
         this.kartImages = PageManager.loadImages("kart", 12);
         this.blinkFrame = 0;

         for(int index = 0; index < 20; ++index) {
            ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).color = 16777215;
            ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).shadowColor = 255;
            switch(index) {
            // Cells 0 and 1 are the two fixed offers. Their icons are animated from 168 and 176 by
            // updateKartLooks.
            case 0:
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setIcon(168);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setValue(10);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).cornerText = null;
               break;
            case 1:
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setIcon(176);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setValue(0);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).cornerText = null;
               break;
            default:
               // Slots 2-13 map to purchased[index-2] and kartImages[index-2], which covers the
               // 12 loaded kart images. They stay empty until level is above 0.
               if(KartGame.getInstance().recordSlots.level <= 0 || index >= 14) {
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).icon = null;
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setValue(0);
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).cornerText = null;
               } else {
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).icon = this.kartImages[index - 2];
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setValue(0);
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).cornerText = KartGame.getInstance().recordSlots.purchased[index - 2] == 1?"已售":null;
               }
            }
         }

         // The first cell is shown with price 2, the price used for cells 0 and 1.
         this.showItemDetail(0, true, 2);
         grid.child("ta0").visible = false;
      }

      this.setPageVisible("grid", true);
   }

   private void showItemDetail(int slot, boolean restyle, int price) {
      Page detailPanel = this.getPage("grid").child("st4").childAt(0);
      // Only a call with restyle set restyles the panel; otherwise just the name and price text
      // change.
      if(restyle) {
         detailPanel.child("st0").color = 65433;
         detailPanel.child("st0").shadowColor = 13311;
         detailPanel.child("st1").setLabel(106, "0304", 13, 13);
         // The two fixed offers use a different glyph key for their currency label than the kart
         // cells, which use the gold label's key.
         if(slot < 2) {
            detailPanel.child("st3").setLabel(106, "05", 13, 13);
         } else {
            detailPanel.child("st3").setLabel(106, "1617", 13, 13);
         }
      }

      if(slot == 0) {
         detailPanel.child("st0").setText(this.getText(270));
      } else if(slot == 1) {
         detailPanel.child("st0").setText(this.getText(271));
      } else {
         // Cell s names car s - 2, since text 11 + s equals 13 + (s - 2) and car names start at
         // text 13. Cell 2 therefore shows car 0.
         detailPanel.child("st0").setText(this.getText(11 + slot) + "外观");
      }

      detailPanel.child("st4").setLabel(112, "" + price, 7, 10);
      detailPanel.child("st5").setLabel(106, "1212121212", 13, 13);
   }

   private void updateKartLooks() {
      if(this.getPage("mb").visible) {
         if(this.isKeyPressed(196640)) {
            if(this.isConfirmed()) {
               this.hideDialog();
               // A kart look costs a flat 8000 gold. Buying it marks the car's purchased entry,
               // saves, and puts the sold mark on the cell at once.
               if(KartGame.getInstance().recordSlots.gold >= 8000) {
                  KartGame.getInstance().recordSlots.gold -= 8000;
                  KartGame.getInstance().recordSlots.purchased[this.tutorialStep - 2] = 1;
                  KartGame.getInstance().recordSlots.save();
                  this.getPage("grid").child("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
                  ((ItemLabel)this.getPage("grid").child("st0").childAt(0).child("sl" + this.tutorialStep)).cornerText = "已售";
               } else {
                  this.showMessage(this.getText(211), (byte)0);
                  this.lowGoldFlag = true;
               }
            } else {
               this.hideDialog();
               if(this.lowGoldFlag) {
                  this.lowGoldFlag = false;
                  this.setState((byte)114);
               }
            }
         }
      } else if(this.isKeyPressed(16400)) {
         if(this.tutorialStep > 0) {
            --this.tutorialStep;
            this.positionCursor(this.tutorialStep);
            if(this.tutorialStep < 2) {
               this.showItemDetail(this.tutorialStep, true, 2);
            } else {
               this.showItemDetail(this.tutorialStep, true, 8000);
            }
         }
      } else if(this.isKeyPressed(32832)) {
         // Right stops at cell 13 when level is above 0, and at cell 1 before that.
         int extras = KartGame.getInstance().recordSlots.level > 0?13:1;
         if(this.tutorialStep < extras) {
            ++this.tutorialStep;
            this.positionCursor(this.tutorialStep);
            if(this.tutorialStep < 2) {
               this.showItemDetail(this.tutorialStep, true, 2);
            } else {
               this.showItemDetail(this.tutorialStep, true, 8000);
            }
         }
      } else if(this.isKeyPressed(4100)) {
         if(this.tutorialStep >= 5) {
            this.tutorialStep -= 5;
            this.positionCursor(this.tutorialStep);
            if(this.tutorialStep < 2) {
               this.showItemDetail(this.tutorialStep, true, 2);
            } else {
               this.showItemDetail(this.tutorialStep, true, 8000);
            }
         }
      } else if(this.isKeyPressed(8448)) {
         // Down needs level above 0 and a cursor below 9, so it lands on cell 13 at most. With
         // level 0 the limit -4 blocks it.
         int extras = KartGame.getInstance().recordSlots.level > 0?9:-4;
         if(this.tutorialStep < extras) {
            this.tutorialStep += 5;
            this.positionCursor(this.tutorialStep);
            if(this.tutorialStep < 2) {
               this.showItemDetail(this.tutorialStep, true, 2);
            } else {
               this.showItemDetail(this.tutorialStep, true, 8000);
            }
         }
      } else if(this.isKeyPressed(196640)) {
         // Cell 0 opens SMS mode 116 and cell 1 opens 114. Other cells show message 255 if already
         // bought, or otherwise ask to buy.
         if(this.tutorialStep == 0) {
            this.setState((byte)116);
         } else if(this.tutorialStep == 1) {
            this.setState((byte)114);
         } else if(KartGame.getInstance().recordSlots.purchased[this.tutorialStep - 2] == 1) {
            this.showMessage(this.getText(255), (byte)0);
         } else {
            this.showMessage(this.getText(254, this.getText(11 + this.tutorialStep) + "外观"), (byte)1);
         }
      } else if(this.isKeyPressed(786432)) {
         // Back returns to a screen chosen by modeIndex; any unlisted value falls back to state
         // 112.
         switch(this.modeIndex) {
         case 1:
         case 5:
            this.setState((byte)34);
            break;
         case 2:
            this.setState((byte)49);
            break;
         case 3:
            this.setState((byte)67);
            break;
         default:
            this.setState((byte)112);
            break;
         }
      }

      Page grid;
      ((ItemLabel)(grid = this.getPage("grid")).child("st0").childAt(0).child("sl0")).setIcon(168 + this.blinkFrame % 4);
      ((ItemLabel)grid.child("st0").childAt(0).child("sl1")).setIcon(176 + this.blinkFrame % 3);
      // The frame counter wraps at 12, a multiple of both 4 and 3, so the two icon cycles restart
      // together.
      ++this.blinkFrame;
      if(this.blinkFrame == 12) {
         this.blinkFrame = 0;
      }

      this.drawClouds();
   }

   private void initCarSelect() {
      // The selector is rebuilt and the cursor starts on the record's current car.
      KartGame.getInstance().recordSlots.selector.rebuild();
      this.tutorialStep = KartGame.getInstance().recordSlots.currentIndex();

      // Choose the scroll offset so the current car sits at most two places into the five-button
      // bar. The offset stops where the last five cars fill the bar.
      for(this.scrollOffset = 0; this.tutorialStep - this.scrollOffset > 2 && this.scrollOffset < KartGame.getInstance().recordSlots.carCount() - 5; ++this.scrollOffset) {
      }

      // The bar shows five buttons, so the selected one is the car index minus the scroll offset.
      this.selectButton("carsel", this.tutorialStep - this.scrollOffset);
      this.setKeyHints("06073637");
      Page carsel = this.getPage("carsel");

      // Buttons past the owned car count are hidden, so a record with three cars shows bt0 to bt2.
      for(int i = 0; i < 5; ++i) {
         if(i < KartGame.getInstance().recordSlots.carCount()) {
            carsel.child("bt" + i).visible = true;
         } else {
            carsel.child("bt" + i).visible = false;
         }
      }

      this.setPageVisible("carsel", true);
   }

   private void updateCarSelect(int elapsed) {
      if(this.mode == 36) {
         this.drawStarfield();
      } else {
         this.drawClouds();
      }

      // The 3D car preview is drawn each frame over the starfield on the story route (36) and over
      // clouds on the other routes.
      SceneWorld.current.animate(30.0F * elapsed / 1000.0F);
      this.setupViewport();
      this.camera.apply();
      this.renderWorld();
      SceneWorld.current.render(BookScreen.graphics3D);
      BookScreen.graphics3D.releaseTarget();
      if(this.isKeyPressed(16400)) {
         Player2 player;
         byte selIndex = (player = KartGame.getInstance().recordSlots).selIndex;
         // step back to the previous owned car, wrapping to the end of the list
         do {
            if(--selIndex < 0) {
               selIndex = (byte)(player.purchased.length - 1);
               // Wrapping to the end moves the window to the last five cars, clamped at 0.
               this.scrollOffset = (byte)(player.carCount() - 5);
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }
            }
         } while(player.purchased[selIndex] == 0);

         // Only a change of car updates the selector and bar. With a single owned car the loop
         // returns to it and nothing changes.
         if(player.selIndex != selIndex) {
            player.selIndex = selIndex;
            player.selector.select(player.selIndex, player.selectedKey());
            this.tutorialStep = player.currentIndex();

            // Going back scrolls the window while the car sits fewer than two places in. From car
            // 4 at offset 3 the offset becomes 2 and button 2 is selected.
            while(this.tutorialStep - 2 < this.scrollOffset && this.scrollOffset > 0) {
               --this.scrollOffset;
            }

            this.selectButton("carsel", this.tutorialStep - this.scrollOffset);
         }
      } else if(this.isKeyPressed(32832)) {
         Player2 player;
         byte selIndex = (player = KartGame.getInstance().recordSlots).selIndex;
         // step forward to the next owned car, wrapping to the start of the list
         do {
            if(++selIndex == player.purchased.length) {
               selIndex = 0;
               this.scrollOffset = 0;
            }
         } while(player.purchased[selIndex] == 0);

         if(player.selIndex != selIndex) {
            player.selIndex = selIndex;
            player.selector.select(player.selIndex, player.selectedKey());
            this.tutorialStep = player.currentIndex();

            // Going forward scrolls while the car is more than two places in and not among the
            // last two cars.
            while(this.tutorialStep - this.scrollOffset > 2 && this.tutorialStep < player.carCount() - 2) {
               ++this.scrollOffset;
            }

            this.selectButton("carsel", this.tutorialStep - this.scrollOffset);
         }
      } else if(this.isKeyPressed(786432)) {
         // Back returns to the ready screen of the same route: 36 to 34, 52 to 49 and 68 to 67.
         switch(this.mode) {
         case 36:
            this.setState((byte)34);
            break;
         case 52:
            this.setState((byte)49);
            break;
         case 68:
            this.setState((byte)67);
            break;
         default:
            break;
         }
      }

      // Confirm is checked separately from the arrows and back, and starts the race state 13 on
      // KartGame with the selected car.
      if(this.isKeyPressed(196640)) {
         this.setPageVisible("carsel", false);
         KartGame.getInstance().setState((byte)13);
      }

   }
}
