/*
 * Serves as the abstract base for the game's screens, mixing 2D pages reached through PageManager
 * with one static M3G scene (world, background, camera, Graphics3D) that every screen shares. The
 * first constructor call builds that scene, so setCamera, addNode and removeNode work only after
 * it; setupViewport must bind the target before renderWorld draws. A shared pop-up page "mb" is
 * opened by showMessage or showPurchase and then driven each frame by updateInput, which animates
 * it open and then reads keys until hideDialog. Purchases run showSms, then handleSms, then
 * showOrderForm, and confirmSms writes rewards into KartGame's save data before setState returns
 * to the stored mode. Subclasses supply handleData, onEvent and setState.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

public abstract class GameScreen extends GameBase {
    /**
     * Static, so a new pick shows on whichever screen calls paintTip next.
     */
    private static String currentTip = "";
    /**
     * pickRandomTip picks by the array's length, so entries can be added or removed without other
     * changes.
     */
    public static final String[] tips = new String[]{"红色炸弹可以跟踪并攻击离你最近的前方目标。", "紫色炸弹直接攻击当前排名第一的对手。", "无敌护盾可以抵消一切敌对攻击。", "氮气加速能瞬间提高你的卡丁车速度。", "在地面放置香蕉皮能让碾上的车打滑。", "迷眼云雾能让车手看不清前进的道路。", "反向诅咒能让对手的操作左右相反。", "减速闪电能让所有对手速度降低。", "冰冻炸弹能让其它所有对手被原地冻住。", "无敌护盾可以解除反向诅咒效果。", "星盘镶嵌满后将进化成黄金卡丁车。", "读取存档后开始新游戏金钱和星石保留。", "小星石可以合成普通星石。", "普通星石可以合成大星石。", "大星石可以合成极品星石。", "多彩星石的属性非常好，值得合成。", "所有星孔镶嵌满后赛车变成金色。"};
    public Graphics graphics;
    /**
     * timer and timerTask are made together in startTimer and cancelled and nulled together in
     * stopTimer; a cancelled TimerTask cannot be scheduled again, so a fresh pair is built for
     * each start.
     */
    private Timer timer;
    private TimerTask timerTask;
    public byte tutorialStep;
    public byte savedState;
    public byte mode;
    /**
     * Set by startTimer and cleared by stopTimer; it stops a second schedule while running and is
     * the only switch paintTip checks.
     */
    private boolean tipShowing;
    /**
     * Value 1 makes setupViewport bind with a depth buffer and hint flags; any other value uses
     * the plain bindTarget.
     */
    public static byte renderMode;
    /**
     * Built once by the first constructor call and then shared by all screens, so nodes added with
     * addNode stay in the scene across screens until removed.
     */
    public static World world = null;
    /**
     * Supplies both the M3G camera and its transform to setupViewport; reset clears it, so
     * setCamera must run again before the next render.
     */
    public static Callback camera;
    /**
     * Fetched on the first setupViewport call; renderWorld uses it directly and needs
     * setupViewport to have run.
     */
    public static Graphics3D graphics3D = null;
    public static Background background = null;
    public short viewportX;
    public short viewportY;
    public short viewportWidth;
    public short viewportHeight;
    /**
     * Shared timer for both the dialog opening (0 to 250) and the fades (0 to transitionMax);
     * opening a dialog resets it to 0, so it also restarts any fade in progress.
     */
    public short progress;
    public byte extraState;
    public byte flagState;
    public byte counter;
    public byte cycle;
    /**
     * In a type 2 dialog this is the chosen number, kept from 1 to maxAmount by wrapping.
     */
    public byte selection;
    private byte maxAmount;
    /**
     * 1 means the dialog is still growing open; updateInput sets 0 when the animation ends, and
     * any value other than 1 makes it read keys.
     */
    private byte dialogState;
    private int dialogWidth;
    /**
     * 0 shows text with one button row, 1 text with two, 2 a number chooser; hideDialog sets -1,
     * which no branch in updateInput handles.
     */
    private byte dialogType;
    /**
     * renderTransition fades out on 1, fades in on 2 and only paints the pages otherwise.
     */
    public byte renderPhase;
    /**
     * Length of a fade; both fades divide by it, so it must be nonzero before either runs.
     */
    public short transitionMax;
    public int itemType;
    public byte count;
    public byte unit;
    /**
     * Unlock count for the item type modulo unit, set in showSms and compared with unit by
     * handleSms.
     */
    public byte remainder;
    /**
     * 1 while the offer page shows, 2 while the order form is open, 3 after a granted purchase, 4
     * after a failed one.
     */
    public byte smsState;
    public short price;
    public short itemId;
    /**
     * Each entry is the {x, y} top-left of one 120 px cloud block, shifted by drawClouds;
     * cloudRows and cloudColumns give the wrap span, and all cloud fields must be filled before
     * drawClouds or showAbout runs.
     */
    public int[][] cloudPositions;
    public int cloudRows;
    public int cloudColumns;
    public Image[] cloudImages;
    /**
     * These four arrays run in parallel and are indexed by the purchase type given to
     * showOrderForm, so types range 0 to 4.
     */
    public String[][] purchaseMessages;
    public int[] purchaseLimits;
    public String[] purchaseNames;
    public String[] purchaseCodes;
    public OrderForm orderForm;
    /** The indices KartGame hands to the next screen: entry mode, car, track and option. */
    public byte modeIndex, carIndex, trackIndex, optionIndex;

    /**
     * Static, so it changes the tip for every screen at once.
     */
    public static void pickRandomTip() {
        currentTip = null;
        currentTip = tips[randomInt(tips.length)];
    }

    public GameScreen() {
        this.purchaseMessages = new String[][]{{"尊敬的用户，您将获得关卡激活，"}, {"尊敬的用户，您将获得购买金钱，"}, {""}, {"尊敬的用户，您将获得特殊技能，"}, {"尊敬的用户，您将获得特殊道具，"}};
        this.purchaseLimits = new int[]{4, 2, 2, 2, 2};
        this.purchaseNames = new String[]{"关卡激活", "购买金钱", "特殊技能", "", "特殊道具"};
        this.purchaseCodes = new String[]{"01", "02", "03", "03", "04"};
        // Colour clearing is off, so rendering the world leaves 2D drawing already in the bound
        // target in place under the 3D scene.
        if (background == null) {
            background = new Background();
            background.setColorClearEnable(false);
        }

        if (world == null) {
            world = new World();
            world.setBackground(background);
        }

        // The viewport starts as the full screen; setupViewport reads these fields on every call,
        // so a subclass may change them later.
        this.viewportX = 0;
        this.viewportY = 0;
        this.viewportWidth = this.getScreenWidth();
        this.viewportHeight = this.getScreenHeight();
    }

    public static void setCamera(Callback cam) {
        camera = cam;
        // A null camera is stored but leaves the world's active camera as it was; setupViewport
        // still needs a non-null camera.
        if (camera != null) {
            world.setActiveCamera(camera.getCamera());
        }

    }

    public abstract boolean handleData(byte[] data);

    public static void addNode(Drawable drawable) {
        // detach from any previous parent before adding to the world
        if (drawable.node.getParent() != null) {
            ((Group) drawable.node.getParent()).removeChild(drawable.node);
        }

        world.addChild(drawable.node);
    }

    public static void removeNode(Drawable drawable) {
        // A node with no parent is skipped, so calling this for a node never added does nothing.
        if (drawable.node.getParent() != null) {
            world.removeChild(drawable.node);
        }

    }

    public void reset() {
        // Drops the camera and the 2D target; both must be set again before setupViewport can
        // render.
        camera = null;
        this.graphics = null;
        System.gc();
    }

    public void setMode(byte newMode) {
        this.mode = newMode;
    }

    // shows a time given in milliseconds as minutes, seconds and milliseconds
    public static void updateTimerLabels(Page page, int millis) {
        // Zero or negative input keeps these defaults, so the labels read 0, 00, 000.
        String minutes = "0";
        String seconds = "00";
        String millisText = "000";
        if (millis > 0) {
            // Example: 83456 ms gives ms 456, then 83 s gives secs 23, leaving 1 minute, shown as
            // "1", "23", "456".
            int ms = millis % 1000;
            millis /= 1000;
            int secs = millis % 60;
            millis /= 60;
            // Milliseconds pad to three digits and seconds to two; minutes are not padded and have
            // no upper bound.
            if (ms < 10) {
                millisText = "00" + ms;
            } else if (ms < 100) {
                millisText = "0" + ms;
            } else {
                millisText = "" + ms;
            }

            if (secs < 10) {
                seconds = "0" + secs;
            } else {
                seconds = "" + secs;
            }

            minutes = "" + millis;
        }

        // The three labels get the same setLabel arguments apart from their text, each followed by
        // layout 1.
        page.getChild("st1").setLabel(147, minutes, 14, 14);
        page.getChild("st1").setLayout(1);
        page.getChild("st2").setLabel(147, seconds, 14, 14);
        page.getChild("st2").setLayout(1);
        page.getChild("st3").setLabel(147, millisText, 14, 14);
        page.getChild("st3").setLayout(1);
    }

    public abstract void onEvent(int event);

    public abstract void setState(byte state);

    public final void paintTip(Graphics g) {
        if (this.tipShowing) {
            g.setColor(8413216);
            // The heading, text 7, is centred 20 px above the middle; `a - b >> 1` binds as `(a -
            // b) >> 1`, halving the spare width, and anchor 20 is TOP|LEFT.
            g.drawString(this.getText(7), this.getScreenWidth() - this.textWidth(7) >> 1, (this.getScreenHeight() - this.getGameFont().getHeight() >> 1) - 20, 20);
            g.setColor(16777215);
            int line = 0;

            // wrap the tip every 10 characters
            String rest = currentTip;
            // Example: a 23-character tip draws 10 characters at offset 0 and 10 at offset 25, and
            // the last 3 fall to the final draw at offset 50; a tip of 10 or fewer characters
            // skips the loop.
            for (; rest.length() > 10; line++) {
                String part = rest.substring(0, 10);
                g.drawString(part, this.getScreenWidth() - this.textWidth(part) >> 1, (this.getScreenHeight() - this.getGameFont().getHeight() >> 1) + line * 25, 20);
                rest = rest.substring(10);
            }

            g.drawString(rest, this.getScreenWidth() - this.textWidth(rest) >> 1, (this.getScreenHeight() - this.getGameFont().getHeight() >> 1) + line * 25, 20);
        }

    }

    public final void startTimer() {
        // While a tip shows, further calls do nothing, so the task is never scheduled twice.
        if (!this.tipShowing) {
            if (this.timer == null || this.timerTask == null) {
                this.timer = new Timer();
                this.timerTask = new FrameTask();
            }

            // The task first runs 10 ms later and then every 100 ms until stopTimer.
            this.timer.schedule(this.timerTask, 10L, 100L);
            this.tipShowing = true;
        }

    }

    public final void stopTimer() {
        // Needs startTimer to have run since the last stop, because it calls cancel on both fields
        // without a null check.
        this.tipShowing = false;
        this.timerTask.cancel();
        this.timerTask = null;
        this.timer.cancel();
        this.timer = null;
        System.gc();
    }

    public final void renderTransition(int elapsed) {
        // The pages are painted first so the fade overlay covers them.
        PageManager.getInstance().paint(this.graphics);
        if (this.renderPhase == 1) {
            this.fadeOut(elapsed);
        } else if (this.renderPhase == 2) {
            this.fadeIn(elapsed);
        }

    }

    public final void setupViewport() {
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }

        // Needs graphics to be set; 14 goes straight to bindTarget as its hint flags.
        if (renderMode == 1) {
            graphics3D.bindTarget(this.graphics, true, 14);
        } else {
            graphics3D.bindTarget(this.graphics);
        }

        graphics3D.setViewport(this.viewportX, this.viewportY, this.viewportWidth, this.viewportHeight);
        // camera must be non-null here; its transform positions the camera for this render.
        graphics3D.setCamera(camera.getCamera(), camera.transform);
    }

    public static void renderWorld() {
        // Draws into whatever target setupViewport bound.
        graphics3D.render(world);
    }

    public static Page getPage(String name) {
        return PageManager.getInstance().findPage(name);
    }

    public static void setPageVisible(String name, boolean visible) {
        PageManager.getInstance().setVisible(name, visible);
    }

    public final void selectButton(String pageName, int index) {
        Page page = getPage(pageName);
        if (page != null) {
            // Buttons are children bt0 up to bt(n-1), where n is countChildren(1); an index of -1
            // or at least n clears every button. Example: n 2, index 1 clears bt0 and selects bt1.
            for (int button = 0; button < page.countChildren(1); ++button) {
                if (button == index) {
                    page.getChild("bt" + button).setSelected(true);
                } else {
                    page.getChild("bt" + button).setSelected(false);
                }
            }
        }

    }

    /**
     * Only type 2 (a numeric choice from 1 to maxAmount) is handled. The page starts 7 px wide and
     * is grown by updateInput.
     */
    public final void showPurchase(int selected, int maxAmount, byte type) {
        // Any other type returns without changing anything.
        if (type == 2) {
            this.selection = (byte) selected;
            this.maxAmount = (byte) maxAmount;
            // The final width is a fixed 200 px here, while showMessage sizes it from the text.
            this.dialogWidth = 200;
            this.dialogType = type;
            this.progress = 0;
            this.dialogState = 1;
            Page page = getPage("mb");
            page.selectable = true;
            page.getChild("st0").setAlign(7);
            page.getChild("st1").setAlign(7);
            page.getChild("st4").setAlign(7);
            page.getChild("st6").setLabel(4, "1516", 17, 14);
            page.getChild("ta0").visible = false;
            // The page starts as a 7 px strip centred at (width - 7) / 2, placed at (height - 100)
            // / 2 with height 87.
            page.setX((short) (this.getScreenWidth() - 7 >> 1));
            page.setY((short) (this.getScreenHeight() - 100 >> 1));
            page.setWidth(7);
            page.setHeight(87);
            page.getChild("st7").visible = false;
            page.getChild("st8").visible = false;
            page.getChild("st9").visible = false;
            page.getChild("st10").visible = false;
            // st10 shows the number being chosen. It starts at the value passed in and wraps
            // between 1 and maxAmount.
            page.getChild("st10").setLabel(99, "" + this.selection, 12, 20);
            // -1 leaves no button selected until updateInput finishes the opening.
            this.selectButton("mb", -1);
            setPageVisible("mb", true);
        }

    }

    public final void showMessage(String message, byte type) {
        // dialog width follows the text, clamped to 160..200 plus margin
        this.dialogWidth = this.getGameFont().stringWidth(message);
        // Example: text 120 px wide clamps up to 160 and gives 180; text 250 px clamps to 200 and
        // gives 220.
        if (this.dialogWidth > 200) {
            this.dialogWidth = 200;
        }

        if (this.dialogWidth < 160) {
            this.dialogWidth = 160;
        }

        this.dialogWidth += 20;
        this.dialogType = type;
        // selection and progress are reset so the new dialog starts its opening animation from
        // zero.
        this.selection = 1;
        this.progress = 0;
        this.dialogState = 1;
        Page page = getPage("mb");
        page.selectable = true;
        page.getChild("st0").setAlign(7);
        page.getChild("st1").setAlign(7);
        page.getChild("st4").setAlign(7);
        page.getChild("st6").setLabel(4, "1516", 17, 14);
        page.getChild("ta0").color = 13421772;
        page.getChild("ta0").shadowColor = 3342438;
        page.getChild("ta0").font = Settings.font;
        page.getChild("ta0").setText(message);
        // The text is hidden until the opening ends; updateInput then sets it again and shows it
        // for types 0 and 1.
        page.getChild("ta0").visible = false;
        page.setX((short) (this.getScreenWidth() - 7 >> 1));
        page.setY((short) (this.getScreenHeight() - 100 >> 1));
        page.setWidth(7);
        page.setHeight(87);
        page.getChild("st7").visible = false;
        page.getChild("st8").visible = false;
        page.getChild("st9").visible = false;
        page.getChild("st10").visible = false;
        this.selectButton("mb", -1);
        setPageVisible("mb", true);
    }

    public final void updateInput(int elapsed) {
        Page page;
        switch (this.dialogState) {
            case 1:
                // dialog opening animation over 250 ms
                this.progress += elapsed;
                // Example: dialogWidth 180 and progress 125 give width 90 at x (screen width - 90)
                // / 2; at 250 or more the exact final size is set below.
                if (this.progress < 250) {
                    page = getPage("mb");
                    page.setX((short) (this.getScreenWidth() - this.dialogWidth * this.progress / 250 >> 1));
                    page.setWidth((short) (this.dialogWidth * this.progress / 250));
                    return;
                }

                page = getPage("mb");
                page.setX((short) (this.getScreenWidth() - this.dialogWidth >> 1));
                page.setWidth((short) this.dialogWidth);
                // Type 0 shows one button row with button 1 chosen; types 1 and 2 show both rows
                // with button 0 chosen, and type 2 also shows rows st9 and st10 while ta0 stays
                // hidden.
                switch (this.dialogType) {
                    case 0:
                        page.getChild("ta0").setText(page.getChild("ta0").text);
                        page.getChild("ta0").visible = true;
                        page.getChild("st7").visible = false;
                        page.getChild("st8").visible = true;
                        page.getChild("st8").getChildAt(0).getChild("st0").setAlign(7);
                        page.getChild("st8").getChildAt(0).getChild("st1").setLabel(69, "23", 13, 14);
                        this.selectButton("mb", 1);
                        break;
                    case 1:
                        page.getChild("ta0").setText(page.getChild("ta0").text);
                        page.getChild("ta0").visible = true;
                        page.getChild("st7").visible = true;
                        page.getChild("st8").visible = true;
                        page.getChild("st7").getChildAt(0).getChild("st0").setAlign(7);
                        page.getChild("st8").getChildAt(0).getChild("st0").setAlign(7);
                        page.getChild("st8").getChildAt(0).getChild("st1").setLabel(69, "1", 13, 14);
                        this.selectButton("mb", 0);
                        break;
                    case 2:
                        page.getChild("st7").visible = true;
                        page.getChild("st8").visible = true;
                        page.getChild("st9").visible = true;
                        page.getChild("st10").visible = true;
                        page.getChild("st7").getChildAt(0).getChild("st0").setAlign(7);
                        page.getChild("st8").getChildAt(0).getChild("st0").setAlign(7);
                        page.getChild("st8").getChildAt(0).getChild("st1").setLabel(69, "1", 13, 14);
                        this.selectButton("mb", 0);
                }

                // From now on each call reads keys instead of animating.
                this.dialogState = 0;
                break;
            default:
                page = getPage("mb");
                // After hideDialog the type is -1, which matches no case, so keys are ignored.
                switch (this.dialogType) {
                    case 0:
                        // Type 0 reads no keys here, so something outside this method must call
                        // hideDialog to close it.
                        return;
                    case 1:
                        // Masks 16400 and 32832 pick button 0 or 1; mask 786432 closes the dialog.
                        if (this.isKeyPressed(16400)) {
                            this.selectButton("mb", 0);
                        } else if (this.isKeyPressed(32832)) {
                            this.selectButton("mb", 1);
                        } else if (this.isKeyPressed(786432)) {
                            this.hideDialog();
                        }
                        break;
                    case 2:
                        if (this.isKeyPressed(16400)) {
                            this.selectButton("mb", 0);
                        } else if (this.isKeyPressed(32832)) {
                            this.selectButton("mb", 1);
                        } else if (this.isKeyDown(4100)) {
                            // Example: maxAmount 5 and selection 5 step to 6, which wraps to 1;
                            // going down from 1 gives 0, which wraps to 5.
                            ++this.selection;
                            if (this.selection > this.maxAmount) {
                                this.selection = 1;
                            }

                            page.getChild("st10").setLabel(99, "" + this.selection, 12, 20);
                        } else if (this.isKeyDown(8448)) {
                            --this.selection;
                            if (this.selection == 0) {
                                this.selection = this.maxAmount;
                            }

                            page.getChild("st10").setLabel(99, "" + this.selection, 12, 20);
                        } else if (this.isKeyPressed(4100)) {
                            ++this.selection;
                            if (this.selection > this.maxAmount) {
                                this.selection = 1;
                            }

                            page.getChild("st10").setLabel(99, "" + this.selection, 12, 20);
                        } else if (this.isKeyPressed(8448)) {
                            --this.selection;
                            if (this.selection == 0) {
                                this.selection = this.maxAmount;
                            }

                            page.getChild("st10").setLabel(99, "" + this.selection, 12, 20);
                        } else if (this.isKeyPressed(786432)) {
                            this.hideDialog();
                        }
                }
        }

    }

    public final void hideDialog() {
        getPage("mb");
        setPageVisible("mb", false);
        // With -1, isConfirmed returns false and updateInput ignores keys, so a result must be
        // read before hiding.
        this.dialogType = -1;
    }

    public final boolean isConfirmed() {
        // True only for a type 1 or 2 dialog whose bt0 is selected.
        if (this.dialogType != 1 && this.dialogType != 2) {
            return false;
        } else {
            return ((ToggleButton) getPage("mb").getChild("bt0")).selected;
        }
    }

    public void showAbout() {
        // Uses graphics and the cloud fields, so both must be ready before the about page opens.
        this.drawClouds();
        Page page = getPage("about");
        page.getChild("ta0").color = 245759;
        page.getChild("ta0").shadowColor = 14548987;
        page.getChild("ta0").visible = true;
        page.getChild("ta0").setText(this.getText(226));
        this.setKeyHints("471617");
        this.setLeftKeyVisible(false);
        getPage("g0").getChild("st5").color = 13421772;
        getPage("g0").getChild("st5").shadowColor = 3342438;
        getPage("g0").getChild("st5").setText(this.getText(3));
        setPageVisible("about", true);
        page = getPage("tuto");
        page.getChild("st0").getChildAt(0).getChild("st0").setAlign(7);
        page.getChild("st0").getChildAt(0).getChild("st1").setAlign(7);
        page.getChild("st0").getChildAt(0).getChild("st4").setAlign(7);
        page.getChild("st0").getChildAt(0).getChild("st6").setLabel(4, "1516", 17, 14);
        page.getChild("ta3").visible = false;

        // Rows 0 to 2 pair icon st1 to st3 with text ta0 to ta2; ta3 stays hidden.
        for (int row = 0; row < 3; ++row) {
            page.getChild("st" + (row + 1)).visible = true;
            page.getChild("ta" + row).visible = true;
        }

        // Step 1 is the about text; savedState keeps the current mode so leaving the page returns
        // to it through setState.
        this.tutorialStep = 1;
        this.savedState = this.mode;
    }

    private void showTutorialStep() {
        Page page = getPage("tuto");
        // Step 8 uses a single row with frame 169 and fixed text, hiding the other two rows.
        if (this.tutorialStep == 8) {
            page.getChild("st1").setFrame(0, 169);
            page.getChild("ta0").color = 6375110;
            page.getChild("ta0").setText("无敌加速包能在加速的同时无敌。");
            page.getChild("st2").visible = false;
            page.getChild("ta1").visible = false;
            page.getChild("st3").visible = false;
            page.getChild("ta2").visible = false;
        } else {
            // steps 5..7 each show three items with icon and description
            for (int row = 0; row < 3; ++row) {
                page.getChild("st" + (1 + row)).visible = true;
                // Example: step 6, row 2 gives frame 148 + 3 + 2 = 153 and text 217 + 3 + 2 = 222;
                // steps 5 to 7 cover frames 148 to 156 and texts 217 to 225.
                page.getChild("st" + (1 + row)).setFrame(0, 148 + (this.tutorialStep - 5) * 3 + row);
                page.getChild("ta" + row).visible = true;
                page.getChild("ta" + row).color = 6375110;
                page.getChild("ta" + row).setText(this.getText(217 + (this.tutorialStep - 5) * 3 + row));
            }
        }

        // st4 is hidden on every tutorial step.
        page.getChild("st4").visible = false;
        setPageVisible("tuto", true);
    }

    public final void handleAboutInput() {
        if (this.isKeyPressed(16400)) {
            // Going back stops at step 1.
            if (this.tutorialStep > 1) {
                --this.tutorialStep;
                if (this.tutorialStep == 1) {
                    this.getPage("about").getChild("ta0").color = 245759;
                    this.getPage("about").getChild("ta0").shadowColor = 14548987;
                    this.getPage("about").getChild("ta0").setText(this.getText(226));
                } else if (this.tutorialStep == 2) {
                    this.getPage("about").getChild("ta0").color = 245759;
                    this.getPage("about").getChild("ta0").shadowColor = 14548987;
                    this.getPage("about").getChild("ta0").visible = true;
                    this.getPage("about").getChild("ta0").setText(this.getText(290));
                } else if (this.tutorialStep == 3) {
                    this.getPage("about").getChild("ta0").color = 245759;
                    this.getPage("about").getChild("ta0").shadowColor = 14548987;
                    this.getPage("about").getChild("ta0").visible = true;
                    this.getPage("about").getChild("ta0").setText(this.getText(291));
                } else if (this.tutorialStep == 4) {
                    this.getPage("about").getChild("ta0").color = 245759;
                    this.getPage("about").getChild("ta0").shadowColor = 14548987;
                    this.getPage("about").getChild("ta0").visible = true;
                    this.getPage("about").getChild("ta0").setText(this.getText(292));
                    this.getPage("about").getChild("ta0").visible = true;
                    // Going back from step 5 to 4 hides the tutorial page so the about text shows
                    // alone again.
                    setPageVisible("tuto", false);
                } else {
                    // Steps 5 to 7, when reached by going back, hide the about text and redraw the
                    // tutorial rows.
                    this.getPage("about").getChild("ta0").visible = false;
                    this.showTutorialStep();
                }
            }
        } else if (this.isKeyPressed(32832)) {
            ++this.tutorialStep;
            // Forward stops at 8; pressing again at 8 redraws step 8.
            if (this.tutorialStep > 8) {
                this.tutorialStep = 8;
            }

            // Forward never lands on step 1, so it has no branch here.
            if (this.tutorialStep == 2) {
                this.getPage("about").getChild("ta0").color = 245759;
                this.getPage("about").getChild("ta0").shadowColor = 14548987;
                this.getPage("about").getChild("ta0").visible = true;
                this.getPage("about").getChild("ta0").setText(this.getText(290));
            } else if (this.tutorialStep == 3) {
                this.getPage("about").getChild("ta0").color = 245759;
                this.getPage("about").getChild("ta0").shadowColor = 14548987;
                this.getPage("about").getChild("ta0").visible = true;
                this.getPage("about").getChild("ta0").setText(this.getText(291));
            } else if (this.tutorialStep == 4) {
                this.getPage("about").getChild("ta0").color = 245759;
                this.getPage("about").getChild("ta0").shadowColor = 14548987;
                this.getPage("about").getChild("ta0").visible = true;
                this.getPage("about").getChild("ta0").setText(this.getText(292));
            } else {
                this.getPage("about").getChild("ta0").visible = false;
                this.showTutorialStep();
            }
        } else if (this.isKeyPressed(786432)) {
            // Leaving hides both pages, brings back the left soft key and the about text, and
            // returns to the mode saved by showAbout.
            setPageVisible("tuto", false);
            setPageVisible("about", false);
            this.setLeftKeyVisible(true);
            this.getPage("about").getChild("ta0").visible = true;
            this.setState(this.savedState);
        }

        // Clouds and the step counter are drawn on every call whatever the key, so this is meant
        // to run once per frame. Example: step 3 draws "<3/8>" centred, 10 px above the bottom.
        this.drawClouds();
        this.graphics.setColor(3394815);
        this.graphics.drawString("<" + this.tutorialStep + "/8>", this.getScreenWidth() - this.getGameFont().stringWidth("<" + this.tutorialStep + "/8>") >> 1, this.getScreenHeight() - this.getGameFont().getHeight() - 10, 20);
    }

    // draws a black overlay whose alpha grows with progress
    public final void fadeIn(int step) {
        // A full-screen image and pixel array are made on every call.
        Image overlay = Image.createImage(this.getScreenWidth(), this.getScreenHeight());
        Graphics overlayGraphics = overlay.getGraphics();
        overlayGraphics.setColor(0);
        overlayGraphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        int[] pixels = new int[this.getScreenWidth() + this.getScreenHeight() * this.getScreenWidth()];
        overlay.getRGB(pixels, 0, this.getScreenWidth(), 0, 0, this.getScreenWidth(), this.getScreenHeight());
        // Example: transitionMax 500 and progress 100 give alpha 51; at progress 500 it reaches
        // 255, fully black.
        int alpha = this.progress * 255 / this.transitionMax;

        for (int index = 0; index < pixels.length; ++index) {
            // Black pixels carry no colour bits, so the AND leaves only alpha << 24: black at the
            // computed alpha.
            pixels[index] &= alpha << 24;
        }

        Image faded = Image.createRGBImage(pixels, this.getScreenWidth(), this.getScreenHeight(), true);
        this.graphics.drawImage(faded, 0, 0, 20);
        // progress advances after drawing and stops at transitionMax, so later calls keep drawing
        // the final alpha until progress is reset.
        this.progress = (short) (this.progress + step);
        if (this.progress > this.transitionMax) {
            this.progress = this.transitionMax;
        }

    }

    // draws a black overlay whose alpha shrinks with progress
    public final void fadeOut(int step) {
        Image overlay = Image.createImage(this.getScreenWidth(), this.getScreenHeight());
        Graphics overlayGraphics = overlay.getGraphics();
        overlayGraphics.setColor(0);
        overlayGraphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        int[] pixels = new int[this.getScreenWidth() + this.getScreenHeight() * this.getScreenWidth()];
        overlay.getRGB(pixels, 0, this.getScreenWidth(), 0, 0, this.getScreenWidth(), this.getScreenHeight());
        // Example: transitionMax 500 and progress 100 give alpha 204; at progress 500 it drops to
        // 0, fully clear.
        int alpha = (this.transitionMax - this.progress) * 255 / this.transitionMax;

        for (int index = 0; index < pixels.length; ++index) {
            pixels[index] &= alpha << 24;
        }

        Image faded = Image.createRGBImage(pixels, this.getScreenWidth(), this.getScreenHeight(), true);
        this.graphics.drawImage(faded, 0, 0, 20);
        this.progress = (short) (this.progress + step);
        if (this.progress > this.transitionMax) {
            this.progress = this.transitionMax;
        }

    }

    public final void setLeftKeyText(int textId) {
        getPage("g0").getChild("st4").setText(this.getText(textId));
    }

    public final void setLeftKeyVisible(boolean visible) {
        // Page g0 pairs st1 with st4 for this key; setLeftKeyText changes only the text on st4.
        getPage("g0").getChild("st1").visible = visible;
        getPage("g0").getChild("st4").visible = visible;
    }

    public final void setRightKeyVisible(boolean visible) {
        getPage("g0").getChild("st2").visible = visible;
        getPage("g0").getChild("st5").visible = visible;
    }

    public final void setCentreVisible(boolean visible) {
        getPage("g0").getChild("st0").visible = visible;
        getPage("g0").getChild("st3").visible = visible;
    }

    public final void setKeyHints(String code) {
        // Only st3's label changes; setCentreVisible controls whether it shows.
        getPage("g0").getChild("st3").setLabel(163, code, 25, 25);
    }

    public final void showSms(int type, int itemCount, int unitCount, int priceTextId, int item) {
        // The byte casts cut larger values; the type must index both unlocks and the purchase
        // arrays.
        this.itemType = (byte) type;
        this.count = (byte) itemCount;
        this.unit = (byte) unitCount;
        // Example: 7 unlocks with unit 3 gives remainder 1; unit 0 would throw
        // ArithmeticException.
        this.remainder = (byte) (KartGame.getInstance().unlocks[this.itemType] % this.unit);
        this.smsState = 1;
        this.price = (short) priceTextId;
        this.itemId = (short) item;
        // Saved so handleSms and confirmSms can return to the current mode when the purchase ends.
        this.savedState = this.mode;
        // Types 2 and 3 keep whatever key hints were already shown.
        switch (this.itemType) {
            case 0:
                this.setKeyHints("30313233");
                break;
            case 1:
                this.setKeyHints("50420405");
                break;
            case 4:
                this.setKeyHints("50420405");
        }

        Page page = getPage("sms");
        // Example: count 2 and unit 5 give the arguments {10, 5, 2} for text 179.
        int[] textArgs = new int[]{this.count * this.unit, this.unit, this.count};
        page.getChild("ta0").color = 16777215;
        page.getChild("ta0").shadowColor = 6724095;
        page.getChild("ta0").setText(this.getText(this.price) + this.getText(179, textArgs) + this.getText(180));
        setPageVisible("sms", true);
    }

    public final void handleSms() {
        // Mask 131072 moves the flow on by state: 1 opens the order form, 2 waits, and 3 or 4
        // close the page and go back.
        if (this.isKeyPressed(131072)) {
            switch (this.smsState) {
                case 1:
                    this.showOrderForm(this.itemType);
                    break;
                case 2:
                default:
                    break;
                case 3:
                    if (this.remainder < this.unit) {
                        int[] textArgs = new int[]{this.count * this.unit, this.unit, this.count};
                        getPage("sms").getChild("ta0").setText(this.getText(181));
                    }

                    // A savedState of -1 falls back to state 1.
                    setPageVisible("sms", false);
                    if (this.savedState == -1) {
                        this.setState((byte) 1);
                    } else {
                        this.setState(this.savedState);
                    }
                    break;
                case 4:
                    setPageVisible("sms", false);
                    if (this.savedState == -1) {
                        this.setState((byte) 1);
                    } else {
                        this.setState(this.savedState);
                    }
            }
        } else if (this.isKeyPressed(786432)) {
            setPageVisible("sms", false);
            // Cancel closes the page in any state; type 0 goes to state 112 unless the equality
            // check holds, and other types go back to the saved mode.
            if (this.smsState == 3 && this.remainder == this.unit) {
                if (this.savedState == -1) {
                    this.setState((byte) 1);
                } else {
                    this.setState(this.savedState);
                }
            } else if (this.itemType == 0) {
                this.setState((byte) 112);
            } else {
                if (this.savedState == -1) {
                    this.setState((byte) 1);
                } else {
                    this.setState(this.savedState);
                }
            }
        }

    }

    public final void confirmSms(boolean success) {
        this.setLeftKeyVisible(true);
        this.setRightKeyVisible(true);
        // Acts only while the order form is open, so a result arriving in any other state is
        // ignored.
        if (this.smsState == 2) {
            int[] textArgs = new int[]{this.count * this.unit, this.unit, this.count};
            if (success) {
                switch (this.itemType) {
                    case 0:
                        // Type 0 marks save version 1 and writes the records before adding 5000
                        // gold and saving the slots.
                        KartGame.getInstance().saveVersion = 1;
                        KartGame.getInstance().saveRecords();
                        KartGame.getInstance().recordSlots.gold += 5000;
                        KartGame.getInstance().recordSlots.save();
                        break;
                    case 1:
                        KartGame.getInstance().recordSlots.gold += 10000;
                        KartGame.getInstance().recordSlots.save();
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        KartGame.getInstance().recordSlots.addItem(this.itemId, 1);
                        KartGame.getInstance().recordSlots.save();
                        break;
                    case 4:
                        KartGame.getInstance().recordSlots.stars += 10;
                        KartGame.getInstance().recordSlots.save();
                }

                // State 3 marks the purchase as granted; the page closes and the saved mode
                // returns.
                this.smsState = 3;
                setPageVisible("sms", false);
                this.setState(this.savedState);
            } else {
                this.smsState = 4;
                setPageVisible("sms", false);
                this.setState(this.savedState);
            }
        }

    }

    // picks a random stone whose level requirement is at most the given level, or -1
    public static int pickItem(int level) {
        int found = 0;
        int[] candidates = new int[KartGame.getInstance().stoneData.length];

        int index;
        // Example: column 5 values {1, 3, 5} and level 3 collect indices 0 and 1, so found is 2.
        for (index = 0; index < KartGame.getInstance().stoneData.length; ++index) {
            if (KartGame.getInstance().stoneData[index][5] <= level) {
                candidates[found++] = index;
            }
        }

        if (found == 0) {
            return -1;
        } else {
            index = randomInt(found);
            return candidates[index];
        }
    }

    // draws the scrolling cloud tiles and wraps them around the screen
    public final void drawClouds() {
        for (int index = 0; index < this.cloudPositions.length; ++index) {
            // Each position draws a 2x2 checkerboard of 60 px tiles, image 1 on the diagonal,
            // forming one 120 px block.
            this.graphics.drawImage(this.cloudImages[1], this.cloudPositions[index][0], this.cloudPositions[index][1], 20);
            this.graphics.drawImage(this.cloudImages[0], this.cloudPositions[index][0] + 60, this.cloudPositions[index][1], 20);
            this.graphics.drawImage(this.cloudImages[0], this.cloudPositions[index][0], this.cloudPositions[index][1] + 60, 20);
            this.graphics.drawImage(this.cloudImages[1], this.cloudPositions[index][0] + 60, this.cloudPositions[index][1] + 60, 20);
            // Blocks move 1 px left and up per call; once past -120 they jump by the grid span.
            // Example: 3 columns move x from -121 to 239.
            this.cloudPositions[index][0]--;
            if (this.cloudPositions[index][0] < -120) {
                this.cloudPositions[index][0] += this.cloudColumns * 120;
            }

            this.cloudPositions[index][1]--;
            if (this.cloudPositions[index][1] < -120) {
                this.cloudPositions[index][1] += this.cloudRows * 120;
            }
        }

    }

    private void showOrderForm(int type) {
        // State 2 is set before the form shows so that confirmSms accepts its result.
        this.smsState = 2;
        this.itemType = type;
        // type selects the code, limit, name and message from the parallel arrays, so it must be 0
        // to 4; the other strings are passed unchanged.
        this.orderForm = new OrderForm(App.getInstance().midlet, App.getInstance(), "406", "100", this.purchaseCodes[type], null, this.purchaseLimits[type], this.purchaseNames[type], this.purchaseMessages[type][0], "010-55501234");
        this.orderForm.listener = new FormListener();
        // The order form replaces the current displayable, so this screen is off the display until
        // something makes it current again.
        Display.getDisplay(App.getInstance().midlet).setCurrent(this.orderForm);
    }

    // The screen has no commands; a screen calls this only to drop its listener
    public final void setCommandListener(CommandListener listener) {
    }
}
