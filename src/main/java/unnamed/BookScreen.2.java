package unnamed;

import javax.microedition.lcdui.Image;

public final class BookScreen extends GameScreen {

	private byte mode2;

	private byte phase;
	private int animTick;
	private int cameraY;
	private Image[] carImages;
	private String[] carNames;
	// 每个粒子：[帧, 下落速度, x, y]
	private int[][] particles;
	private int sceneId;

	/**
	 * The four tables are parallel and indexed by tutorialStep 0..5, so each must keep six entries
	 * in the same order.
	 */
	private static final short[] labelIdsA = {
		194, 195, 196, 197, 198, 191
	};
	private static final short[] descTextIds = {
		263, 264, 265, 266, 267, 261
	};
	private static final short[] keyCodes = { 59, 60, 61, 62, 63, 46 };
	private static final short[] frameIdsAlt = { 64, 65, 66, 67, 68, 53 };

	/**
	 * Applies delta to the month (tutorialStep 0) or the day (tutorialStep 1), wrapping at both
	 * ends. It then redraws the fields and the car tile, because the car index is read from the
	 * record after the date change.
	 */
	private void adjustDate(int delta) {
		Player2 record = KartGame.getInstance().recordSlots;
		// 每月天数（2月按29天）
		byte[] daysInMonth = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		Page p1 = getPage("g5");
		if(this.tutorialStep == 0) {
			record.month += delta;
			if(record.month < 0) {
				record.month = 11;
			} else if(record.month > 11) {
				record.month = 0;
			}

			// A month change can leave the day past the new month's length, for example 31 moving
			// to April. Clamp it so the record never holds an impossible date.
			if(record.day > daysInMonth[record.month]) {
				record.day = daysInMonth[record.month];
				StringBuffer dayText;
				(dayText = new StringBuffer()).append(record.day);
				p1.child("st2").drawText(9, dayText.toString(), 16, 20);
			}

			StringBuffer monthText = new StringBuffer();
			// Months are stored 0..11 and shown 1..12 with a leading zero. Index 8 shows "09", and
			// index 9 shows "10" without padding.
			if(record.month < 9) {
				monthText.append(0);
			}

			monthText.append(record.month + 1);
			p1.child("st1").drawText(9, monthText.toString(), 16, 20);
		} else if(this.tutorialStep == 1) {
			record.day += delta;
			// Day wraps within the current month: stepping down from 1 goes to the month's last
			// day, and stepping up past it goes back to 1.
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
			p1.child("st2").drawText(9, dayText.toString(), 16, 20);
		}

		record.carIndex = record.getCarIndex();
		this.getPage("newdata").child("st0").frame(0).child("st7").setTile(0, 10 + record.getCarIndex());
		this.getPage("newdata").child("ta0").child(this.carNames[record.getCarIndex()]);
	}

	private void startNewGame() {
		if(KartGame.getInstance().recordSlots == null) {
			KartGame.getInstance().recordSlots = new Player2();
		}

		AnimLoader loader;
		if((loader = AnimLoader.getInstance()).load(new StringBuffer().append(this.storePrefix[3]).append("info").toString(), "cwa")) {
			this.carNames = loader.getStrings()[0];
			loader.release();
		}

		this.setSmsCode("52531854");
		Page p1;
		if((p1 = this.getPage("newdata")) != null) {
			Player2 record = KartGame.getInstance().recordSlots;
			StringBuffer monthText = new StringBuffer();
			if(record.month < 9) {
				monthText.append(0);
			}

			monthText.append(record.month + 1);
			this.getPage("g5").child("st1").drawText(9, monthText.toString(), 16, 20);
			StringBuffer dayText = new StringBuffer();
			if(record.day < 10) {
				dayText.append(0);
			}

			dayText.append(record.day);
			this.getPage("g5").child("st2").drawText(9, dayText.toString(), 16, 20);
			p1.child("st0").frame(0).child("st0").setAnim(7);
			p1.child("st0").frame(0).child("st1").setAnim(7);
			p1.child("st0").frame(0).child("st4").setAnim(7);
			p1.child("st0").frame(0).child("st6").drawText(4, "0809", 17, 14);
			p1.child("st0").frame(0).child("st7").visible = true;
			p1.child("st0").frame(0).child("st7").setTile(0, 10 + record.getCarIndex());
			p1.child("ta0").color = 16777215;
			p1.child("ta0").shadowColor = 3394815;
			p1.child("ta0").fontColor = ColorRef.defaultText;
			p1.child("ta0").child(this.carNames[record.getCarIndex()]);
			p1.child("ta0").visible = false;
			if(this.mode == 18) {
				this.phase = 3;
				this.progress = 500;
				// Coming back from the next page (mode 18): the panels start off-screen left (59 -
				// 236 = -177) and phase 3 slides them back in as progress counts down from 500 to
				// 0.
				p1.child("st0").setX((short)(59 - 236 * this.progress / 500));
				p1.child("st1").setX((short)(59 - 236 * this.progress / 500));
			} else {
				this.phase = 1;
				this.progress = 0;
				// Fresh entry: with progress 0 the panels sit at x = 318. Phase 1 moves them to 59
				// over 500 ms, for example x = 188 at progress 250.
				p1.child("st0").setX((short)(318 - 259 * this.progress / 500));
				p1.child("st1").setX((short)(318 - 259 * this.progress / 500));
			}

			this.selectButton("newdata", -1);
		}

		this.setPageVisible("newdata", true);
		KartGame.getInstance().playMusic("menu");
	}

