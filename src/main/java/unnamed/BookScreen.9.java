package unnamed;

import javax.microedition.lcdui.Image;

public final class BookScreen extends GameScreen {

   private boolean lowGoldFlag;
   private static final int[][] pairTable = new int[][]{{1, 2}, {1, 3}, {2, 4}, {2, 5}};
   private byte phase;
   private static final short[] keyCodes = new short[]{59, 60, 61, 62, 63, 46};
   private Image[] carImages;
   private int[][] particles;
   private int animTick;
   private int cameraY;
   private byte scrollOffset2;
   private byte mode1;
   private short tutorialTimer;
   private byte mode2;
   private short[] carIndexes;
   private static final String[] effect_names = new String[]{"1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689", "0689", "23689", "1789", "789", "0789", "23789"};
   private boolean allAffordable;
   private short blinkFrame;
   private Image[] extraImages;

   private void initGrid() {
      this.buildSynthList();
      this.scrollOffset2 = 0;
      this.tutorialStep = 0;
      this.setSmsCode("473858");
      this.setPriceText(197);
      Page grid;
      if((grid = this.getPage("grid")) != null) {
         grid.child("st0").childAt(0).child("st0").setAlign(7);
         grid.child("st0").childAt(0).child("st1").setAlign(7);
         grid.child("st0").childAt(0).child("st4").setAlign(7);
         ((ScrollBar)grid.child("st0").childAt(0).child("sb0")).setValue(9);
         grid.child("st5").setLabel(106, "1617", 13, 13);
         grid.child("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
         // the grid has 5 cells per row
         int cursorX = (this.tutorialStep - this.scrollOffset2) % 5 * 44 + 65;
         // Cells are 44 px wide and 36 px tall from (65, 84). Step 7 with no scroll is column 2,
         // row 1, so x=153 and y=120.
         int cursorY = (this.tutorialStep - this.scrollOffset2) / 5 * 36 + 84;
         grid.child("st3").setMode(2);
         grid.child("st3").setX(cursorX);
         grid.child("st3").setY(cursorY);
         // The tip panel uses a narrower 38 px column step from x=5, so it stays on screen for the
         // right-hand columns.
         int tipX = (this.tutorialStep - this.scrollOffset2) % 5 * 38 + 5;
         grid.child("st2").setX(tipX);
         grid.child("st2").setY(cursorY + 20);
         grid.child("st4").setX(tipX);
         grid.child("st4").setY(cursorY + 20);
         grid.child("st2").visible = true;
         grid.child("st3").visible = true;
         grid.child("st4").visible = true;
         this.refreshGrid();
         this.showSynthDetail((byte)this.carIndexes[this.tutorialStep], true, (byte)8);
         grid.child("ta0").borderColor = 4533454;
         grid.child("ta0").textColor = 16777215;
         grid.child("ta0").visible = false;
      }

      this.setPageVisible("grid", true);
      // The tutorial page is shown only the first time. The flag is saved at once so it stays
      // dismissed after a restart.
      if(KartGame.getInstance().recordSlots.tutorialFlags[2] == 0) {
         Page tuto;
         (tuto = this.getPage("tuto")).child("st0").childAt(0).child("st0").setAlign(7);
         tuto.child("st0").childAt(0).child("st1").setAlign(7);
         tuto.child("st0").childAt(0).child("st4").setAlign(7);
         tuto.child("st0").childAt(0).child("st6").setLabel(4, "1516", 17, 14);
         tuto.child("ta3").textColor = 6375110;
         tuto.child("ta3").child(this.getText(236));
         tuto.child("ta3").visible = true;
         tuto.child("st4").visible = false;
         tuto.child("st4").textColor = 6375110;
         tuto.child("st4").child("按\"5\"键继续");

         for(int i = 0; i < 3; ++i) {
            tuto.child("st" + (i + 1)).visible = false;
            tuto.child("ta" + i).visible = false;
         }

         this.setPageVisible("tuto", true);
         KartGame.getInstance().recordSlots.tutorialFlags[2] = 1;
         KartGame.getInstance().recordSlots.save();
         // A timer of -1 with progress 0 starts the tutorial sequence from its first step.
         this.tutorialTimer = -1;
         this.progress = 0;
      }

   }

   private void refreshGrid() {
      Page page = this.getPage("grid");
      short[][] carSpecs = KartGame.getInstance().stoneData;

      for(int i = 0; i < 20; ++i) {
         // The list has 42 entries (0 to 41). Slots past the end are blanked, so carIndexes must
         // hold at least 42 values.
         if(this.scrollOffset2 + i > 41) {
            ((ItemLabel)page.child("st0").childAt(0).child("sl" + i)).icon = null;
         } else {
            ItemLabel slot = (ItemLabel)page.child("st0").childAt(0).child("sl" + i);
            // A car whose cost field (index 8) exceeds what the player has available shows icon
            // 166 instead of its own icon.
            if(carSpecs[this.carIndexes[this.scrollOffset2 + i]][8] <= KartGame.getInstance().recordSlots.available(false)) {
               slot.setIconIndex(carSpecs[this.carIndexes[this.scrollOffset2 + i]][3]);
            } else {
               slot.setIconIndex(166);
            }

            ((ItemLabel)page.child("st0").childAt(0).child("sl" + i)).note = null;
            ((ItemLabel)page.child("st0").childAt(0).child("sl" + i)).setState(0);
         }
      }

   }

   private void showCarDetails(int index) {
      Page syn = this.getPage("syn");
      // Start as affordable. Any ingredient whose owned count is below the needed amount clears
      // this flag.
      this.allAffordable = true;
      short[] carRenderData = KartGame.getInstance().stoneData[index];
      syn.child("st1").setIcon(0, carRenderData[3]);
      syn.child("st2").textColor = 12386510;
      syn.child("st2").child(this.getText((int)carRenderData[2]) + this.getText((int)carRenderData[1]));
      syn.child("ta0").textColor = 3520255;
      syn.child("ta0").font = Settings.font;
      // Index ranges 0-15, 16-47 and 48 and up choose how the effect text is built. The middle
      // range passes a second looked-up text instead of a raw number.
      if(index < 16) {
         syn.child("ta0").child("效果：" + this.getText((int)carRenderData[15], (int)carRenderData[14]));
      } else if(index < 48) {
         syn.child("ta0").child("效果：" + this.getText(carRenderData[15], this.getText(69 + carRenderData[14])));
      } else {
         syn.child("ta0").child("效果：" + this.getText((int)carRenderData[15], (int)carRenderData[14]));
      }

      // up to 4 ingredients, stored as (item, amount) pairs from index 16
      for(int i = 0; i < 4; ++i) {
         // An amount of zero or less means the ingredient slot is unused, so both its icon and its
         // count are hidden.
         if(carRenderData[17 + (i << 1)] <= 0) {
            syn.child("st" + (4 + i)).visible = false;
            syn.child("st" + (8 + i)).visible = false;
         } else {
            syn.child("st" + (4 + i)).visible = true;
            syn.child("st" + (8 + i)).visible = true;
            syn.child("st" + (4 + i)).setLabel(133, effect_names[carRenderData[16 + (i << 1)]], 13, 13);
            if(KartGame.getInstance().recordSlots.countOf(carRenderData[16 + (i << 1)]) < carRenderData[17 + (i << 1)]) {
               // A short ingredient shows owned and needed counts in style 0 with the "20" glyph
               // between them. It also clears allAffordable.
               String digits = this.formatNumber(0, KartGame.getInstance().recordSlots.countOf(carRenderData[16 + (i << 1)])) + "20" + this.formatNumber(0, carRenderData[17 + (i << 1)]);
               syn.child("st" + (8 + i)).setLabel(134, digits, 7, 11);
               this.allAffordable = false;
            } else {
               // An ingredient that is covered shows the needed amount on both sides in style 1,
               // joined by "21".
               String digits = this.formatNumber(1, carRenderData[17 + (i << 1)]) + "21" + this.formatNumber(1, carRenderData[17 + (i << 1)]);
               syn.child("st" + (8 + i)).setLabel(134, digits, 7, 11);
            }
         }
      }

      this.setPageVisible("syn", true);
      Page grid;
      (grid = this.getPage("grid")).child("st2").visible = false;
      grid.child("st3").visible = false;
      grid.child("st4").visible = false;
   }

   // Builds a digit-image key: every decimal digit of j is preceded by the style index i.
   private String formatNumber(int i, int j) {
      String result = "";
      
      if (j < 10) {
          result = result + i + "" + j;
      } else {
          result = result + formatNumber(i, j / 10) + i + "" + (j % 10);
      }
      
      return result;
  }

   private void initParticles() {
      this.carImages = ImageLoader.loadImages("pt", 15);
      this.particles = new int[20][4];

      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i][0] = randomInt(3) * 5;
         this.particles[i][1] = randomInt(5) + 1;
         this.particles[i][2] = randomInt(240);
         this.particles[i][3] = randomInt(320) - 160;
      }

   }

   private void showTrophies() {
      Page trophy = this.getPage("trophy");
      short[] trophies = KartGame.getInstance().recordSlots.trophies;

      for(int i = 0; i < trophies.length; ++i) {
         trophy.child("st" + (2 + i)).textColor = 65433;
         trophy.child("st" + (2 + i)).borderColor = 13311;
         trophy.child("st" + (8 + i)).textColor = 65433;
         trophy.child("st" + (8 + i)).borderColor = 13311;
         // Trophy 5 is shown as a count out of the number of entries in carSpecs[0]; the others
         // show only the count.
         if(i == 5) {
            trophy.child("st" + (8 + i)).child(trophies[i] + "/" + KartGame.getInstance().recordSlots.carSpecs[0].length);
         } else {
            trophy.child("st" + (8 + i)).child("" + trophies[i]);
         }
      }

      this.setSoftKeysVisible(false);
      this.setSmsCode("470001");
      this.setPageVisible("trophy", true);
   }

   private void handleSelectKey(int keys) {
      // The back key changes state, but the tutorial step is still drawn this frame.
      if(this.isKeyPressed(786432)) {
         this.setState((byte)80);
      }

      this.showTutorialStep();
   }

   private void showKartGrid() {
      this.scrollOffset2 = 0;
      this.tutorialStep = 0;
      this.setSmsCode("40410405");
      this.setPriceText(210);
      Page grid;
      if((grid = this.getPage("grid")) != null) {
         grid.child("st0").childAt(0).child("st0").setAlign(7);
         grid.child("st0").childAt(0).child("st1").setAlign(7);
         grid.child("st0").childAt(0).child("st4").setAlign(7);
         ((ScrollBar)grid.child("st0").childAt(0).child("sb0")).setValue(1);
         grid.child("st5").setLabel(106, "1617", 13, 13);
         grid.child("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
         int cursorX = (this.tutorialStep - this.scrollOffset2) % 5 * 44 + 65;
         int cursorY = (this.tutorialStep - this.scrollOffset2) / 5 * 36 + 84;
         grid.child("st3").setMode(2);
         grid.child("st3").setX(cursorX);
         grid.child("st3").setY(cursorY);
         int tipX = (this.tutorialStep - this.scrollOffset2) % 5 * 38 + 5;
         grid.child("st2").setX(tipX);
         grid.child("st2").setY(cursorY + 20);
         grid.child("st4").setX(tipX);
         grid.child("st4").setY(cursorY + 20);
         grid.child("st2").visible = true;
         grid.child("st3").visible = true;
         grid.child("st4").visible = true;
         this.extraImages = ImageLoader.loadImages("kart", 12);
         this.blinkFrame = 0;

         for(int index = 0; index < 20; ++index) {
            ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).textColor = 16777215;
            ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).borderColor = 255;
            switch(index) {
            case 0:
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setIconIndex(168);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setState(10);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).note = null;
               break;
            case 1:
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setIconIndex(176);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setState(0);
               ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).note = null;
               break;
            default:
               // Slots 2-13 map to purchased[index-2] and extraImages[index-2], which covers the
               // 12 loaded kart images. They stay empty until level is above 0.
               if(KartGame.getInstance().recordSlots.level <= 0 || index >= 14) {
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).icon = null;
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setState(0);
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).note = null;
               } else {
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).icon = this.extraImages[index - 2];
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).setState(0);
                  ((ItemLabel)grid.child("st0").childAt(0).child("sl" + index)).note = KartGame.getInstance().recordSlots.purchased[index - 2] == 1?"已售":null;
               }
            }
         }

         this.showItemDetail(0, true, 2);
         grid.child("ta0").visible = false;
      }

      this.setPageVisible("grid", true);
   }

   private void showItemDetail(int i, boolean flag, int j) {
      Page detailPanel = this.getPage("grid").child("st4").childAt(0);
      // Only a call with flag set restyles the panel; otherwise just the name and price text
      // change.
      if(flag) {
         detailPanel.child("st0").textColor = 65433;
         detailPanel.child("st0").borderColor = 13311;
         detailPanel.child("st1").setLabel(106, "0304", 13, 13);
         // Slots 0 and 1 use a different price label from the purchasable looks.
         if(i < 2) {
            detailPanel.child("st3").setLabel(106, "05", 13, 13);
         } else {
            detailPanel.child("st3").setLabel(106, "1617", 13, 13);
         }
      }

      if(i == 0) {
         detailPanel.child("st0").child(this.getText(270));
      } else if(i == 1) {
         detailPanel.child("st0").child(this.getText(271));
      } else {
         detailPanel.child("st0").child(this.getText(11 + i) + "外观");
      }

      detailPanel.child("st4").setLabel(112, "" + j, 7, 10);
      detailPanel.child("st5").setLabel(106, "1212121212", 13, 13);
   }

   private void handleInput() {
      if(this.getPage("mb").visible) {
         if(this.isKeyPressed(196640)) {
            if(this.isConfirmed()) {
               this.hideMessageBox();
               // The price of 8000 matches the value shown by showItemDetail for slots 2 and up.
               // Gold is deducted and the slot saved before the label updates.
               if(KartGame.getInstance().recordSlots.gold >= 8000) {
                  KartGame.getInstance().recordSlots.gold -= 8000;
                  // The cursor step equals the slot number, so step minus 2 is the purchase index.
                  KartGame.getInstance().recordSlots.purchased[this.tutorialStep - 2] = 1;
                  KartGame.getInstance().recordSlots.save();
                  this.getPage("grid").child("st6").setLabel(112, "" + KartGame.getInstance().recordSlots.gold, 7, 10);
                  ((ItemLabel)this.getPage("grid").child("st0").childAt(0).child("sl" + this.tutorialStep)).note = "已售";
               } else {
                  this.showMessage(this.getText(211), (byte)0);
                  // Remember the shortage so that dismissing the message goes to state 114 (the
                  // slot-1 destination) rather than back to the grid.
                  this.lowGoldFlag = true;
               }
            } else {
               this.hideMessageBox();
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
         // The cursor can move right to slot 13 once level is above 0; otherwise only slots 0 and
         // 1 are reachable.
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
         // Moving down is allowed only from steps below 9, so the cursor never passes slot 13. A
         // limit of -4 blocks moving down entirely at level 0.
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
         // Slots 0 and 1 open other screens. Other slots report that the look is already sold, or
         // ask to confirm the purchase.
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
         // Back returns to a screen chosen by difficulty; any unlisted value falls back to state
         // 112.
         switch(this.difficulty) {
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
      ((ItemLabel)(grid = this.getPage("grid")).child("st0").childAt(0).child("sl0")).setIconIndex(168 + this.blinkFrame % 4);
      ((ItemLabel)grid.child("st0").childAt(0).child("sl1")).setIconIndex(176 + this.blinkFrame % 3);
      ++this.blinkFrame;
      // The frame cycles through 0-11. Twelve is a multiple of both the 4-frame and 3-frame icon
      // loops, so neither animation jumps at the wrap.
      if(this.blinkFrame == 12) {
         this.blinkFrame = 0;
      }

      this.drawClouds();
   }

   private void showCarSelect() {
      KartGame.getInstance().recordSlots.selector.reset();
      this.tutorialStep = KartGame.getInstance().recordSlots.currentIndex();

      // Choose the scroll offset so the current car sits at most two places into the five-button
      // bar. Cars near the end of the list do not scroll further.
      for(this.scrollOffset2 = 0; this.tutorialStep - this.scrollOffset2 > 2 && this.tutorialStep < KartGame.getInstance().recordSlots.carCount() - 3; ++this.scrollOffset2) {
      }

      this.selectButton("carsel", this.tutorialStep - this.scrollOffset2);
      this.setSmsCode("06073637");
      Page carsel = this.getPage("carsel");

      // Buttons past carCount are hidden, so fewer than five cars leave empty buttons out of view.
      for(int i = 0; i < 5; ++i) {
         if(i < KartGame.getInstance().recordSlots.carCount()) {
            carsel.child("bt" + i).visible = true;
         } else {
            carsel.child("bt" + i).visible = false;
         }
      }

      this.setPageVisible("carsel", true);
   }

   private void updateFrame(int elapsed) {
      if(this.mode == 36) {
         this.showTutorialStep();
      } else {
         this.drawClouds();
      }

      // Advance the timer at 30 ticks per second of elapsed time; for example, 500 ms advances it
      // by 15.
      Engine.timer.advance(30.0F * elapsed / 1000.0F);
      this.setupViewport();
      this.camera.update();
      this.renderWorld();
      Engine.timer.setTarget(BookScreen.target);
      BookScreen.target.releaseTarget();
      if(this.isKeyPressed(16400)) {
         Player2 player;
         byte selIndex = (player = KartGame.getInstance().recordSlots).selIndex;
         // step back to the previous owned car, wrapping to the end of the list
         do {
            if(--selIndex < 0) {
               selIndex = (byte)(player.purchased.length - 1);
               // When the selection wraps to the end, scroll so the last five cars fill the bar.
               // With fewer than five cars, clamp the offset to 0.
               this.scrollOffset2 = (byte)(player.carCount() - 5);
               if(this.scrollOffset2 < 0) {
                  this.scrollOffset2 = 0;
               }
            }
         } while(player.purchased[selIndex] == 0);

         // The car is reselected only when the index really changed, so a single owned car makes
         // no change.
         if(player.selIndex != selIndex) {
            player.selIndex = selIndex;
            player.selector.select(player.selIndex, player.selectedKey());
            this.tutorialStep = player.currentIndex();

            // Scroll back until the selected car is at least two places into the visible bar, or
            // the bar reaches the top.
            while(this.tutorialStep - 2 < this.scrollOffset2 && this.scrollOffset2 > 0) {
               --this.scrollOffset2;
            }

            this.selectButton("carsel", this.tutorialStep - this.scrollOffset2);
         }
      } else if(this.isKeyPressed(32832)) {
         Player2 player;
         byte selIndex = (player = KartGame.getInstance().recordSlots).selIndex;
         // step forward to the next owned car, wrapping to the start of the list
         do {
            // Wrapping forward to the first car also resets the scroll to the top of the list.
            if(++selIndex == player.purchased.length) {
               selIndex = 0;
               this.scrollOffset2 = 0;
            }
         } while(player.purchased[selIndex] == 0);

         if(player.selIndex != selIndex) {
            player.selIndex = selIndex;
            player.selector.select(player.selIndex, player.selectedKey());
            this.tutorialStep = player.currentIndex();

            // Scroll forward while the selection sits more than two places into the bar. Stop near
            // the end so the last cars stay visible.
            while(this.tutorialStep - this.scrollOffset2 > 2 && this.tutorialStep < player.carCount() - 2) {
               ++this.scrollOffset2;
            }

            this.selectButton("carsel", this.tutorialStep - this.scrollOffset2);
         }
      } else if(this.isKeyPressed(786432)) {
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

      // The confirm key is checked after the direction keys. A selection change and confirmation
      // can both take effect in the same frame.
      if(this.isKeyPressed(196640)) {
         this.setPageVisible("carsel", false);
         KartGame.getInstance().setState((byte)13);
      }

   }
}
