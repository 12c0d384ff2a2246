package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Screen for viewing and upgrading a grid of slots backed by recordSlots, plus a paged list of
 * stones that can be sold; most fields are reused across these pages, so their names do not always
 * match their role on a given page.
 */
public final class BookScreen extends GameScreen {
    private short cursorX;
    private short cursorY;
    public int menuMode = 1;
    private byte mode2;
    public int scrollX = 0;
    private byte scrollOffset2;
    private byte flags;
    private int cameraY;
    private Image background2;
    private Image[] astroImages;
    public short score;
    private boolean animating2;
    private short[] sizes;
    private short tutorialTimer;
    private int animTick;
    private boolean lowGoldFlag;
    private byte subState;
    private static final short[] keyCodes = new short[]{59, 60, 61, 62, 63, 46};

    /**
     * Per-frame input and draw for the slot page. Only one branch handles input per frame: an open
     * tutorial first, then a dialog, then the stone list, then cursor movement, snapping, confirm
     * and back, in that order of priority.
     */
    private void updateFrame2(int elapsed) {
        String text;
        if (this.getPage("tuto").visible) {
            // A negative timer (set to -1 when the tutorial opens) or one that has reached 1000 is
            // reset to 0, so the blink cycle restarts and cannot overflow the short.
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
                // The first confirm swaps the tutorial text and advances phase; the second closes
                // the tutorial, so phase must be 0 when the page opens.
                if (this.phase == 0) {
                    this.getPage("tuto").getChild("ta3").setText(BookScreen.getText(228));
                    ++this.phase;
                } else {
                    this.getPage("tuto").getChild("ta3").visible = false;
                    this.setPageVisible("tuto", false);
                }
            }
        } else if (this.getPage("mb").visible) {
            // menuMode 1 is the unlock-with-gold dialog, menuMode 2 is the replace-stone dialog;
            // the dialog close runs whether or not the answer was yes.
            if (this.menuMode == 1) {
                if (this.isKeyPressed(196640)) {
                    if (this.isConfirmed()) {
                        // Marks the slot unlocked and charges its price (column 3) before saving,
                        // so the gold shown below is already the reduced amount.
                        KartGame.getInstance().recordSlots.slotData[this.tutorialStep][6] = -2;
                        KartGame.getInstance().recordSlots.gold -= KartGame.getInstance().recordSlots.slotData[this.tutorialStep][3];
                        KartGame.getInstance().recordSlots.save();
                        this.getPage("astro").getChild("st2").setImage(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
                        this.updateAstroInfo();
                        this.animating2 = true;
                        this.score = 0;
                    }
                    this.hideDialog();
                    // When the dialog was the not-enough-gold message, closing it moves on to
                    // state 114 and clears the flag so this happens once.
                    if (this.lowGoldFlag) {
                        this.lowGoldFlag = false;
                        this.setState((byte)114);
                    }
                }
            } else if (this.menuMode == 2 && this.isKeyPressed(196640)) {
                if (this.isConfirmed()) {
                    // Replacing puts the currently selected stone into the slot; scrollX is reset
                    // afterwards so the next open of the list starts at the top.
                    KartGame.getInstance().recordSlots.setSlot(this.tutorialStep, this.sizes[this.scrollX]);
                    this.animating2 = true;
                    this.scrollX = 0;
                    KartGame.getInstance().recordSlots.save();
                    this.setPageVisible("stse", false);
                    this.setPriceText(45);
                    this.updateAstroInfo();
                }
                this.hideDialog();
                this.menuMode = 1;
            }
        } else if (this.getPage("stse").visible) {
            if (this.isKeyPressed(4100)) {
                // Moving up within the visible window only moves the highlight; at the top of the
                // window the window itself scrolls while scrollOffset2 is above 0.
                if (this.scrollX > this.scrollOffset2) {
                    --this.scrollX;
                    this.selectButton("stse", this.scrollX - this.scrollOffset2);
                } else if (this.scrollOffset2 > 0) {
                    --this.scrollX;
                    --this.scrollOffset2;
                    this.refreshSlots(false);
                }
                // Effect ids 82 to 85 take a named argument looked up at 69 plus column 14, id 88
                // has no argument, and any other id formats column 14 as a number.
                text = "";
                short effectId = KartGame.getInstance().stoneData[this.sizes[this.scrollX]][15];
                if (effectId >= 82 && effectId < 86) {
                    text = text + BookScreen.getText(effectId, BookScreen.getText(69 + KartGame.getInstance().stoneData[this.sizes[this.scrollX]][14]));
                } else if (effectId == 88) {
                    text = text + BookScreen.getText(effectId);
                } else {
                    text = text + BookScreen.formatNumber(effectId, KartGame.getInstance().stoneData[this.sizes[this.scrollX]][14]);
                }
                this.getPage("astro").getChild("ta0").color = ScreenObject.normal;
                this.getPage("astro").getChild("ta0").setText(text);
            } else if (this.isKeyPressed(8448)) {
                // The list shows four rows, so reaching row index 4 of the window scrolls it by
                // one; for example scrollX 4 with scrollOffset2 0 becomes offset 1.
                if (this.scrollX < this.sizes.length - 1) {
                    ++this.scrollX;
                    if (this.scrollX - this.scrollOffset2 == 4) {
                        ++this.scrollOffset2;
                        this.refreshSlots(false);
                    } else {
                        this.selectButton("stse", this.scrollX - this.scrollOffset2);
                    }
                }
                // Reselects even when scrollX did not change, so the highlight stays right at the
                // last entry.
                this.selectButton("stse", this.scrollX - this.scrollOffset2);
                text = "";
                short effectId = KartGame.getInstance().stoneData[this.sizes[this.scrollX]][15];
                if (effectId >= 82 && effectId < 86) {
                    text = text + BookScreen.getText(effectId, BookScreen.getText(69 + KartGame.getInstance().stoneData[this.sizes[this.scrollX]][14]));
                } else if (effectId == 88) {
                    text = text + BookScreen.getText(effectId);
                } else {
                    text = text + BookScreen.formatNumber(effectId, KartGame.getInstance().stoneData[this.sizes[this.scrollX]][14]);
                }
                this.getPage("astro").getChild("ta0").color = ScreenObject.normal;
                this.getPage("astro").getChild("ta0").setText(text);
            } else if (this.isKeyPressed(786432)) {
                this.setPageVisible("stse", false);
                this.setPriceText(45);
                this.updateAstroInfo();
            } else if (this.isKeyPressed(196640)) {
                // A slot value of 0 or more already holds a stone and needs confirmation before it
                // is overwritten; a negative value is filled straight away.
                if (KartGame.getInstance().recordSlots.slotData[this.tutorialStep][6] >= 0) {
                    this.menuMode = 2;
                    this.showMessage("\u66ff\u6362\u5b9d\u77f3\u5c06\u4f7f\u539f\u5b9d\u77f3\u6d88\u5931\u662f\u5426\u66ff\u6362", (byte)1);
                } else {
                    KartGame.getInstance().recordSlots.setSlot(this.tutorialStep, this.sizes[this.scrollX]);
                    this.animating2 = true;
                    this.scrollX = 0;
                    KartGame.getInstance().recordSlots.save();
                    this.setPageVisible("stse", false);
                    this.setPriceText(45);
                    this.updateAstroInfo();
                }
            }
        } else if (this.isKeyStep(62430)) {
            // Four-way steps move 4 pixels and diagonals 3 per axis, keeping the cursor within 20
            // pixels of the sides, 60 from the top and 90 from the bottom.
            if (this.isKeyStep(16400)) {
                if (this.cursorX > 20) {
                    this.cursorX = (short)(this.cursorX - 4);
                }
            } else if (this.isKeyStep(32832)) {
                if (this.cursorX < this.getViewportWidth() - 20) {
                    this.cursorX = (short)(this.cursorX + 4);
                }
            } else if (this.isKeyStep(4100)) {
                if (this.cursorY > 60) {
                    this.cursorY = (short)(this.cursorY - 4);
                }
            } else if (this.isKeyStep(8448)) {
                if (this.cursorY < this.getViewportHeight() - 90) {
                    this.cursorY = (short)(this.cursorY + 4);
                }
            } else if (this.isKeyStep(2)) {
                if (this.cursorX > 20) {
                    this.cursorX = (short)(this.cursorX - 3);
                }
                if (this.cursorY > 60) {
                    this.cursorY = (short)(this.cursorY - 3);
                }
            } else if (this.isKeyStep(8)) {
                if (this.cursorX < this.getViewportWidth() - 20) {
                    this.cursorX = (short)(this.cursorX + 3);
                }
                if (this.cursorY > 60) {
                    this.cursorY = (short)(this.cursorY - 3);
                }
            } else if (this.isKeyStep(128)) {
                if (this.cursorX > 20) {
                    this.cursorX = (short)(this.cursorX - 3);
                }
                if (this.cursorY < this.getViewportHeight() - 90) {
                    this.cursorY = (short)(this.cursorY + 3);
                }
            } else if (this.isKeyStep(512)) {
                if (this.cursorX < this.getViewportWidth() - 20) {
                    this.cursorX = (short)(this.cursorX + 3);
                }
                if (this.cursorY < this.getViewportHeight() - 90) {
                    this.cursorY = (short)(this.cursorY + 3);
                }
            }
        } else if (this.isAnyStepJustPressed(62430)) {
            // snap the cursor onto the nearest slot once movement stops
            this.findNearestSlot();
            // Positions come from slot columns 4 and 5, so the cursor sits exactly on the chosen
            // slot.
            this.cursorX = KartGame.getInstance().recordSlots.slotData[this.tutorialStep][4];
            this.cursorY = KartGame.getInstance().recordSlots.slotData[this.tutorialStep][5];
            // A slot value of -1 means locked, which selects price text 46 instead of 45.
            if (KartGame.getInstance().recordSlots.slotData[this.tutorialStep][6] == -1) {
                this.setPriceText(46);
            } else {
                this.setPriceText(45);
            }
            this.updateAstroInfo();
        } else if (this.isKeyPressed(196640)) {
            if (KartGame.getInstance().recordSlots.slotData[this.tutorialStep][6] == -1) {
                // Column 1 names a prerequisite slot; if that slot is still locked this one cannot
                // be unlocked, whatever the gold.
                if (KartGame.getInstance().recordSlots.slotData[this.tutorialStep][1] != -1 && KartGame.getInstance().recordSlots.slotData[KartGame.getInstance().recordSlots.slotData[this.tutorialStep][1]][6] == -1) {
                    this.menuMode = 1;
                    this.showMessage(BookScreen.getText(201), (byte)0);
                } else if (KartGame.getInstance().recordSlots.gold >= KartGame.getInstance().recordSlots.slotData[this.tutorialStep][3]) {
                    this.menuMode = 1;
                    this.showMessage(BookScreen.getText(238), (byte)1);
                } else {
                    this.menuMode = 1;
                    this.showMessage(BookScreen.getText(202), (byte)0);
                    this.lowGoldFlag = true;
                }
            } else {
                // For an unlocked slot, the stone list opens at the top with its selection reset.
                this.scrollOffset2 = 0;
                this.score = 0;
                this.refreshSlots(true);
            }
        } else if (this.isKeyPressed(786432)) {
            // Image references are dropped before leaving so they can be collected.
            if (this.background2 != null) {
                this.background2 = null;
            }
            if (this.astroImages != null) {
                this.astroImages = null;
            }
            // Stage 5 returns to state 112; every other stage returns to state 80.
            if (GameScreen.stage == 5) {
                this.setState((byte)112);
            } else {
                this.setState((byte)80);
            }
        }
        this.showTutorialStep();
        // Drawn every frame whatever branch ran, so the slots and cursor stay visible behind
        // dialogs and the tutorial.
        KartGame.getInstance().recordSlots.draw(graphics);
        graphics.drawImage(PageManager.getCurrent().getImage(6), this.cursorX, this.cursorY, 0x14);
        if (this.animating2) {
            // One 160 by 120 quarter image is drawn four times with different transforms to fill a
            // 320 by 240 flash while animating2 is set.
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 0, 0, 0);
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 2, 160, 0);
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 3, 160, 120);
            BookScreen.drawRegion(graphics, this.astroImages[0], 0, 0, 160, 120, 1, 0, 120);
            // phase is shared with the tutorial; the flash ends after more than 500 ms and clears
            // it to 0.
            this.phase += elapsed;
            if (this.phase > 500) {
                this.phase = 0;
                this.animating2 = false;
            }
            // The second tutorial is shown once, the first time a slot of type 5 is used, and the
            // flag is saved so it does not repeat.
            if (KartGame.getInstance().recordSlots.slotData[this.tutorialStep][2] == 5 && KartGame.getInstance().recordSlots.tutorialFlags[1] == 0) {
                KartGame.getInstance().recordSlots.tutorialFlags[1] = 1;
                Page page = this.getPage("tuto");
                page.getChild("st0").child(0).getChild("st0").setAnchor(7);
                page.getChild("st0").child(0).getChild("st1").setAnchor(7);
                page.getChild("st0").child(0).getChild("st4").setAnchor(7);
                page.getChild("st0").child(0).getChild("st6").setImage(4, "1516", 17, 14);
                page.getChild("ta3").fillColor = 6375110;
                page.getChild("ta3").setText(BookScreen.getText(235));
                page.getChild("ta3").visible = true;
                page.getChild("st4").visible = false;
                page.getChild("st4").fillColor = 6375110;
                page.getChild("st4").setText("\u6309\"5\"\u952e\u7ee7\u7eed");
                for (int i = 0; i < 3; ++i) {
                    page.getChild("st" + (i + 1)).visible = false;
                    page.getChild("ta" + i).visible = false;
                }
                this.setPageVisible("tuto", true);
                // -1 makes the blink timer restart on the next frame; phase 1 makes the first
                // confirm close the tutorial.
                this.tutorialTimer = -1;
                this.phase = 1;
                KartGame.getInstance().recordSlots.save();
            }
        }
    }

    /**
     * Fills the four visible rows of the stone list from sizes starting at scrollOffset2. When
     * reload is set the list is rebuilt for the current slot type, and an empty result shows
     * message 203 and leaves the page closed.
     */
    private void refreshSlots(boolean reload) {
        if (reload) {
            this.sizes = KartGame.getInstance().recordSlots.getSizes(KartGame.getInstance().recordSlots.slotData[this.tutorialStep][2]);
            if (this.sizes == null) {
                this.showMessage(BookScreen.getText(203), (byte)0);
                return;
            }
            this.setPriceText(2);
            this.setPageVisible("stse", true);
        }
        Page page = this.getPage("stse");
        for (int i = 0; i < 4; ++i) {
            int slot = i * 2 + 2;
            // Rows past the list length are blanked; the test uses i, not scrollOffset2 plus i, so
            // it only matters when the list holds fewer than four stones.
            if (i >= this.sizes.length) {
                page.getChild("st" + slot).setFrame(0, -1);
                page.getChild("st" + (slot + 1)).setText(null);
                continue;
            }
            page.getChild("st" + slot).setFrame(0, KartGame.getInstance().stoneData[this.sizes[this.scrollOffset2 + i]][3]);
            page.getChild("st" + (slot + 1)).fillColor = 65433;
            page.getChild("st" + (slot + 1)).borderColor = 13311;
            page.getChild("st" + (slot + 1)).setText(BookScreen.getText(KartGame.getInstance().stoneData[this.sizes[this.scrollOffset2 + i]][2]) + BookScreen.getText(KartGame.getInstance().stoneData[this.sizes[this.scrollOffset2 + i]][1]));
        }
        String text = "";
        // The description shown is for the entry at index score, which callers reset to 0 when
        // opening the list.
        short effectId = KartGame.getInstance().stoneData[this.sizes[this.score]][15];
        if (effectId >= 82 && effectId < 86) {
            text = text + BookScreen.getText(effectId, BookScreen.getText(69 + KartGame.getInstance().stoneData[this.sizes[this.score]][14]));
        } else if (effectId == 88) {
            text = text + BookScreen.getText(effectId);
        } else {
            text = text + BookScreen.formatNumber(effectId, KartGame.getInstance().stoneData[this.sizes[this.score]][14]);
        }
        this.getPage("astro").getChild("ta0").color = ScreenObject.normal;
        this.getPage("astro").getChild("ta0").setText(text);
        this.selectButton("stse", this.score - this.scrollOffset2);
    }

    // Selects the slot whose position is closest to the cursor.
    private void findNearestSlot() {
        // Starts from a large bound so the first slot always wins; on equal distance the earlier
        // slot is kept because the test is strictly less.
        float nearest = 65535.0f;
        for (byte index = 0; index < KartGame.getInstance().recordSlots.slotData.length; ++index) {
            float distance = (float)Math.sqrt((this.cursorX - KartGame.getInstance().recordSlots.slotData[index][4]) * (this.cursorX - KartGame.getInstance().recordSlots.slotData[index][4]) + (this.cursorY - KartGame.getInstance().recordSlots.slotData[index][5]) * (this.cursorY - KartGame.getInstance().recordSlots.slotData[index][5]));
            if (!(distance < nearest)) continue;
            nearest = distance;
            this.tutorialStep = index;
        }
    }

    /**
     * Opens the sell grid with the selection on the first entry. A first entry with stone id -1
     * means the grid is empty, so the cursor and info panels are hidden.
     */
    private void showGridPanel() {
        int x;
        this.scrollOffset2 = 0;
        this.tutorialStep = 0;
        this.setSmsCode("470239");
        this.setPriceText(209);
        Page page = this.getPage("grid");
        if (page != null) {
            page.getChild("st0").child(0).getChild("st0").setAnchor(7);
            page.getChild("st0").child(0).getChild("st1").setAnchor(7);
            page.getChild("st0").child(0).getChild("st4").setAnchor(7);
            ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).setMax(10);
            page.getChild("st5").setImage(106, "1617", 13, 13);
            page.getChild("st6").setImage(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
            if (KartGame.getInstance().recordSlots.slotRefs[0][0] == -1) {
                page.getChild("st2").visible = false;
                page.getChild("st3").visible = false;
                page.getChild("st4").visible = false;
                page.getChild("ta0").visible = false;
            } else {
                // Grid cells are 44 by 36 pixels in rows of five; for example step 7 is column 2,
                // row 1, at x 153 and y 120.
                x = (this.tutorialStep - this.scrollOffset2) % 5 * 44 + 65;
                int y = (this.tutorialStep - this.scrollOffset2) / 5 * 36 + 84;
                page.getChild("st3").setLayout(2);
                page.getChild("st3").setX(x);
                page.getChild("st3").setY(y);
                x = (this.tutorialStep - this.scrollOffset2) % 5 * 38 + 5;
                page.getChild("st2").setX(x);
                page.getChild("st2").setY(y + 20);
                page.getChild("st4").setX(x);
                page.getChild("st4").setY(y + 20);
                page.getChild("st2").visible = true;
                page.getChild("st3").visible = true;
                page.getChild("st4").visible = true;
                page.getChild("ta0").visible = false;
                this.showSlotStat(KartGame.getInstance().recordSlots.slotRefs[0][0], true, (byte)7);
            }
            this.refreshGridCells();
        }
        this.setPageVisible("grid", true);
    }

    /**
     * Shows up to 20 cells starting at scrollOffset2; cells past the end of the owned list are
     * cleared.
     */
    private void refreshGridCells() {
        Page page = this.getPage("grid");
        short[][] stoneData = KartGame.getInstance().stoneData;
        byte[][] slotRefs = KartGame.getInstance().recordSlots.slotRefs;
        int visibleCount = KartGame.getInstance().recordSlots.count - this.scrollOffset2 < 20 ? KartGame.getInstance().recordSlots.count - this.scrollOffset2 : 20;
        for (int i = 0; i < 20; ++i) {
            if (i < visibleCount) {
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).setPrice(stoneData[slotRefs[this.scrollOffset2 + i][0]][3]);
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).backColor = 6697728;
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).textColor = 0xFFFFFF;
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).icon = null;
                ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).setAmount(slotRefs[this.scrollOffset2 + i][1]);
                continue;
            }
            ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).icon = null;
            ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).caption = null;
            ((ItemLabel)page.getChild("st0").child(0).getChild("sl" + i)).setAmount(0);
        }
    }

    /**
     * Key handling for the sell grid; the selection moves by 1 left and right and by 5 up and
     * down, and the window scrolls a whole row of 5 when the selection leaves its 20 visible
     * cells.
     */
    private void handleGridKeys() {
        Page page = this.getPage("grid");
        if (this.getPage("mb").visible) {
            if (this.isKeyPressed(196640) && this.isConfirmed()) {
                // The amount sold is the step size chosen in the dialog; gold rises by the stone's
                // column 7 value times that amount, for example 3 stones at 40 give 120.
                byte amount = super.stepSize;
                this.hideDialog();
                short[][] stoneData = KartGame.getInstance().stoneData;
                byte[][] slotRefs = KartGame.getInstance().recordSlots.slotRefs;
                byte stoneId = slotRefs[this.tutorialStep][0];
                KartGame.getInstance().recordSlots.adjustCount(stoneId, -amount);
                KartGame.getInstance().recordSlots.gold += stoneData[stoneId][7] * amount;
                KartGame.getInstance().recordSlots.save();
                // Rebuilds the whole panel, which also resets the selection to the first entry,
                // since selling can remove entries.
                this.showGridPanel();
            }
        } else if (this.isKeyPressed(32832)) {
            if (this.tutorialStep < KartGame.getInstance().recordSlots.count - 1) {
                ++this.tutorialStep;
            }
            if (this.tutorialStep - this.scrollOffset2 >= 20) {
                this.scrollOffset2 += 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).setValue(this.tutorialStep / 5);
                this.positionCursor(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(16400)) {
            if (this.tutorialStep > 0) {
                --this.tutorialStep;
            }
            if (this.tutorialStep < this.scrollOffset2) {
                this.scrollOffset2 -= 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).setValue(this.tutorialStep / 5);
                this.positionCursor(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(4100)) {
            if (this.tutorialStep >= 5) {
                this.tutorialStep -= 5;
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).stepBack();
            }
            if (this.tutorialStep < this.scrollOffset2) {
                this.scrollOffset2 -= 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                this.positionCursor(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(8448)) {
            // A down step happens only when a full row remains below; the clamp keeps the index
            // within count.
            if (this.tutorialStep < KartGame.getInstance().recordSlots.count - 5) {
                this.tutorialStep += 5;
                if (this.tutorialStep >= KartGame.getInstance().recordSlots.count) {
                    this.tutorialStep = (byte)(KartGame.getInstance().recordSlots.count - 1);
                }
                ((ScrollBar)page.getChild("st0").child(0).getChild("sb0")).stepForward();
            }
            if (this.tutorialStep - this.scrollOffset2 >= 20) {
                this.scrollOffset2 += 5;
                this.refreshGridCells();
            }
            if (KartGame.getInstance().recordSlots.count > 0) {
                this.positionCursor(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0]);
                this.showSlotStat(KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][0], true, (byte)7);
            }
        } else if (this.isKeyPressed(786432)) {
            this.setState((byte)80);
        } else if (this.isKeyPressed(131072)) {
            // Opens purchase for the selected entry, using its amount field.
            this.showPurchase(1, KartGame.getInstance().recordSlots.slotRefs[this.tutorialStep][1], (byte)2);
        }
        this.drawClouds();
    }

    private void showSlotDetail(byte index, boolean init) {
        short[][] dressData = KartGame.getInstance().dressData;
        Page page = this.getPage("grid").getChild("st4").child(0);
        if (init) {
            page.getChild("st0").fillColor = 65433;
            page.getChild("st0").borderColor = 13311;
            page.getChild("st1").setImage(106, "0304", 13, 13);
            page.getChild("st3").setImage(106, "1617", 13, 13);
        }
        page.getChild("st0").setText(BookScreen.getText(dressData[index][1]));
        String text = "" + dressData[index][7];
        page.getChild("st4").setImage(112, text, 7, 10);
        text = "";
        // Each level in column 6 appends the "12" digit pair, so the image shows one glyph pair
        // per level.
        for (int i = 0; i < dressData[index][6]; ++i) {
            text = text + "12";
        }
        page.getChild("st5").setImage(106, text, 13, 13);
    }

    private void showSlotStat(byte index, boolean init, byte statColumn) {
        short[][] stoneData = KartGame.getInstance().stoneData;
        Page page = this.getPage("grid").getChild("st4").child(0);
        if (init) {
            page.getChild("st0").fillColor = 65433;
            page.getChild("st0").borderColor = 13311;
            page.getChild("st1").setImage(106, "0304", 13, 13);
            page.getChild("st3").setImage(106, "1617", 13, 13);
        }
        page.getChild("st0").setText(BookScreen.getText(stoneData[index][2]) + BookScreen.getText(stoneData[index][1]));
        // Column 8 is not read from data; it always shows 200.
        String text = statColumn == 8 ? "200" : "" + stoneData[index][statColumn];
        page.getChild("st4").setImage(112, text, 7, 10);
        text = "";
        for (int i = 0; i < stoneData[index][5]; ++i) {
            text = text + "12";
        }
        page.getChild("st5").setImage(106, text, 13, 13);
    }

    /**
     * Places the highlight and info panels on the selected cell; an item id of -1 hides them all.
     */
    private void positionCursor(int itemId) {
        Page page = this.getPage("grid");
        if (itemId == -1) {
            page.getChild("st2").visible = false;
            page.getChild("st3").visible = false;
            page.getChild("st4").visible = false;
            return;
        }
        int x = 0;
        int y = 0;
        // lower rows show the info panel above the cursor instead of below it
        if (this.tutorialStep - this.scrollOffset2 >= 10) {
            x = (this.tutorialStep - this.scrollOffset2) % 5 * 44 + 49;
            y = (this.tutorialStep - this.scrollOffset2) / 5 * 36 + 38;
            page.getChild("st3").setLayout(1);
            page.getChild("st3").setX(x);
            page.getChild("st3").setY(y);
            x = (this.tutorialStep - this.scrollOffset2) % 5 * 38 + 5;
            page.getChild("st2").setX(x);
            page.getChild("st2").setY(y - 67);
            page.getChild("st4").setX(x);
            page.getChild("st4").setY(y - 67);
        } else {
            x = (this.tutorialStep - this.scrollOffset2) % 5 * 44 + 65;
            y = (this.tutorialStep - this.scrollOffset2) / 5 * 36 + 84;
            page.getChild("st3").setLayout(2);
            page.getChild("st3").setX(x);
            page.getChild("st3").setY(y);
            x = (this.tutorialStep - this.scrollOffset2) % 5 * 38 + 5;
            page.getChild("st2").setX(x);
            page.getChild("st2").setY(y + 20);
            page.getChild("st4").setX(x);
            page.getChild("st4").setY(y + 20);
        }
        page.getChild("st2").visible = true;
        page.getChild("st3").visible = true;
        page.getChild("st4").visible = true;
    }
}
