package unnamed;

/**
 * Menu pages for free play, track browsing, the two-way selector and the ready screen. Each page
 * has an init method that builds the widgets and an update method that runs every frame. The
 * update methods use phase as a small state machine in which 0 waits for keys and the other values
 * run timed slide animations that add delta into progress.
 */
public final class BookScreen extends GameScreen {

	/**
	 * Text ids for the ready screen's three entries, indexed by tutorialStep 0..2.
	 */
	private static final short[] doorFrameIds = { 190, 192, 193 };

	/**
	 * Frame ids for the three rotating ready-screen slots. The wrap logic below assumes exactly
	 * three entries.
	 */
	private static final short[] cursorRows = { 52, 54, 55 };

	private static final short[] keyCodes = { 59, 60, 61, 62, 63, 46 };
	private int animTick;
	private String[] trackNames;
	private byte phase;
	private byte auxMode;
	private byte auxIndex;

	/**
	 * Builds the free-play page. If the page is not loaded yet, it only requests it to be shown
	 * and sets no widget state.
	 */
	private void initFreeScreen() {
		stage = 3;

		Widget page;

		if ((page = getPage("free")) == null) {
			setPageVisible("free", true);
			return;
		}

		setSmsCode("24252223");

		int trackIdx = 25 + KartGame.getInstance().trackData[selected][2];

		page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
		page.getChild("st0").getItem(0).getChild("st3").setPattern(4, "0203", 17, 14);

		page.getChild("st1").getItem(0).getChild("st1").setFrame(0, 57);
		page.getChild("st1").getItem(0).getChild("st3").setPattern(4, "0001", 17, 14);

		page.getChild("st2").getItem(0).getChild("st0").setAnim(5);
		page.getChild("st2").getItem(0).getChild("st1").setAnim(5);

		page.getChild("st3").setFrame(0, 30 + selected);
		page.getChild("st4").fgColor = 0xffffff;
		page.getChild("st4").bgColor = 0xff6558;

		if (savedIndex == 0) {
			page.getChild("st4").getChild(getText(31));
		} else {
			page.getChild("st4").getChild(getText(32));
		}

		// Modes 65 and 67 come back from the screens the slide-in in updateFreeScreen leads to.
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
			tutorialStep = 1;
		} else {
			tutorialStep = 0;
			phase = 0;
			progress = 0;

			page.getChild("st1").visible = true;
			page.getChild("st2").visible = true;
			page.getChild("st4").visible = true;
		}

		selectButton("free", tutorialStep);