	/**
	 * Per-frame handler for the date page. While the "mb" dialog is visible, only the confirm key
	 * is handled, so date keys cannot change the record behind an open dialog.
	 */
	private void updateState(int elapsed) {
		switch(this.phase) {
			case 0:
			default:
				if(this.getPage("mb").visible) {
					if(this.isKeyPressed(196640)) {
						if(this.isConfirmed()) {
							// Confirming the dialog drops the whole record before the state
							// change. Any later use must recreate it, as startNewGame does when it
							// is null.
							KartGame.getInstance().recordSlots = null;
							this.setState((byte)16);
						}

						this.hideDialog();
					}
				} else if(this.isKeyPressed(16400)) {
					this.tutorialStep = 0;
					this.selectButton("newdata", this.tutorialStep);
				} else if(this.isKeyPressed(32832)) {
					this.tutorialStep = 1;
					this.selectButton("newdata", this.tutorialStep);
				} else if(this.isKeyPressed(4100)) {
					this.progress = 0;
					this.adjustDate(-1);
				} else if(this.isKeyPressed(8448)) {
					this.progress = 0;
					this.adjustDate(1);
				} else if(this.isKeyHeld(4100)) {
					// Auto-repeat while the key is held: one step every 100 ms of accumulated
					// time. The first press resets progress to 0, so the repeat starts only after
					// a full 100 ms.
					if(this.progress >= 100) {
						this.progress = 0;
						this.adjustDate(-1);
					}

					this.progress += elapsed;
				} else if(this.isKeyHeld(8448)) {
					if(this.progress >= 100) {
						this.progress = 0;
						this.adjustDate(1);
					}

					this.progress += elapsed;
				} else if(this.isKeyPressed(196640)) {
					this.phase = 2;
					this.selectButton("newdata", -1);
				} else if(this.isKeyPressed(786432)) {
					this.showMessage(this.getText(10), (byte)1);
				}
				break;
			case 1:
				this.progress += elapsed;
				if(this.progress < 500) {
					Page p5;
					(p5 = this.getPage("newdata")).child("st0").setX((short)(318 - 259 * this.progress / 500));
					p5.child("st1").setX((short)(318 - 259 * this.progress / 500));
				} else {
					this.tutorialStep = 0;
					this.progress = 0;
					this.selectButton("newdata", this.tutorialStep);
					Page p4;
					(p4 = this.getPage("newdata")).child("st0").setX(59);
					p4.child("st1").setX(59);
					p4.child("ta0").visible = true;
					this.phase = 0;
				}
				break;
			case 2:
				this.progress += elapsed;
				if(this.progress < 500) {
					Page p3;
					(p3 = this.getPage("newdata")).child("st0").setX((short)(59 - 236 * this.progress / 500));
					p3.child("st1").setX((short)(59 - 236 * this.progress / 500));
					p3.child("ta0").visible = false;
				} else {
					this.progress = 0;
					Page p2;
					(p2 = this.getPage("newdata")).child("st0").setX(59);
					p2.child("st1").setX(59);
					this.setState((byte)18);
				}
				break;
			case 3:
				this.progress -= elapsed;
				if(this.progress > 0) {
					Page p6;
					(p6 = this.getPage("newdata")).child("st0").setX((short)(59 - 236 * this.progress / 500));
					p6.child("st1").setX((short)(59 - 236 * this.progress / 500));
				} else {
					this.tutorialStep = 0;
					this.progress = 0;
					this.selectButton("newdata", this.tutorialStep);
					Page p7;
					(p7 = this.getPage("newdata")).child("st0").setX(59);
					p7.child("st1").setX(59);
					p7.child("ta0").visible = true;
					this.phase = 0;
				}
		}

		this.drawClouds();
	}

