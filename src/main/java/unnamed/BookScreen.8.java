package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

public final class BookScreen extends GameScreen
{
	//购买确认步骤：0=选择数量，1=确认花费
	public byte difficulty=0;
	//购买数量
	public int bonus=0;
	//购买花费的金币
	public int penalty=0;
	private short[][][] gridCells;
	private byte phase;
	private static final short[] keyCodes=new short[]{59,60,61,62,63,46};
	private boolean lowGoldFlag;
	private boolean needsRedraw;
	private int cameraY;
	private int animTick;
	private byte scrollOffset2;
	private boolean confirmPending;
	//缓存图标，避免重复加载
	private Image[] icons;
	private byte flags;
	//教程计时器
	private short tutorialTimer;
	private byte mode2;
	private short carIndex;
	//带合成材料的物品索引
	private short[] carIndexes;
	private boolean allAffordable;
	private void refreshItemSlots()
	{
		Page page4=getPage("grid");
		short[][] shopItems2=KartGame.getInstance().shopItems;
		// The list is the rows of gridCells[0] followed by the rows of gridCells[1], and only 20
		// slots are shown. viewSize2 is the smaller of the rows left after scrollOffset2 and 20.
		// For example, with 12 and 30 rows and an offset of 15, 42-15=27 rows are left, so 20
		// slots are filled.
		int viewSize2=gridCells[0].length+gridCells[1].length-scrollOffset2<20 ? gridCells[0].length+gridCells[1].length-scrollOffset2 : 20;
		int k=0;
		for(;k<20;k++)
		{
			// While the window still starts inside the first section, slots past its end carry on
			// into the second section. The slot index minus gridCells[0].length gives the row in
			// gridCells[1].
			if(scrollOffset2<gridCells[0].length)
			{
				if(scrollOffset2+k<gridCells[0].length)
				{
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).setCount(shopItems2[gridCells[0][scrollOffset2+k][2]][3]);
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).text=null;
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).refresh(0);
				}
				else
				{
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).image=icons[gridCells[1][scrollOffset2+k-gridCells[0].length][0]];
					page4.findChild("st0").getChild(0).findChild("sl"+k).color=16777215;
					page4.findChild("st0").getChild(0).findChild("sl"+k).fontColor=6697728;
					if(KartGame.getInstance().save.soldFlags[0][scrollOffset2+k-gridCells[0].length]==1)
					{
						((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).text="已售";
					}
					else
					{
						((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).text=null;
						((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).refresh(0);
					}
				}
			}
			else
			{
				// Once the window starts in the second section, slots at or past viewSize2 have no
				// row behind them and are blanked.
				if(k<viewSize2)
				{
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).image=icons[gridCells[1][scrollOffset2+k-gridCells[0].length][0]];
					page4.findChild("st0").getChild(0).findChild("sl"+k).color=16777215;
					page4.findChild("st0").getChild(0).findChild("sl"+k).fontColor=6697728;
					if(KartGame.getInstance().save.soldFlags[0][scrollOffset2+k-gridCells[0].length]==1)
					{
						((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).text="已售";
					}
					else
					{
						((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).text=null;
						((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).refresh(0);
					}
				}
				else
				{
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).image=null;
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).text=null;
					((ItemLabel) page4.findChild("st0").getChild(0).findChild("sl"+k)).refresh(0);
				}
			}
		}
	}
	private void initShop()
	{
		gridCells=new short[2][][];
		AnimLoader anim2;
		if((anim2=AnimLoader.getInstance()).load(names[3]+"shop","2d"))
		{
			this.gridCells[0]=anim2.frames;
			anim2.release();
			gridCells[1]=KartGame.getInstance().shopItems2;
		}
		if(icons==null)
		{
			icons=PageManager.loadImages("icons",38);
		}
		scrollOffset2=0;
		tutorialStep=0;
		mode2=0;
		setSmsCode("515905");
		setPriceText(210);
		Page page4;
		if((page4=getPage("grid"))!=null)
		{
			page4.findChild("st0").getChild(0).findChild("st0").setStyle(7);
			page4.findChild("st0").getChild(0).findChild("st1").setStyle(7);
			page4.findChild("st0").getChild(0).findChild("st4").setStyle(7);
			((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).setRows(10);
			page4.findChild("st5").setLabel(106,"1617",13,13);
			page4.findChild("st6").setLabel(112,""+KartGame.getInstance().save.gold,7,10);
			// The cursor is placed on a grid of 5 columns. The column is
			// (tutorialStep-scrollOffset2)%5 and the row is the same value divided by 5. For
			// example, step 7 at offset 0 gives column 2 and row 1, so x=65+88=153 and
			// y=84+36=120.
			int xx=65+(tutorialStep-scrollOffset2)%5*44;
			int yy= 84 + ( tutorialStep - scrollOffset2 ) / 5 * 36;
			page4.findChild("st3").setType(2);
			page4.findChild("st3").setX(xx);
			page4.findChild("st3").setY(yy);
			int left=5 + ( tutorialStep - scrollOffset2 ) % 5 * 38;
			page4.findChild("st2").setX(left);
			page4.findChild("st2").setY( yy+ 20);
			page4.findChild("st4").setX(left);
			page4.findChild("st4").setY( yy + 20);
			page4.findChild("st2").visible=true;
			page4.findChild("st3").visible=true;
			page4.findChild("st4").visible=true;
			refreshItemSlots();
			showSlotStat((byte) gridCells[0][0][2],true,(byte) 6);
			page4.findChild("ta0").visible=true;
			page4.findChild("ta0").fontColor=4533454;
			page4.findChild("ta0").color=16777215;
			page4.findChild("ta0").font=Settings.font;
			page4.findChild("ta0").setText(formatNumber((int) KartGame.getInstance().shopItems[gridCells[0][0][2]][15],(int) KartGame.getInstance().shopItems[gridCells[0][0][2]][14]));
		}
		setPageVisible("grid",true);
	}
	private void handleShopInput()
	{
		Page page4=getPage("grid");
		if(confirmPending)
		{
			if(keyHeld(983072))
			{
				confirmPending=false;
			}
		}
		else if(getPage("mb").visible)
		{
			if(keyHeld(196640))
			{
				if(isConfirmed())
				{
					// A cursor index below gridCells[0].length is a stackable item bought by
					// count. Higher indexes map into gridCells[1] as one-off unlocks.
					if(mode2==0&&tutorialStep<gridCells[0].length)
					{
						short[][] shopItems=KartGame.getInstance().shopItems;
						// Buying takes two confirmations. Step 0 takes the chosen amount and shows
						// the total cost. Step 1 spends the gold. difficulty always returns to 0
						// after step 1, whatever the outcome.
						if(difficulty==0)
						{
							difficulty=1;
							bonus=super.amount;
							hideDialog();
							if(bonus>0)
							{
								// The cost is the unit price in column 6 times the amount. For
								// example, 30 per unit times 5 units gives 150 gold.
								penalty=shopItems[gridCells[0][tutorialStep][2]][6]*bonus;
								showMessage("花费"+penalty+"金币购买"+bonus+"个"+getText((int) shopItems[gridCells[0][tutorialStep][2]][2])+getText((int) shopItems[gridCells[0][tutorialStep][2]][1]),(byte) 1);
							}
						}
						else if(difficulty==1)
						{
							difficulty=0;
							hideDialog();
							// Gold is checked again here because it is only deducted on the second
							// confirmation. The item is added and the gold is taken before a
							// single save, so both changes are stored together.
							if(KartGame.getInstance().save.gold>=penalty)
							{
								KartGame.getInstance().save.addItem(this.gridCells[0][tutorialStep][2],bonus);
								KartGame.getInstance().save.gold-=penalty;
								KartGame.getInstance().save.save();
								page4.findChild("st6").setLabel(112,""+KartGame.getInstance().save.gold,7,10);
								showMessage(getText(25,getText((int) shopItems[gridCells[0][tutorialStep][2]][2])+getText((int) shopItems[gridCells[0][tutorialStep][2]][1])),(byte) 0);
							}
							else
							{
								showMessage(getText(211),(byte) 0);
								// lowGoldFlag makes the next dismissed dialog switch to state 114.
								lowGoldFlag=true;
							}
						}
					}
					else if(mode2==0)
					{
						hideDialog();
						short sr=gridCells[1][tutorialStep-gridCells[0].length][7];
						if(KartGame.getInstance().save.gold>=sr)
						{
							KartGame.getInstance().save.unlock(gridCells[1][tutorialStep-gridCells[0].length][0]);
							KartGame.getInstance().save.gold-=sr;
							KartGame.getInstance().save.save();
							page4.findChild("st6").setLabel(112,""+KartGame.getInstance().save.gold,7,10);
							refreshItemSlots();
							// After a successful unlock, mode2 becomes 1, so the next confirmation
							// on the follow-up message equips the item instead of buying it.
							mode2=1;
							showMessage(getText(269),(byte) 1);
						}
						else
						{
							showMessage(getText(211),(byte) 0);
							lowGoldFlag=true;
						}
					}
					else if(mode2==1)
					{
						hideDialog();
						int ph= tutorialStep-gridCells[0].length;
						// Column 3 chooses which avatar texture slots the item replaces. A value
						// of 0 sets slot 2, and slot 3 too when column 5 is 1. Any other value
						// sets slot 4 for rows 0 to 36 and slot 6 only for row 37. Each slot is
						// cleared to null when its condition does not hold.
						if(gridCells[1][ph][3]==0)
						{
							KartGame.getInstance().save.selectedIndex=(short) ph;
							KartGame.getInstance().save.avatar.textures[2]=new Texture2D(ResourceLoader.load("m"+ KartGame.getInstance().shopItems2[ph][2]));
							KartGame.getInstance().save.avatar.textures[3]= KartGame.getInstance().shopItems2[ph][5]==1 ? KartGame.getInstance().save.avatar.textures[2] : null;
							KartGame.getInstance().save.avatar.textures[2].setBlending(228);
							KartGame.getInstance().save.avatar.textures[2].setWrapping(240,240);
							KartGame.getInstance().save.avatar.textures[2].setFiltering(208,210);
						}
						else
						{
							KartGame.getInstance().save.selectedRight=(short) ph;
							KartGame.getInstance().save.avatar.textures[4]= (ph >= 0) && (ph < 37) ? new Texture2D(ResourceLoader.load("p"+ KartGame.getInstance().shopItems2[ph][2])) : null;
							KartGame.getInstance().save.avatar.textures[6]= ph == 37 ? new Texture2D(ResourceLoader.load("lanchibang")) : null;
							if(KartGame.getInstance().save.avatar.textures[4] !=null)
							{
								KartGame.getInstance().save.avatar.textures[4].setBlending(228);
								KartGame.getInstance().save.avatar.textures[4].setWrapping(240,240);
								KartGame.getInstance().save.avatar.textures[4].setFiltering(208,210);
							}
							if(KartGame.getInstance().save.avatar.textures[6]!=null)
							{
								KartGame.getInstance().save.avatar.textures[6].setBlending(228);
								KartGame.getInstance().save.avatar.textures[6].setWrapping(240,240);
								KartGame.getInstance().save.avatar.textures[6].setFiltering(208,210);
							}
						}
						mode2=0;
						// The avatar is rebuilt after every texture slot is set. confirmPending
						// then ignores shop input until key 983072 is pressed.
						KartGame.getInstance().save.avatar.rebuild();
						confirmPending=true;
						KartGame.getInstance().save.save();
					}
				}
				else
				{
					hideDialog();
					mode2=0;
					if(lowGoldFlag)
					{
						lowGoldFlag=false;
						setState((byte) 114);
					}
				}
			}
		}
		else if(keyHeld(32832))
		{
			// The cursor stops at the last row of the combined list. The window scrolls by a whole
			// row of 5 once the cursor reaches the 21st visible slot.
			if(tutorialStep<gridCells[0].length+gridCells[1].length-1)
			{
				tutorialStep++;
			}
			if(tutorialStep-scrollOffset2>=20)
			{
				scrollOffset2+=5;
				refreshItemSlots();
			}
			((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).setPosition(tutorialStep/5);
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(formatNumber((int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][15],(int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(getText((int) gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(keyHeld(16400))
		{
			if(tutorialStep>0)
			{
				tutorialStep--;
			}
			if(tutorialStep<scrollOffset2)
			{
				scrollOffset2-=5;
				refreshItemSlots();
			}
			((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).setPosition(tutorialStep/5);
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(formatNumber((int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][15],(int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(getText((int) gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(keyHeld(4100))
		{
			if(tutorialStep>=5)
			{
				tutorialStep-=5;
				((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).scrollUp();
			}
			if(tutorialStep<scrollOffset2)
			{
				scrollOffset2-=5;
				refreshItemSlots();
			}
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(formatNumber((int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][15],(int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(getText((int) gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(keyHeld(8448))
		{
			// Moving down by a row only happens while 5 more entries remain, so the cursor never
			// goes past the last row.
			if(tutorialStep<gridCells[0].length+gridCells[1].length-5)
			{
				tutorialStep+=5;
				((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).scrollDown();
			}
			if(tutorialStep-scrollOffset2>=20)
			{
				scrollOffset2+=5;
				refreshItemSlots();
			}
			if(tutorialStep<gridCells[0].length)
			{
				positionCursor(gridCells[0][tutorialStep][2]);
				showSlotStat((byte) gridCells[0][tutorialStep][2],true,(byte) 6);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(formatNumber((int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][15],(int) KartGame.getInstance().shopItems[gridCells[0][tutorialStep][2]][14]));
			}
			else
			{
				positionCursor(gridCells[1][tutorialStep-gridCells[0].length][0]);
				showSlotDetail((byte) (tutorialStep-gridCells[0].length),true);
				page4.findChild("ta0").font=Settings.font;
				page4.findChild("ta0").setText(getText((int) gridCells[1][tutorialStep-gridCells[0].length][8]));
			}
		}
		else if(keyHeld(786432))
		{
			setState((byte) 80);
		}
		else if(keyHeld(196640))
		{
			if(tutorialStep<gridCells[0].length)
			{
				byte num8;
				// Carried items are capped at 99. The purchase dialog allows at most 99 minus the
				// count owned, so 95 owned allows 4 more.
				if((num8= KartGame.getInstance().save.getCount(gridCells[0][tutorialStep][2]))<99)
				{
					showPurchase(1,99-num8,(byte) 2);
				}
				else
				{
					showMessage("已达携带上限",(byte) 0);
				}
			}
			else
			{
				// soldFlags[0] is indexed by the row in the second section. A value of 1 means the
				// row is already owned and cannot be bought again.
				if(KartGame.getInstance().save.soldFlags[0][this.tutorialStep-gridCells[0].length]==1)
				{
					showMessage(getText(255),(byte) 0);
				}
				else
				{
					showMessage(getText(254,getText((int) gridCells[1][tutorialStep-gridCells[0].length][1])),(byte) 1);
				}
			}
		}
		drawClouds();
	}
	private void update2(int n)
	{
		Page page4=getPage("grid");
		if(getPage("mb").visible)
		{
			if(keyHeld(196640))
			{
				hideDialog();
				if(!getPage("syn").visible)
				{
					page4.findChild("st2").visible=true;
					page4.findChild("st3").visible=true;
					page4.findChild("st4").visible=true;
				}
				if(needsRedraw)
				{
					needsRedraw=false;
					carIndex= carIndexes[tutorialStep];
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
			// The blink timer counts up to 1000 ms. st4 is shown while tutorialTimer/500 is odd,
			// so at 600 it is visible and at 300 it is hidden. A negative value or 1000 and above
			// resets it to 0.
			if(tutorialTimer>=0&&tutorialTimer<1000)
			{
				if(tutorialTimer<1000)
				{
					tutorialTimer+= n;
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
			if(keyHeld(196640))
			{
				getPage("tuto").findChild("ta3").visible=false;
				setPageVisible("tuto",false);
			}
		}
		else if(getPage("syn").visible)
		{
			if(keyHeld(196640))
			{
				// Combining needs every material, which is checked through allAffordable, plus a
				// fixed 200 gold.
				if(allAffordable&& KartGame.getInstance().save.gold>=200)
				{
					short[] recipe= KartGame.getInstance().shopItems[this.carIndexes[this.tutorialStep]];
					// Columns 16 to 23 hold four (item, amount) pairs. Each amount is taken away
					// by adding its negative.
					for(int n2=16;n2<24;n2+=2)
					{
						KartGame.getInstance().save.addItem(recipe[n2],-recipe[n2+1]);
					}
					KartGame.getInstance().save.addItem(this.carIndexes[this.tutorialStep],1);
					KartGame.getInstance().save.gold-=200;
					KartGame.getInstance().save.counts[4]++;
					KartGame.getInstance().save.save();
					page4.findChild("st6").setLabel(112,""+KartGame.getInstance().save.gold,7,10);
					setPageVisible("syn",false);
					showMessage(getText(213,getText((int) recipe[2])+getText((int) recipe[1])),(byte) 0);
					// The combine tutorial is shown only once. flags[3] is set and saved right
					// away so it does not come back.
					if(KartGame.getInstance().save.flags[3]==0)
					{
						Page page5;
						(page5=getPage("tuto")).findChild("st0").getChild(0).findChild("st0").setStyle(7);
						page5.findChild("st0").getChild(0).findChild("st1").setStyle(7);
						page5.findChild("st0").getChild(0).findChild("st4").setStyle(7);
						page5.findChild("st0").getChild(0).findChild("st6").setLabel(4,"1516",17,14);
						page5.findChild("ta3").color=6375110;
						page5.findChild("ta3").setText(getText(237));
						page5.findChild("ta3").visible=true;
						page5.findChild("st4").visible=false;
						page5.findChild("st4").color=6375110;
						page5.findChild("st4").setText("按\"5\"键继续");
						for(int n3=0;n3<3;++n3)
						{
							page5.findChild("st"+(n3+1)).visible=false;
							page5.findChild("ta"+n3).visible=false;
						}
						setPageVisible("tuto",true);
						KartGame.getInstance().save.flags[3]=1;
						KartGame.getInstance().save.save();
						tutorialTimer=-1;
						progress=0;
					}
				}
				else
				{
					if(!allAffordable)
					{
						showMessage(getText(212),(byte) 0);
						// needsRedraw makes the next dismissed dialog open state 115 for the car
						// under the cursor.
						needsRedraw=true;
					}
					else if(KartGame.getInstance().save.gold<200)
					{
						showMessage(getText(211),(byte) 0);
						lowGoldFlag=true;
					}
				}
			}
			else if(keyHeld(786432))
			{
				setPageVisible("syn",false);
				(page4=getPage("grid")).findChild("st2").visible=true;
				page4.findChild("st3").visible=true;
				page4.findChild("st4").visible=true;
			}
		}
		else if(keyHeld(32832))
		{
			// carIndexes has 42 entries, so the cursor is kept between 0 and 41. Moving down by 5
			// is only allowed below 37, which keeps the index at most 41.
			if(tutorialStep<41)
			{
				tutorialStep++;
			}
			if(tutorialStep-scrollOffset2>=20)
			{
				scrollOffset2+=5;
				refreshCarSlots();
			}
			((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).setPosition(tutorialStep/5);
			positionCursor((byte) this.carIndexes[this.tutorialStep]);
			showSlotStat((byte) this.carIndexes[this.tutorialStep],true,(byte) 8);
		}
		else if(keyHeld(16400))
		{
			if(tutorialStep>0)
			{
				tutorialStep--;
			}
			if(tutorialStep<scrollOffset2)
			{
				scrollOffset2-=5;
				refreshCarSlots();
			}
			((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).setPosition(tutorialStep/5);
			positionCursor((byte) this.carIndexes[this.tutorialStep]);
			showSlotStat((byte) this.carIndexes[this.tutorialStep],true,(byte) 8);
		}
		else if(keyHeld(4100))
		{
			if(tutorialStep>=5)
			{
				tutorialStep-=5;
				((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).scrollUp();
			}
			if(tutorialStep<scrollOffset2)
			{
				scrollOffset2-=5;
				refreshCarSlots();
			}
			positionCursor((byte) this.carIndexes[this.tutorialStep]);
			showSlotStat((byte) this.carIndexes[this.tutorialStep],true,(byte) 8);
		}
		else if(keyHeld(8448))
		{
			if(tutorialStep<37)
			{
				tutorialStep+=5;
				((ScrollBar) page4.findChild("st0").getChild(0).findChild("sb0")).scrollDown();
			}
			if(tutorialStep-scrollOffset2>=20)
			{
				scrollOffset2+=5;
				refreshCarSlots();
			}
			positionCursor((byte) this.carIndexes[this.tutorialStep]);
			showSlotStat((byte) this.carIndexes[this.tutorialStep],true,(byte) 8);
		}
		else if(keyHeld(786432))
		{
			setState((byte) 80);
		}
		else if(keyHeld(196640))
		{
			short[][] shopItems2;
			// Column 8 is the number of owned items required before the details open. The count
			// comes from countOwned(false).
			if((shopItems2= KartGame.getInstance().shopItems)[this.carIndexes[this.tutorialStep]][8]>KartGame.getInstance().save.countOwned(false))
			{
				showMessage(getText(200),(byte) 0);
			}
			else
			{
				showCarDetails(this.carIndexes[this.tutorialStep]);
			}
		}
		drawClouds();
	}
	private void buildSynthList()
	{
		// Rows longer than 16 columns carry combination materials. The array holds 42 entries, so
		// at most 42 such rows can be listed. Unused entries stay 0.
		carIndexes=new short[42];
		int ii=0;
		for(int k=0;k< KartGame.getInstance().shopItems.length;++k)
		{
			if(KartGame.getInstance().shopItems[k].length> 16)
			{
				carIndexes[ii]=(short) k;
				++ii;
			}
		}
	}
}