		setPageVisible("free", true);
	}

	/**
	 * Phase 0 moves the cursor over three buttons, 0..2. Phase 1 slides the cards 200 ms toward
	 * (55,75) and then enters state 65 or 67. Phase 2 slides them back and shows the hidden
	 * widgets again.
	 */
	private void updateFreeScreen(int delta) {
		Widget page;

		switch (phase) {
			default: {
				if (isPressed(4100)) {
					if (tutorialStep > 0) {
						tutorialStep--;
					}

					selectButton("free", tutorialStep);
				} else if (isPressed(8448)) {
					if (tutorialStep < 2) {
						tutorialStep++;
					}

					selectButton("free", tutorialStep);
				} else if (isPressed(196640)) {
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
				} else if (isPressed(786432)) {
					setState((byte) 112);
				}
				break;
			}
			case 1: {
				progress += delta;
				if (progress < 200) {
					page = getPage("free");
					// Linear interpolation, for example at progress 100: x = 39 + 16*100/200 = 47,
					// y = 115 - 40*100/200 = 95.
					page.getChild("st0").setX((short) (39 + 16 * progress / 200));
					page.getChild("st3").setX((short) (49 + 16 * progress / 200));
					page.getChild("st0").setY((short) (115 - 40 * progress / 200));
					page.getChild("st3").setY((short) (155 - 40 * progress / 200));
				} else {
					// Snap to the rest position before the state switch. Frames where delta
					// overshoots 200 would otherwise leave the cards partway along.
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

	/**
	 * Track names are read from the tinf archive before the page check. If the archive does not
	 * open, trackNames keeps its earlier value.
	 */
	private void initTrackScreen() {
		AnimLoader animLoader;
		int trackIdx;

		phase = 0;
		tutorialStep = selected;

		if ((animLoader = AnimLoader.getInstance()).open(labels[3] + "tinf", "cwa")) {
			trackNames = animLoader.getNames()[0];
			animLoader.close();
		}

		Widget page;
		if ((page = getPage("ftrack")) == null) {
			setPageVisible("ftrack", true);
			return;
		}

		setSmsCode("29063637");

		// Frame ids are 25 plus column 2 of the track's row in trackData.
		trackIdx = 25 + KartGame.getInstance().trackData[tutorialStep][2];

		page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
		page.getChild("st0").getItem(0).getChild("st2").visible = false;
		page.getChild("st0").getItem(0).getChild("st3").visible = false;

		page.getChild("st1").setFrame(0, 30 + tutorialStep);
		page.getChild("ta0").fgColor = 0xffffff;
		page.getChild("ta0").bgColor = 0x33ccff;

		String[] params = { getText(33 + tutorialStep), trackNames[tutorialStep] };

		page.getChild("ta0").font = ColorRef.color;
		page.getChild("ta0").setText(formatText(239, params));
		setPageVisible("ftrack", true);
	}

	/**
	 * Phase 0 browses tracks, wrapping at both ends of trackData. Phases 1 and 2 slide the old
	 * card up off screen and bring the new one in from below. Phases 3 and 4 do the same in the
	 * other direction. The new track is drawn only at the hidden midpoint, which keeps the swap
	 * out of sight.
	 */
	private void updateTrackScreen(int delta) {
		Widget page;

		switch (phase) {
			default: {
				if (isPressed(32832)) {
					getPage("ftrack").getChild("st2").visible = false;

					phase = 1;
					progress = 0;
					tutorialStep++;

					if (tutorialStep == KartGame.getInstance().trackData.length) {
						tutorialStep = 0;
					}
				} else if (isPressed(16400)) {
					getPage("ftrack").getChild("st2").visible = false;

					phase = 3;
					progress = 0;
					tutorialStep--;

					if (tutorialStep < 0) {
						tutorialStep = (byte) (KartGame.getInstance().trackData.length - 1);
					}
				}

				// This check is not an else of the scroll keys. Confirm or back can therefore act
				// on the same frame a scroll begins, and confirm then takes the already advanced
				// index.
				if (isPressed(196640)) {
					selected = tutorialStep;
					setState((byte) 64);
				} else if (isPressed(786432)) {
					setState((byte) 64);
				}
				break;
			}
			case 1: {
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
				progress += delta;
				if (progress < 250) {
					page = getPage("ftrack");

					page.getChild("st0").setY((short) (320 - 245 * progress / 250));
					page.getChild("st1").setY((short) (360 - 245 * progress / 250));
				} else {
					// If the key is still held when the slide-in ends, the next slide chains on
					// without stopping at rest.
					if (wasPressed(32832)) {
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
				progress += delta;
				if (progress < 250) {
					page = getPage("ftrack");

					// The range is 244, not 245: starting from -169 it ends at 75, the rest y.
					page.getChild("st0").setY((short) (-169 + 244 * progress / 250));
					page.getChild("st1").setY((short) (-129 + 244 * progress / 250));
				} else {
					if (wasPressed(16400)) {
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

	private void initSelectorScreen() {
		Widget page;

		// The cursor starts on the choice saved last. Only confirm writes savedIndex back; back
		// leaves it unchanged.
		tutorialStep = savedIndex;

		setSmsCode("22233637");

		if ((page = getPage("etor")) == null) {
			setPageVisible("etor", true);
			return;
		}

		for (int i = 0; i < 2; i++) {
			page.getChild("st" + i).getItem(0).getChild("st0").setAnim(7);
			page.getChild("st" + i).getItem(0).getChild("st1").setAnim(7);
			page.getChild("st" + i).getItem(0).getChild("st4").setAnim(7);
			page.getChild("st" + i).getItem(0).getChild("st5").visible = false;
			page.getChild("st" + i).getItem(0).getChild("st7").visible = false;
			page.getChild("st" + i).getItem(0).getChild("st9").fgColor = 0x33ccff;
			page.getChild("st" + i).getItem(0).getChild("st9").bgColor = 0x6699ff;
			page.getChild("st" + i).getItem(0).getChild("st9").getChild(getText(31 + i));
		}

		selectButton("etor", tutorialStep);

		setPageVisible("etor", true);
	}

	private void updateSelectorScreen() {
		if (isPressed(4100)) {
			tutorialStep = 0;
			selectButton("etor", tutorialStep);
		} else if (isPressed(8448)) {
			tutorialStep = 1;
			selectButton("etor", tutorialStep);
		} else if (isPressed(786432)) {
			setState((byte) 64);
		} else if (isPressed(196640)) {
			savedIndex = tutorialStep;
			setState((byte) 64);
		}

		drawClouds();
	}

	/**
	 * The mode that led here picks the starting entry: 80 gives 0, 96 gives 1, and any other mode
	 * gives 2.
	 */
	private void initReadyScreen() {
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
		// stage is 2 or 3, the record's level plus 3 picks the track, and stage 5 sends the
		// confirm button straight to game state 13.
		if (KartGame.getInstance().recordSlots.active == 1 && stage != 2 && stage != 3) {
			selected = (byte) (KartGame.getInstance().recordSlots.level + 3);
			stage = 5;
		}

		Widget page;
		if ((page = getPage("ready")) == null) {
			setPageVisible("ready", true);
		} else {
			setSmsCode("29555657");

			int trackIdx;
			if (stage == 2) {
				page.getChild("st0").getItem(0).getChild("st1").setFrame(0, 57);
				page.getChild("st1").setFrame(0, -1);
			} else {
				trackIdx = 25 + KartGame.getInstance().trackData[selected][2];

				page.getChild("st1").setFrame(0, 30 + selected);
				page.getChild("st0").getItem(0).getChild("st1").setFrame(0, trackIdx);
			}

			page.getChild("st0").getItem(0).getChild("st2").visible = false;
			page.getChild("st0").getItem(0).getChild("st3").visible = false;

			page.getChild("st9").fgColor = 0xffffff;
			page.getChild("st9").bgColor = 0x33ccff;
			page.getChild("st9").getChild(getText(33 + selected));

			// Three visible slots around the current choice, wrapping around the list
			for (int i = 0; i < 3; i++) {
				if (tutorialStep - 1 + i < 0) {
					// Slot i shows entry tutorialStep-1+i, wrapped into 0..2 by adding or
					// subtracting 3. With tutorialStep 0, slot 0 reads index 2, so the selected
					// entry always sits in the middle slot.
					trackIdx = cursorRows[tutorialStep + 2 + i];
				} else if (tutorialStep - 1 + i >= 3) {
					trackIdx = cursorRows[tutorialStep - 4 + i];
				} else {
					trackIdx = cursorRows[tutorialStep - 1 + i];
				}

				page.getChild("st" + (i + 3)).setFrame(0, trackIdx);
			}

			page.getChild("st7").fgColor = 0xffffff;
			page.getChild("st7").bgColor = 0x33ccff;
			page.getChild("st7").getChild(getText(doorFrameIds[tutorialStep]));
			setPageVisible("ready", true);
		}

		// Save version 0 puts the lock2 overlay on top, and the update method then blocks
		// scrolling.
		if (KartGame.getInstance().saveVersion == 0) {
			setPageVisible("lock2", true);
		}
	}

	/**
	 * While the mb dialog is visible, keys go only to the dialog. Entry 1 and scrolling need a
	 * save version other than 0.
	 */
	private void updateReadyScreen(int delta) {
		Widget page;

		switch (phase) {
			default: {
				if (getPage("mb").visible) {
					if (isPressed(196640)) {
						if (isConfirmed()) {
							setPageVisible("lock2", false);
							setPageVisible("ready", false);
							stage = 5;
							hideDialog();
							KartGame.getInstance().setState((byte) 13);
						} else {
							hideDialog();
							setState((byte) 36);
						}
					} else if (isPressed(786432)) {
						hideDialog();
					}
				} else if (KartGame.getInstance().saveVersion != 0 && isPressed(32832)) {
					getPage("ready").getChild("st2").visible = false;
					getPage("ready").getChild("st6").visible = false;

					phase = 1;
					progress = 0;
					tutorialStep++;

					if (tutorialStep == 3) {
						tutorialStep = 0;
					}

				} else if (KartGame.getInstance().saveVersion != 0 && isPressed(16400)) {
					getPage("ready").getChild("st2").visible = false;
					getPage("ready").getChild("st6").visible = false;

					phase = 3;
					progress = 0;
					tutorialStep--;

					if (tutorialStep < 0) {
						tutorialStep = 2;
					}
				} else if (isPressed(786432)) {
					// Only modes 34, 49 and 67 have a back target. In any other mode the back key
					// does nothing here.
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
				} else if (isPressed(196640)) {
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
							if (stage == 2) {
								setState((byte) 52);
							} else if (stage == 1) {
								Player2 data = KartGame.getInstance().recordSlots;
								// A record with no coins and level 1 or below counts as a first
								// run. It either starts the game at once or first asks about the
								// tutorial, and the answer is taken in the mb branch above.
								if (data.coins <= 0 && data.level <= 1) {
									if (KartGame.getInstance().saveVersion == 0) {
										setPageVisible("lock2", false);
										setPageVisible("ready", false);
										stage = 5;
										KartGame.getInstance().setState((byte) 13);
									} else {
										// Ask whether the tutorial should be shown first
										showMessage("\u662f\u5426\u9700\u8981\u6559\u5b66\uff1f", (byte) 1);
									}
								} else if (KartGame.getInstance().saveVersion == 0) {
									setState((byte) 113);
								} else {
									setState((byte) 36);
								}
							} else if (stage == 5) {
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

					// Halfway through, the rows jump down by 35 and get their new frames. Phase 2
					// then slides them back up to the rest positions 62/132/202, so the change
					// looks like a continuous scroll.
					page.getChild("st3").setY((short) 97);
					page.getChild("st4").setY((short) 167);
					page.getChild("st5").setY((short) 237);
					page.getChild("st7").getChild(getText(doorFrameIds[tutorialStep]));

					for (int i = 0; i < 3; i++) {
						int row;

						if (tutorialStep - 1 + i < 0) {
							row = cursorRows[tutorialStep + 2 + i];
						} else if (tutorialStep - 1 + i >= 3) {
							row = cursorRows[tutorialStep - 4 + i];
						} else {
							row = cursorRows[tutorialStep - 1 + i];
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

					page.getChild("st3").setY((short) 33);
					page.getChild("st4").setY((short) 97);
					page.getChild("st5").setY((short) 167);
					page.getChild("st7").getChild(getText(doorFrameIds[tutorialStep]));

					for (int i = 0; i < 3; i++) {
						int row;

						if (tutorialStep - 1 + i < 0) {
							row = cursorRows[tutorialStep + 2 + i];
						} else if (tutorialStep - 1 + i >= 3) {
							row = cursorRows[tutorialStep - 4 + i];
						} else {
							row = cursorRows[tutorialStep - 1 + i];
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

					page.getChild("st3").setY((short) (33 + 35 * progress / 250));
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

		// Stages 1 and 5 draw the tutorial overlay in place of the cloud background.
		if (stage == 1 || stage == 5) {
			showTutorialStep();
		} else {
			drawClouds();
		}
	}
}