	private void showSexSelect() {
		Page p1;
		if((p1 = this.getPage("newsex")) != null) {
			p1.child("st0").frame(0).child("st6").drawText(4, "0607", 17, 14);
			p1.child("st2").setTile(0, 22 + KartGame.getInstance().recordSlots.gender);
			this.phase = 1;
			this.progress = 0;
			// The three panels keep their relative offsets (318/370/391) while sliding. Their
			// final positions 59/110/130 are set exactly when phase 1 ends, so rounding cannot
			// leave them off by a pixel.
			p1.child("st0").setX((short)(318 - 196 * this.progress / 500));
			p1.child("st1").setX((short)(370 - 196 * this.progress / 500));
			p1.child("st2").setX((short)(391 - 196 * this.progress / 500));
		}

		this.setPageVisible("newsex", true);
	}

	private void updateSexSelect(int elapsed) {
		switch(this.phase) {
			case 0:
			default:
				if(this.getPage("mb").visible) {
					if(this.isKeyPressed(196640)) {
						if(this.isConfirmed()) {
							this.phase = 2;
						}

						this.hideDialog();
					}
				} else if(this.isKeyPressed(16400)) {
					// Gender only ever holds 0 or 1, and each press flips it. Its tile is 22 plus
					// the gender.
					KartGame.getInstance().recordSlots.gender = (byte)((KartGame.getInstance().recordSlots.gender + 1) % 2);
					this.getPage("newsex").child("st2").setTile(0, 22 + KartGame.getInstance().recordSlots.gender);
				} else if(this.isKeyPressed(32832)) {
					KartGame.getInstance().recordSlots.gender = (byte)((KartGame.getInstance().recordSlots.gender + 1) % 2);
					this.getPage("newsex").child("st2").setTile(0, 22 + KartGame.getInstance().recordSlots.gender);
				} else if(this.isKeyPressed(196640)) {
					this.showMessage(this.getText(11), (byte)1);
				} else if(this.isKeyPressed(786432)) {
					// Back: the panels slide back to the right as progress falls from 500 to 0,
					// then state 17 returns to the date page.
					this.phase = 3;
					this.progress = 500;
				}
				break;
			case 1:
				this.progress += elapsed;
				if(this.progress < 500) {
					Page p4;
					(p4 = this.getPage("newsex")).child("st0").setX((short)(318 - 259 * this.progress / 500));
					p4.child("st1").setX((short)(370 - 259 * this.progress / 500));
					p4.child("st2").setX((short)(391 - 259 * this.progress / 500));
				} else {
					this.progress = 0;
					Page p3;
					(p3 = this.getPage("newsex")).child("st0").setX(59);
					p3.child("st1").setX(110);
					p3.child("st2").setX(130);
					this.phase = 0;
				}
				break;
			case 2:
				this.progress += elapsed;
				if(this.progress < 500) {
					Page p2;
					(p2 = this.getPage("newsex")).child("st0").setX((short)(59 - 236 * this.progress / 500));
					p2.child("st1").setX((short)(110 - 236 * this.progress / 500));
					p2.child("st2").setX((short)(130 - 236 * this.progress / 500));
				} else {
					this.progress = 0;
					Page p5;
					(p5 = this.getPage("newsex")).child("st0").setX(59);
					p5.child("st1").setX(110);
					p5.child("st2").setX(130);
					this.setState((byte)19);
				}
				break;
			case 3:
				this.progress -= elapsed;
				if(this.progress > 0) {
					Page p6;
					(p6 = this.getPage("newsex")).child("st0").setX((short)(318 - 259 * this.progress / 500));
					p6.child("st1").setX((short)(370 - 259 * this.progress / 500));
					p6.child("st2").setX((short)(391 - 259 * this.progress / 500));
				} else {
					this.progress = 0;
					Page p7;
					(p7 = this.getPage("newsex")).child("st0").setX(59);
					p7.child("st1").setX(110);
					p7.child("st2").setX(130);
					this.setState((byte)17);
				}
		}

		this.drawClouds();
	}

