package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

public final class BookScreen extends GameScreen {
	
	private static final short[] keyCodes = new short[]{59, 60, 61, 62, 63, 46};
	
	private Image[] icons;
	
	private String[] chatLines;
	
	public short pageIndex;
	private short[][] chatScript;
	
	private byte flags;
	
	private boolean confirmPending;
	
	private short tutorialTimer;
	
	private byte phase;
	private byte mode2;
	
	private short[][] gridData;
	public boolean animating;
	private int animTick;
	private int scrollOffset;
	
	private void drawPage(short slot) {
    	if (icons == null) {
    		icons = PageManager.loadImages("icons", 38);
    	}
    	
    	Page page = getPage("book");
    	
		int idx;
		
		// Each page shows two slots, idx and idx+1. Slots below items.length come from items and
		// unlocked[0]. The rest come from extraItems and unlocked[1] after subtracting
		// items.length.
		if ((idx = slot << 1) < GameData.getInstance().items.length) {
			page.child("st1").setOffset(0, 0);
			
			if (GameData.getInstance().profile.unlocked[0][idx] == 0x01) {
				setTutorialVisible(true);
				
				page.child("st7").setImage(icons[GameData.getInstance().items[idx][0]]);
				
				if (GameData.getInstance().profile.equippedSkin == idx || GameData.getInstance().profile.equippedAccessory == idx) {
					page.child("st17").color = 0xff5101;
					page.child("st17").shadowColor = 0x9a1200;
					page.child("st17").setText(getString(256));
					
					setPriceText(268);
				} else {
					page.child("st17").setText("");
					
					setPriceText(199);
				}
				
				Page entry;
				(entry = page.child("st9").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getString(GameData.getInstance().items[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().items[idx][7]+"", 7, 10);
				String s = "";
				// Each point of items[idx][6] adds one two-digit glyph code, so a value of 3 draws
				// "121212". Zero or a negative value gives an empty string.
				for (int k = 0; k < GameData.getInstance().items[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				setTutorialVisible(false);
				
				page.child("st7").setFrame(0, -1);
				page.child("st17").setText("");
				
				Page entry;
				(entry = page.child("st9").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().items[idx][7]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().items[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			}
			
			// The pre-increment moves idx to the right-hand slot. This assumes items has an even
			// length, or that unlocked[0] reaches past it; otherwise the right slot of the last
			// item page has no item row.
			if (GameData.getInstance().profile.unlocked[0][++idx] == 0x01) {
				page.child("st8").setImage(icons[GameData.getInstance().items[idx][0]]);
				
				if (GameData.getInstance().profile.equippedSkin == idx || GameData.getInstance().profile.equippedAccessory == idx) {
					page.child("st18").color = 0xff5101;
					page.child("st18").shadowColor = 0x9a1200;
					page.child("st18").setText(getString(256));
					
					setPriceText(268);
				} else {
					page.child("st18").setText("");
					
					setPriceText(199);
				}
				
				page.child("st10").visible = true;
				
				Page entry;
				(entry = page.child("st10").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getString(GameData.getInstance().items[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().items[idx][7]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().items[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				page.child("st8").setFrame(0, -1);
				
				page.child("st10").visible = true;
				
				page.child("st18").setText("");
				
				Page entry;
				(entry = page.child("st10").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().items[idx][7]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().items[idx][6]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			}
		} else {
			page.child("st17").setText("");
			page.child("st18").setText("");
			
			setTutorialVisible(false);
			
			page.child("st1").setOffset(34, 0);
			
			// This rebases idx onto extraItems. For example, with 10 items, slot 5 gives idx 10 -
			// 10 = 0.
			idx -= GameData.getInstance().items.length;
			
			if (GameData.getInstance().profile.unlocked[1][idx] == 0x01) {
				page.child("st7").setFrame(0, GameData.getInstance().extraItems[idx][3]);
				
				Page entry;
				(entry = page.child("st9").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getString(GameData.getInstance().extraItems[idx][2]) + getString(GameData.getInstance().extraItems[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().extraItems[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().extraItems[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				page.child("st7").setFrame(0, -1);
				
				Page entry;
				(entry = page.child("st9").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().extraItems[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().extraItems[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			}
			
			// Only the right-hand extra slot is bounds-checked, because extraItems may have an odd
			// length. In that case the last page hides st10 instead of reading past the end.
			if (++idx < GameData.getInstance().profile.unlocked[1].length && GameData.getInstance().profile.unlocked[1][idx] == 0x01) {
				page.child("st8").setFrame(0, GameData.getInstance().extraItems[idx][3]);
				
				page.child("st10").visible = true;
				
				Page entry;
				(entry = page.child("st10").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText(getString(GameData.getInstance().extraItems[idx][2]) + getString(GameData.getInstance().extraItems[idx][1]));
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().extraItems[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().extraItems[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else if (idx < GameData.getInstance().profile.unlocked[1].length) {
				page.child("st8").setFrame(0, -1);
				
				page.child("st10").visible = true;
				
				Page entry;
				(entry = page.child("st10").item(0)).child("st0").color = 0xff99;
				entry.child("st0").shadowColor = 0x33ff;
				entry.child("st0").setText("？？？");
				entry.child("st1").setGlyphs(106, "0304", 13, 13);
				entry.child("st2").setGlyphs(106, "000102", 13, 13);
				entry.child("st3").setGlyphs(106, "1617", 13, 13);
				entry.child("st4").setGlyphs(112, GameData.getInstance().extraItems[idx][6]+"", 7, 10);
				String s = "";
				for (int k = 0; k < GameData.getInstance().extraItems[idx][5]; k++) {
					s += "12";
				}
				entry.child("st5").setGlyphs(106, s, 13, 13);
			} else {
				page.child("st8").setFrame(0, -1);
				
				page.child("st10").visible = false;
			}
		}
    }
	
	private void reopenBook() {
        Page page = getPage("book");
        
		// Mode 0x50 resets the book to its first page and starts a forward page-in. The other
		// modes keep pageIndex and the phase chosen by the caller.
		if (mode == 0x50) {
			pageIndex = 0;
			
			phase = 0x01;
			
			page.child("st11").item(0).child("st1").setGlyphs(106, "080910", 13, 13);
			page.child("st11").item(0).child("st2").setGlyphs(106, "14", 13, 13);
			page.child("st12").item(0).child("st1").setGlyphs(106, "110910", 13, 13);
			page.child("st12").item(0).child("st2").setGlyphs(106, "15", 13, 13);
		}
		
		tutorialStep = 0;
		
		setSmsCode("101112");
		
		// The phase must be set before this call, because it picks the starting overlay: st14 for
		// forward, or st15 parked at -31 for backward.
		if (page != null) {
			if (phase == 0x01) {
				page.child("st14").visible = true;
			} else if (phase == 0x03) {
				page.child("st15").visible = true;
				page.child("st15").setX(-31);
			}
		}
		
		drawPage(pageIndex);
		
		progress = 0;
		
		selectButton("book", -1);
		
		setPageVisible("book", true);
    }
	
	private void updateBook(int dt) {
		Page page = getPage("book");
		
		switch(phase) {
			case 0x01:
				page.child("st14").visible = false;
				page.child("st15").visible = true;
				
				phase = 0x02;
			break;
			
			case 0x02:
				if (progress < 300) {
					// Slides st15 from x=127 to x=-31 over 300 ms. At progress 150 the expression
					// gives 127 - 158*150/300 = 48.
					page.child("st15").setX(127 - (127+31) * progress / 300);
					progress += dt;
				} else {
					// If the page-forward key is still held when the slide ends, the next page
					// starts at once. Otherwise the slide settles and input returns to the
					// selected slot.
					if (isKeyDown(32832)) {
						pageIndex++;
						
						// Page count check: a page holds two slots, so page p starts at slot 2p.
						// It advances only while 2p is below the combined item count minus one.
						// For example, 10 items plus 3 extra items gives 13, so the last page is 6
						// (12 < 12 is false, and 6 is refused).
						if (pageIndex * 2 < GameData.getInstance().items.length + GameData.getInstance().extraItems.length - 1) {
							phase = 0x01;
							
							reopenBook();
						} else {
							pageIndex--;
						}
					} else {
						page.child("st15").setX(127);
						page.child("st15").visible = false;
						
						selectButton("book", tutorialStep);
						
						phase = 0x00;
					}
				}
			break;
			
			case 0x03:
				if (progress < 300) {
					// This is the mirror of the forward slide: st15 moves from -31 toward 127 over
					// the same 300 ms.
					page.child("st15").setX(-31 + (127+31) * progress / 300);
					progress += dt;
				} else {
					if (isKeyDown(16400)) {
						if (pageIndex > 0) {
							pageIndex--;
							
							phase = 0x03;
							
							reopenBook();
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
				page.child("st14").visible = false;
				
				phase = 0x00;
			break;
			
			default:
				// After an equip change, all input waits for the confirm key. Only then are the
				// page redrawn and the selection restored.
				if (confirmPending) {
					if (isKeyPressed(983072)) {
						confirmPending = false;
						
						drawPage(pageIndex);
						
						selectButton("book", tutorialStep);
					}
					
					break;
				}
				
				// The first visit shows the tutorial page once and marks it seen before saving.
				// This keeps it from appearing again on later visits.
				if (GameData.getInstance().profile.tutorialSeen[0] == 0x00) {
					Page tuto = getPage("tuto");
					tuto.child("st0").item(0).child("st0").setStyle(7);
					tuto.child("st0").item(0).child("st1").setStyle(7);
					tuto.child("st0").item(0).child("st4").setStyle(7);
					tuto.child("st0").item(0).child("st6").setGlyphs(4, "1516", 17, 14);
					tuto.child("ta3").color = 0x6146c6;
					tuto.child("ta3").setText(getString(234));
					tuto.child("ta3").visible = true;
					tuto.child("st4").visible = false;
					tuto.child("st4").color = 0x6146c6;
					tuto.child("st4").setText("按\"5\"键继续");
					for (int k = 0; k < 3; k++) {
						tuto.child("st"+(k+1)).visible = false;
						tuto.child("ta"+k).visible = false;
					}
					
					setPageVisible("tuto", true);
					
					GameData.getInstance().profile.tutorialSeen[0] = 0x01;
					GameData.getInstance().profile.save();
					
					tutorialTimer = -1;
					
					progress = 0;
				} else if (getPage("tuto").visible) {
					// The "continue" prompt blinks with a 500 ms period while tutorialTimer runs
					// from 0 to 1000. After that the timer resets to 0, so the blink repeats. The
					// starting value of -1 also falls into the reset branch.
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
					if (isKeyPressed(4100)) {
						if (tutorialStep > 0) {
							tutorialStep--;
							
							selectButton("book", tutorialStep);
							
							int idx;
							
							// The selected slot is pageIndex*2 + tutorialStep, where tutorialStep
							// is 0 or 1. The price and tutorial hints only apply to unlocked
							// entries from items.
							if ((idx = (pageIndex << 1) + tutorialStep) < GameData.getInstance().items.length && GameData.getInstance().profile.unlocked[0][idx] == 0x01) {
								setTutorialVisible(true);
								
								if (GameData.getInstance().profile.equippedSkin == idx || GameData.getInstance().profile.equippedAccessory == idx) {
									setPriceText(268);
								} else {
									setPriceText(199);
								}
							} else {
								setTutorialVisible(false);
							}
						}
					} else if (isKeyPressed(8448)) {
						if (tutorialStep < 1) {
							tutorialStep++;
							
							selectButton("book", tutorialStep);
							
							int idx;
							
							if ((idx = (pageIndex << 1) + tutorialStep) < GameData.getInstance().items.length && GameData.getInstance().profile.unlocked[0][idx] == 0x01) {
								setTutorialVisible(true);
								
								if (GameData.getInstance().profile.equippedSkin == idx || GameData.getInstance().profile.equippedAccessory == idx) {
									setPriceText(268);
								} else {
									setPriceText(199);
								}
							} else {
								setTutorialVisible(false);
							}
						}
					} else if (isKeyPressed(32832)) {
						pageIndex++;
						
						if (pageIndex * 2 < GameData.getInstance().items.length + GameData.getInstance().extraItems.length - 1) {
							phase = 0x01;
							
							reopenBook();
						} else {
							pageIndex--;
						}
					} else if (isKeyPressed(16400)) {
						if (pageIndex > 0) {
							pageIndex--;
							
							phase = 0x03;
							
							reopenBook();
						}
					} else if (isKeyPressed(196640)) {
						short slot;
						
						// Pressing confirm toggles the selection. If the item is already equipped
						// it is removed; otherwise its type (items[slot][3] == 0 means skin)
						// decides whether it replaces the skin or the accessory.
						if ((slot = (short)((pageIndex << 1) + tutorialStep)) < GameData.getInstance().items.length && GameData.getInstance().profile.unlocked[0][slot] == 0x01) {
							if (GameData.getInstance().profile.equippedSkin == slot) {
								GameData.getInstance().profile.equippedSkin = -1;
								
								// Unequipping a skin restores the default texture. Slot 3 shares
								// that texture only when skinMode is 0.
								GameData.getInstance().profile.model.textures[0x02] = new Texture2D(ResourceLoader.loadImage("m0"));
								GameData.getInstance().profile.model.textures[0x03] = GameData.getInstance().profile.skinMode == 0x00 ? GameData.getInstance().profile.model.textures[0x02] : null;
								
								GameData.getInstance().profile.model.textures[0x02].setBlending(Texture2D.FUNC_REPLACE);
								GameData.getInstance().profile.model.textures[0x02].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
								GameData.getInstance().profile.model.textures[0x02].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
							} else if (GameData.getInstance().profile.equippedAccessory == slot) {
								GameData.getInstance().profile.equippedAccessory = -1;
								
								GameData.getInstance().profile.model.textures[0x04] = null;
								GameData.getInstance().profile.model.textures[0x06] = null;
							} else {
								if (GameData.getInstance().items[slot][3] == 0) {
									GameData.getInstance().profile.equippedSkin = slot;
									
									GameData.getInstance().profile.model.textures[0x02] = new Texture2D(ResourceLoader.loadImage("m"+GameData.getInstance().items[slot][2]));
									GameData.getInstance().profile.model.textures[0x03] = (GameData.getInstance().items[slot][5] == 1 ? GameData.getInstance().profile.model.textures[0x02] : null);
									
									GameData.getInstance().profile.model.textures[0x02].setBlending(Texture2D.FUNC_REPLACE);
									GameData.getInstance().profile.model.textures[0x02].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
									GameData.getInstance().profile.model.textures[0x02].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
								} else {
									GameData.getInstance().profile.equippedAccessory = slot;
									
									// Only slots 0 through 0x24 have a texture in slot 4. Slot
									// 0x25 instead fills texture slot 6, so exactly one of the two
									// is non-null.
									GameData.getInstance().profile.model.textures[0x04] = slot >= 0x00 && slot < 0x25 ? new Texture2D(ResourceLoader.loadImage("p"+GameData.getInstance().items[slot][2])) : null;
									GameData.getInstance().profile.model.textures[0x06] = slot == 0x25 ? new Texture2D(ResourceLoader.loadImage("lanchibang")) : null;
									
									if (GameData.getInstance().profile.model.textures[0x04] != null) {
										GameData.getInstance().profile.model.textures[0x04].setBlending(Texture2D.FUNC_REPLACE);
										GameData.getInstance().profile.model.textures[0x04].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
										GameData.getInstance().profile.model.textures[0x04].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
									}
									
									if (GameData.getInstance().profile.model.textures[0x06] != null) {
										GameData.getInstance().profile.model.textures[0x06].setBlending(Texture2D.FUNC_REPLACE);
										GameData.getInstance().profile.model.textures[0x06].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
										GameData.getInstance().profile.model.textures[0x06].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
									}
								}
							}
							
							// The model is rebuilt before saving, so the new textures take effect
							// right away. confirmPending then holds input until it is
							// acknowledged.
							GameData.getInstance().profile.model.refresh();
							
							confirmPending = true;
							
							GameData.getInstance().profile.save();
							
							drawPage(pageIndex);
							
							setPriceText(2);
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
		ChatLoader cwtLoader = ChatLoader.getInstance();
	    
		if (chatLines == null) {
	    	// The chat lines load once and are cached. The script is reloaded only after
	    	// chatScript has been cleared, and flags restarts at 0 with it.
	    	if (cwtLoader.open(paths[3]+"chat", "cwa")) {
	    		chatLines = cwtLoader.readStrings()[0];
	    		
	    		cwtLoader.close();
	    	}
    	}
	    
	    if (chatScript == null) {
	    	if (cwtLoader.open(paths[3]+name, "3d")) {
	    		chatScript = cwtLoader.scripts[chatIdx];
	    		
	    		cwtLoader.close();
	    		
	    		flags = 0x00;
	    	} else {
	    		// If the script cannot be opened, no step runs, and chatScript stays null for the
	    		// next attempt.
	    		return;
	    	}
	    }
	    
	    runChatStep();
	}
	
	private void runChatStep() {
		// Once flags passes the last script entry, nothing more runs.
		if (flags == chatScript.length) {
			return;
		}
		
		Page page = getPage("chat");
		
		// Column 1 of each script row is the step type and column 2 is its argument. Types 1 to 4
		// and 8 fall through without moving flags forward.
		switch(chatScript[flags][1]) {
			case 0x00:
			case 0x05:
				for (int k = 0; k < 6; k++) {
					page.child("st"+k).visible = false;
				}
				page.child("ta0").font = Settings.font;
				page.child("ta0").setText(chatLines[chatScript[flags][2]]);
				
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
				// Before moving to state 0x70, stage is reset and winCount is increased and saved.
				// The count is capped at 100.
				if (chatScript[flags][2] == 0x70) {
					GameData.getInstance().profile.stage = 0x00;
					
					if (GameData.getInstance().profile.winCount < 100) {
						GameData.getInstance().profile.winCount++;
					}
					
					GameData.getInstance().profile.save();
				}
				
				setState((byte)chatScript[flags][2]);
			return;
			
			case 0x07: {
				setPageVisible("chat", false);
				
				byte b;
				
				// For stage 0 the grid start is 0; for stage s it is (s-1)*5. For example, stage 3
				// starts at 10 and animates toward row 15.
				int startIdx = (b = GameData.getInstance().profile.stage) == 0x00 ? b : (b - 1) * 0x05;
				
				animating = true;
				
				progress = 0;
				
				animTick = gridData[startIdx + 0x05][1] - gridData[startIdx][1];
				scrollOffset = gridData[startIdx + 0x05][2] - gridData[startIdx][2];
			} return;
			
			case 0x08: {
				int k = 0;
				// This finds the first reward not yet granted, grants it and announces it. When
				// every reward is already 1, k reaches the array length and nothing is granted.
				while (GameData.getInstance().profile.rewards[k] == 0x01) {
					if (++k == GameData.getInstance().profile.rewards.length) {
						break;
					}
				}
				
				if (k < GameData.getInstance().profile.rewards.length) {
					GameData.getInstance().profile.rewards[k] = 0x01;
					
					showMessage(formatNumber(25, "奖励：\\"+getString(0x0d+k)+"卡丁车"), (byte)0x00);
				}
			} break;
			
			case 0x09:
				// With no wins recorded, the message is shown and the script stops here. Otherwise
				// this step is skipped and the next one runs immediately.
				if (GameData.getInstance().profile.winCount < 1) {
					showMessage(chatLines[chatScript[flags][2]], (byte)0x00);
					
					return;
				} else {
					flags++;
					
					runChatStep();
				}
			break;
		}
	}
}