	/**
	 * Builds the new car from the record's car index, marks it unlocked, and sets up the
	 * falling-particle effect that renderFrame draws.
	 */
	private void showCarSelect2() {
		CarData car;
		(car = new CarData()).setCarType(KartGame.getInstance().recordSlots.getCarIndex());
		AnimLoader loader;
		if((loader = AnimLoader.getInstance()).load(new StringBuffer().append(this.storePrefix[3]).append("a").append(KartGame.getInstance().recordSlots.getCarIndex()).toString(), "2d")) {
			KartGame.getInstance().recordSlots.data = loader.data;
			loader.release();
		}

		KartGame.getInstance().recordSlots.carIndex = car.carId;
		KartGame.getInstance().recordSlots.carUnlocks[car.carId] = 1;
		KartGame.getInstance().setScene(this.sceneId);
		KartGame.getInstance().recordSlots.car = car;
		this.carImages = ImageLoader.loadImages("pt", 15);
		this.particles = new int[20][4];

		for(int i = 0; i < this.particles.length; ++i) {
			// Frame index starts at 0, 5 or 10. Each particle animates within its own block of
			// five images out of the 15 loaded.
			this.particles[i][0] = this.randomInt(3) * 5;
			this.particles[i][1] = this.randomInt(5) + 1;
			this.particles[i][2] = this.randomInt(240);
			// Starting y ranges from -160 to 159, so about half the particles begin above the view
			// and fall in, staggered.
			this.particles[i][3] = this.randomInt(320) - 160;
		}

		Page p4;
		if((p4 = this.getPage("newcar")) != null) {
			p4.child("ta0").color = 16777215;
			p4.child("ta0").shadowColor = 3394815;
			p4.child("ta0")
				.child(this.formatText(25, new StringBuffer()
					.append(this.getText(13 + KartGame.getInstance().recordSlots.getCarIndex()))
					.append("卡丁车！\\请好好使用它开始星座之旅吧~").toString()));
		}

		this.setPriceText(26);
		this.setAboutVisible(false);
		this.setPageVisible("newcar", true);
	}

	private void renderFrame(int elapsed) {
		this.drawClouds();
		// The scene advances in 30-per-second ticks. An elapsed time of 33 ms gives about 0.99.
		SceneHolder.scene.update(30.0F * (float)elapsed / 1000.0F);
		this.setupViewport();
		this.camera.update();
		this.renderWorld();
		SceneHolder.scene.render(this.graphics3D);
		// The 3D target is released before the particles are drawn, so the 2D sprites land on top
		// of the rendered scene.
		this.graphics3D.releaseTarget();

		for(int i = 0; i < this.particles.length; ++i) {
			this.particles[i][0]++;
			// Keeps the frame inside its block of five. For example, 9 goes to 10, which is a
			// multiple of 5, and is pulled back to 5, so the cycle is 5..9.
			if(this.particles[i][0] % 5 == 0) {
				this.particles[i][0] -= 5;
			}

			this.particles[i][2] += -5 + this.randomInt(10);
			this.particles[i][3] += this.particles[i][1];
			if(this.particles[i][3] > this.viewHeight()) {
				this.particles[i][0] = this.randomInt(3) * 5;
				// Particles that fall past the bottom are respawned near the top with a faster
				// speed of 10..19 than the initial 1..5.
				this.particles[i][1] = this.randomInt(10) + 10;
				this.particles[i][2] = this.randomInt(240);
				this.particles[i][3] = this.randomInt(20);
			}

			this.graphics.drawImage(this.carImages[this.particles[i][0]], this.particles[i][2], this.particles[i][3], 20);
		}

		if(this.isKeyPressed(196640)) {
			this.setState((byte)112);
		}
	}

	/**
	 * Modes 81..86 map to slots 0..5 of the three parallel tables below. Any other mode falls back
	 * to slot 0, so the indices always stay within the six entries.
	 */
	private void showGameMenu() {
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

		this.phase = 5;
		this.progress = 0;
		Page p1;
		if((p1 = this.getPage("gamemenu")) != null) {
			this.setSmsCode("470203");
			p1.child("st0").frame(0).child("st0").setTile(0, frameIdsAlt[this.tutorialStep]);
			p1.child("st0").frame(0).child("st1").setTile(0, keyCodes[this.tutorialStep]);
			p1.child("st0").frame(0).child("st1").visible = false;
			p1.child("st0").setX(100);
			p1.child("st0").setY(80);

			for(int i = 1; i < 6; ++i) {
				short tileId;
				// The remaining five slots are filled in ring order after the selected one. For
				// example, with step 4 and i = 3, the index wraps to 1.
				if(this.tutorialStep + i >= 6) {
					tileId = frameIdsAlt[this.tutorialStep + i - 6];
				} else {
					tileId = frameIdsAlt[this.tutorialStep + i];
				}

				p1.child("st" + i).setX(143);
				p1.child("st" + i).setY(108);
				p1.child("st" + i).setTile(0, tileId);
				p1.child("st" + i).visible = true;
			}

			p1.child("st6").setY(100);
			p1.child("st7").setY(108);
			p1.child("st7").color = 16777215;
			p1.child("st7").shadowColor = 3394815;
			p1.child("st7").child(this.getText((int)labelIdsA[this.tutorialStep]));
			p1.child("ta10").fontColor = ColorRef.defaultText;
			p1.child("ta10").shadowColor = 4533454;
			p1.child("ta10").color = 16777215;
			p1.child("ta10").child(this.getText((int)descTextIds[this.tutorialStep]));
			p1.child("ta10").visible = false;
		}

		this.setPageVisible("gamemenu", true);
	}

}
