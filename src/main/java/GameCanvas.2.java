import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable  {
	public static final int[] mimeIndex = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	public static int stage = 0;
	public static int charCount = 0;
	/**
	 * Triples per group: first stage, last stage, title text id. Nine groups; for example, group 1
	 * covers stages 5 to 9 and is titled by text 296.
	 */
	public static final int[] groupRanges = { 0, 4, 295, 5, 9, 296, 10, 14, 297, 15, 19, 298, 20, 24, 299, 25, 29, 300, 30, 34, 301, 35, 39, 302, 40, 44, 303 };
	public static final int[] levelStarts = { 0, 2, 10, 16, 29 };
	public static final int[][] keyMasks = {{ 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 }};
	public static int screenState;
	public static int currentScreen;
	public static int combo;
	public static final int[][] screenTable;
	public static Graphics screenGraphics;
	public static boolean hidden;
	public static int state;
	public static boolean gameOver;
	public static Image backgroundImage;
	public static Graphics bufferGraphics;
	public static boolean paused;
	public static int animationBits;
	public static long startTime;
	public static long frameDelta;
	public static boolean campaignMode;
	public int difficulty2 = 0;
	public static int fadeDirection;
	public Sprite cursorSprite;
	private static boolean blinkOn;
	public Sprite helpLayer;
	public int cursorPos2;
	public static boolean pendingDispatch;
	public Image splashImage;
	public int cursorY2;
	public String headerText;
	public String subHeaderText;
	public String footerText;
	public static int commandCode;
	public static int sessionTime;
	public int returnState;
	public static boolean loaded;
	public int nextScreen;
	public byte[] dataBuffer;
	public Sprite[] levelSprites;
	public Sprite layout;
	public static int scrollTop;
	public static int actionTimer;
	public static int hintState;
	public static int counter;
	public static int actionTimer2;
	public static int blinkPhase;
	public static int blinkTimer;
	public static int secondaryIndex;
	public static Sprite cursor;
	public static int auxValue;
	public boolean cursorVisible;
	public static int menuTick;
	public static int activeLayer;
	public static int savedCoins;
	public static int bonusState;
	public static int rowIndex;
	public static int columnIndex;
	public static int layerCount;
	public static int characterIndex;
	public static Sprite[] sprites;
	public int cursorSpeed;
	public int coins;
	public int beatPhase;
	public int delayTimer;
	public int advanceScreen;
	public int animStep;
	public static int cursorStep;
	public int animOffset;
	public long completionRatio;
	public int cursorWidth;
	public int frameOffset;
	public static int accuracyCount;
	public static int balance;
	public int frameStep;
	public static Sprite bonusSprite;
	public static int activeItem;
	public static int baseline;
	public static int panelHeight;
	public boolean endless;
	public int lastSelection;
	public int currentTier;
	public static int[] bestScores;
	public static int groupIndex;
	public static Sprite[] itemSprites;
	public static int unlockMask;
	public static boolean introSeen;
	public static int bonusTimer;
	public static boolean hasSave;
	public int scrollPosition;
	public int scrollLimit;
	public static boolean allLevelsCleared;
	public static int bonusTimerMax;
	public int bannerOffset;
	public static boolean musicOn;

	private void tick()
	{
		if (pendingDispatch)
		{
			queuePlay(0, 2);

			pendingDispatch = false;
		}
		if (gameOver)
		{
			stopPreview();
			refreshPreview();
		}
		cursorPos2++;
		if (isJustPressed(16416))
		{
			resetKeys();
			state = 6;

			setScreenState(0);
			clearHelpLayer();
			return;
		}
		drawHint();
	}

	private void drawHint()
	{
		helpLayer.draw(0, 88, 104, 0);

		// Shows the prompt for 4 ticks, then hides it for 4.
		if ((cursorPos2 >> 2 & 1) == 0) 
		{
			drawText(0, getText(5), 88, 185, 3);
		}
	}

	private void loadSplash()
	{
		loadResourceMasked("/d5", 4L);

		byte[] data = takeResource(2);
		splashImage = Image.createImage(data, 0, data.length);

		unloadResource();

		cursorY2 = 0;
		screenGraphics.setColor(0);
	}

	private void releaseSplash()
	{
		splashImage = null;
	}

	private void tickSplash()
	{
		// The splash lasts until more than 3500 frameDelta has accumulated.
		cursorY2 = ((int)(cursorY2 + frameDelta));
		if (cursorY2 > 3500)
		{
			state = 1;
		}
		drawSplash();
	}

	private void drawSplash()
	{
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 208);
		screenGraphics.drawImage(splashImage, 88, 104, 3);
	}

	private void enterState(int newState, int newSubState)
	{
		// clearText runs before state is replaced, so it still sees the old state 7 and drops the
		// loading image.
		setScreenState(-1);

		clearText();

		state = newState;
		fadeDirection = newSubState;

		if ((state == 7) && (fadeDirection == 0))
		{
			// One of ten tips, texts 426 to 435.
			headerText = getText(426 + animationBits % 10);
			subHeaderText = getText(436);
			if (campaignMode)
			{
				if (stage == 0) 
				{
					footerText = getText(276);
				}
				else
				{
					footerText = getText(stageData[stage * 6 + 0] + 277);
				}
			}
			else 
			{
				footerText = getText(277 + currentTier);
			}
		}
	}

	private void clearText()
	{
		headerText = null;
		subHeaderText = null;
		footerText = null;

		if (state == 7)
		{
			if (fadeDirection >= 0) 
			{
				sprites[4] = null;
			}
		}
		// Runs after the strings and image are nulled, so their memory can be reclaimed before the
		// next load.
		System.gc();
	}

	private void checkIntroDone()
	{
		// Leaves only after loading has finished, and only on key release, so the key that started
		// the load cannot skip the intro.
		if ((state == 7) && (fadeDirection >= 52) && isJustReleased(16416))
		{
			clearText();

			state = 8;
		}
	}

	private void drawLoading()
	{
		// Step count for a full bar. For example, fadeDirection 26 of 52 fills 88 of 176 pixels.
		int total = state == 5 ? 35 : 52;

		if ((loaded) && (sprites[4] != null) && (sprites[4].imageData != null))
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			sprites[4].draw(0, 88, 104, 0);
		}
		else
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
		}
		screenGraphics.setColor(255);
		screenGraphics.fillRect(0, 192, fadeDirection * 176 / total, 4);

		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawRect(0, 192, 175, 4);
		if (sprites[0] != null)
		{
			if (headerText != null)
			{
				// fadeDirection 52 means loading is done. The prompt then jitters by up to 3
				// pixels with animationBits.
				if ((state == 7) && (fadeDirection >= 52)) 
				{
					drawText(0, subHeaderText, 88 + (animationBits & 3), 182 + (animationBits & 3) - 4, 3);
				}
				else 
				{
					drawText(0, getText(78), 88, 156, 3);
				}
				drawText(0, footerText, 88, 52, 3);

				sprites[0].setText(headerText, 176, 208);
				sprites[0].drawTextSprite(headerText, null, 88, 104, 0, -1, 3);
			}
			else 
			{
				drawText(0, getText(78), 88, 104, 3);
			}
		}
	}

	private void renderLoading()
	{
		drawLoading();
		setScreenState(-1);

		checkIntroDone();
	}

	private void beginMenu(int mode)
	{
		commandCode = mode;
		sessionTime = 0;

		fillMeter();
		// Saved so updateMenuInput can restore this screen state when the prompt closes.
		returnState = screenState;

		setScreenState(0);

		resetKeys();
		if (state != 6) 
		{
			renderFrame();
		}
	}

	private void updateMenuInput()
	{
		if (hidden) 
		{
			sessionTime = 0;
		}
		updateGauge();
		switch (commandCode)
		{
			case 1: 
				if ((isJustReleased(16416)) || (isJustPressed(65536)))
				{
					commandCode = 5;
				}
				else 
				{
					return;
				}
				break;
			case 2: 
				updateGauge();
				if (isJustPressed(3332))
				{
					sessionTime += 1;
					// Toggles sessionTime between 0 and 1.
					sessionTime &= 1;

					return;
				}
				if (isJustReleased(81952))
				{
					// sessionTime 1 chooses command 3 and 0 chooses command 4. Either way, the
					// screen saved in beginMenu is restored below.
					if (sessionTime != 0)
					{
						commandCode = 3;
					}
					else 
					{
						commandCode = 4;
					}
					break;
				}
				return;
			case 3: 
			case 4: 
			case 5: 
				break;
			default:
				return;
		}
		setScreenState(returnState);
	}

	private void drawPanel(int textId, boolean large)
	{
		int top;
		int extra;
		if (large)
		{
			top = 104 - (sprites[0].getHeight() + sprites[0].spacing);
			extra = 5 + (sprites[0].getHeight() + sprites[0].spacing);
		}
		else
		{
			top = 162 - layout.getFrameHeight(1);
			extra = 0;
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, top, 176, panelHeight + extra);
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawRect(0, top, 175, panelHeight + extra);
		if ((panelHeight == 46) && (textId != -1))
		{
			if (large && ((commandCode == 2) || (commandCode == 3) || (commandCode == 4)))
			{
				drawWrappedText(0, getPanelText(textId), 88, top + (sprites[0].getHeight() + sprites[0].spacing) + 6, 172, 42, 0);
				return;
			}
			drawWrappedText(0, getPanelText(textId), 88, top + ((panelHeight + extra) >> 1), 172, panelHeight + extra, 0);
		}
	}

	private void drawPanelFooter(int panelId)
	{
		if (commandCode != 3) 
		{
			drawPanel(panelId, true);
		}
		if (panelHeight != 46) 
		{
			return;
		}
		if (commandCode == 2)
		{
			int rowY;
			int textWidth;
			if (sessionTime == 0)
			{
				rowY = 109 + ((sprites[0].getHeight() + sprites[0].spacing) << 1) + ((sprites[0].getHeight() + sprites[0].spacing) >> 2);
				textWidth = loadSprite(getText(309), sprites[0]);
			}
			else
			{
				rowY = 109 + (sprites[0].getHeight() + sprites[0].spacing) * 3 + ((sprites[0].getHeight() + sprites[0].spacing) >> 2);
				textWidth = loadSprite(getText(308), sprites[0]);
			}
			// Subtracting comes before the shift, so the arrow sits half the free width from the
			// left. For example, text width 60 and frame width 8 give x 54.
			sprites[3].draw(3 + blinkPhase, 176 - textWidth - sprites[3].getFrameWidth(3) >> 1, rowY, 0);
			sprites[3].draw(5 + blinkPhase, 176 + textWidth + sprites[3].getFrameWidth(5) >> 1, rowY, 0);

			if (state == 6)
			{
				drawText(0, getText(309), 88, 109 + ((sprites[0].getHeight() + sprites[0].spacing) << 1) + ((sprites[0].getHeight() + sprites[0].spacing) >> 2), 3);
				drawText(0, getText(308), 88, 109 + (sprites[0].getHeight() + sprites[0].spacing) * 3 + ((sprites[0].getHeight() + sprites[0].spacing) >> 2), 3);
			}
			else
			{
				drawText(0, getText(77), 88, 109 + ((sprites[0].getHeight() + sprites[0].spacing) << 1) + ((sprites[0].getHeight() + sprites[0].spacing) >> 2), 3);
				drawText(0, getText(76), 88, 109 + (sprites[0].getHeight() + sprites[0].spacing) * 3 + ((sprites[0].getHeight() + sprites[0].spacing) >> 2), 3);
			}
		}
	}

	private void handleIntro()
	{
		if (isJustPressed(32768))
		{
			state = 5;

			musicOn = (false);

			return;
		}
		if (isJustPressed(81952))
		{
			state = 5;

			musicOn = (true);

			return;
		}
		drawIntroScreen();
	}

	private static void drawIntroScreen()
	{
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 208);

		drawText(0, getText(6), 88, 104, 3);

		// Anchors are Graphics constants: 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so the labels
		// sit in the bottom corners.
		drawText(0, getText(7), 0, 205, 17 + 19);
		drawText(0, getText(8), 176, 205, 18 + 22);
	}

	private static void startIntro()
	{
		state = 7;

		fadeDirection = 0;
	}

	private void refreshPreview()
	{
		if ((currentScreen == 7) || (currentScreen == 9)) 
		{
			// Screen 7 previews the track for combo, screen 9 the one for currentTier, and other
			// screens the track of the selected stage.
			if (currentScreen != 9) 
			{
				loadTrack(combo);
				queuePlay(0, combo);
			}
			else 
			{
				loadTrack(currentTier);
				queuePlay(0, currentTier);
			}
		}
		else 
		{
			loadTrack(stageData[stage * 6 + 0]);
			queuePlay(0, stageData[stage * 6 + 0]);
		}
	}

	private void stopPreview()
	{
		stopTrack();
		closeTrack();

		unloadTrack(stageData[stage * 6 + 0]);

		stopMusic();

		initLayers();
	}

	private void updateMenuSelect()
	{
		if (isJustPressed(2304))
		{
			// Stopped before stage changes so the previous stage's track is the one unloaded.
			stopPreview();
			stage += 1;
			// Wraps within the current group: stepping past the last stage returns to its first,
			// and the reverse below.
			if (stage > groupRanges[charCount * 3 + 1]) 
			{
				stage = groupRanges[charCount * 3 + 0];
			}
			refreshPreview();
		}
		else if (isJustPressed(1028))
		{
			stopPreview();
			stage -= 1;
			if (stage < groupRanges[charCount * 3 + 0]) 
			{
				stage = groupRanges[charCount * 3 + 1];
			}
			refreshPreview();
		}
		else if (isJustPressed(8256))
		{
			charCount += 1;
			if (charCount >= groupRanges.length / 3) 
			{
				charCount = 0;
			}
			stopPreview();
			stage = groupRanges[charCount * 3 + 0];
			refreshPreview();
		}
		else if (isJustPressed(4112))
		{
			charCount -= 1;
			if (charCount < 0) 
			{
				charCount = groupRanges.length / 3 - 1;
			}
			stopPreview();
			stage = groupRanges[charCount * 3 + 0];
			refreshPreview();
		}
		else if (isJustReleased(16416) || isJustPressed(32768))
		{
			stopPreview();
			startIntro();
		}
		// Checked even after a branch above ran. Negating fadeDirection leaves state 7 with a
		// negative value, so clearText keeps sprites[4].
		if (isJustPressed(65536))
		{
			fadeDirection *= -1;

			state = 5;

			stopPreview();
			return;
		}
		if (state == 9) 
		{
			drawGroupList();
		}
	}

	private static void drawGroupList()
	{
		int height;
		int total = (height = screenGraphics.getFont().getHeight()) * (groupRanges[charCount * 3 + 1] - groupRanges[charCount * 3 + 0] + 1);
		// Centres the list on y 104. For example, font height 12 and 5 stages give total 60 and a
		// start y of 74.
		int y = 104 - (total >> 1);
		int boxHeight = total + (height >> 1);
		int titleY = y - height;

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 208);

		screenGraphics.setColor(0);
		screenGraphics.fillRect(2, titleY, 171, boxHeight);
		screenGraphics.fillRect(2, titleY - height * 2, 171, height * 3 / 2);

		screenGraphics.setColor(0xFF00FF);
		screenGraphics.drawRect(2, titleY, 171, boxHeight);
		screenGraphics.drawRect(2, titleY - height * 2, 171, height * 3 / 2);

		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawString(getText(groupRanges[charCount * 3 + 2]), 88, titleY - height, 17 + 16);
		for (int i = groupRanges[charCount * 3 + 0]; i <= groupRanges[charCount * 3 + 1]; i++)
		{
			if (i == stage) 
			{
				screenGraphics.setColor(0xFFFF00);
			}
			else 
			{
				screenGraphics.setColor(0xFFFFFF);
			}

			screenGraphics.drawString(getText(stageData[i * 6 + 0] + 277), 88, y, 17 + 16);
			y += height;
		}
		sprites[3].draw(5, sprites[3].getFrameWidth(3), 104, 0);
		sprites[3].draw(3, 176 - sprites[3].getFrameWidth(5), 104, 0);
	}

	/**
	 * Performs one slice of loading per call and returns the next step, so the caller can redraw
	 * the progress bar between slices. A case may add to step to skip ahead.
	 */
	private int runLoadStep(int step)
	{
		switch (step)
		{
			case 1: 
				if (sprites[4] != null) 
				{
					// Plus the increment below, this resumes at step 4, skipping the reload of the
					// already-built sprites[4].
					step += 2;
				}
				loadResourceMasked("/d5", 1L);
				break;
			case 2: 
				sprites[4] = new Sprite();
				sprites[4].load(takeResource(0), 0);
				break;
			case 3: 
				sprites[4].setClip(0, 0, -1, -1);
				sprites[4].update();

				unloadResource();
				break;
			case 4: 
				loadResource("/d0");
				break;
			case 5: 
				sprites[1] = new Sprite();
				sprites[2] = new Sprite();

				dataBuffer = takeResource(0);
				sprites[1].load(takeResource(2), 0);
				Sprite.setSource(dataBuffer);
				Sprite.anchorX = 88;
				sprites[2].load(takeResource(3), 0);
				Sprite.setSource(dataBuffer);
				Sprite.anchorX = 88;
				sprites[2].spacing = 2;

				unloadResource();
				break;
			case 6: 
				loadResource("/d5");
				// Menu rows after the 3 header slots hold two ints per entry, so one level sprite
				// is made per entry.
				levelSprites = new Sprite[screenTable[1].length - 3 >> 1];
				break;
			case 7: 
			case 8: 
			case 9: 
				// Splits the sprites into three runs with no gap or overlap. For 5 sprites, steps
				// 7, 8 and 9 build indices 0, 1-2 and 3-4.
				for (int j = levelSprites.length * (step - 7) / 3; j < levelSprites.length * (step - 6) / 3; j++)
				{
					levelSprites[j] = new Sprite();
					levelSprites[j].load(takeResource(3 + j), 0);
					levelSprites[j].setClip(0, 0, -1, -1);
					levelSprites[j].update();
				}
				break;
			case 10: 
				layout = new Sprite();
				layout.load(takeResource(8), 0);
				break;
			case 11: 
				layout.setClip(0, 0, -1, -1);
				layout.update();

				unloadResource();
				break;
			case 12: 
				itemSprites = new Sprite[23];
				loadResource("/d7");
				break;
			case 13: 
			case 14: 
			case 15: 
			case 16: 
			case 17: 
				// Fifths of 23 sprites: 0-3, 4-8, 9-12, 13-17, 18-22.
				for (int j = 23 * (step - 13) / 5; j < 23 * (step - 12) / 5; j++)
				{
					itemSprites[j] = new Sprite();
					itemSprites[j].load(takeResource(0 + j), 0);
				}
				break;
			case 18: 
				unloadResource();
				break;
			case 19: 
			case 20: 
			case 21: 
			case 22: 
			case 23: 
				// Each stage takes 6 ints. Slot 4 is an item sprite index, or -1 when the stage
				// has none.
				for (int j = stageData.length / 6 * (step - 19) / 5; j < stageData.length / 6 * (step - 18) / 5; j++)
				{
					if (stageData[j * 6 + 4] == -1) {
						continue;
					}
					itemSprites[stageData[j * 6 + 4]].setClip(1, 0, -1, -1);
					itemSprites[stageData[j * 6 + 4]].setClip(0, 0, -1, -1);
					// Frame 0 when the item's bit is set in unlockMask, frame 1 otherwise. Indices
					// stay below 23, so the bit fits in an int.
					if ((unlockMask & 1 << stageData[j * 6 + 4]) != 0) 
					{
						itemSprites[stageData[j * 6 + 4]].setFrame(0);
					}
					else 
					{
						itemSprites[stageData[j * 6 + 4]].setFrame(1);
					}
					itemSprites[stageData[j * 6 + 4]].update();
				}
				break;
			case 24: 
				sprites[1].setClip(0, 0, -1, -1);
				sprites[1].setClip(1, 0, -1, -1);

				scrollTop = 0;
				actionTimer = -1;
				actionTimer2 = -1;
				blinkPhase = 0;
				blinkTimer = 0;
				cursorVisible = false;
				cursor = null;
				break;
			case 25: 
				loadResourceMasked("/d5", 512L);
				break;
			case 26: 
				bonusSprite = new Sprite();
				bonusSprite.load(takeResource(9), 0);
				break;
			case 27: 
				bonusSprite.setClip(0, 0, -1, -1);
				bonusSprite.update();
				baseline = -bonusSprite.getFrameWidth(0);

				unloadResource();

				panelHeight = 2;
				activeItem = -1;
				break;
			case 28: 
				if (!allLevelsCleared)
				{
					// Plus the increment, this returns 32. Step 32 has no case, so steps 29 to 31
					// are skipped.
					step += 3;
					break;
				}
				// Reads as 1 << (7 + characterIndex). The mask bit matches the index passed to
				// takeResource in step 29, as 4L pairs with 2 in loadSplash and 512L with 9 in
				// step 26.
				loadResourceMasked("/d1", (long) (1 << 7 + characterIndex));
				break;
			case 29: 
				cursor = new Sprite();
				cursor.load(takeResource(7 + characterIndex), 0);

				unloadResource();
				break;
			case 30: 
				cursor.setClip(0, 0, -1, -1);
				cursor.update();

				bonusTimerMax = 0;
				break;
			case 31: 
				setParticleLife();
				initParticles();
				bannerOffset = 0;
				break;

			case 33: 
				if (!loaded) 
				{
					loadTrack(2);

					switchTrack(2);
				}
				else
				{
					loadTrack(stageData[stage * 6 + 0]);

					switchTrack(stageData[stage * 6 + 0]);
				}
				break;
			case 34: 
				// nextScreen -1 means screen 0. The value is consumed here so the next load starts
				// from screen 0 again.
				if (nextScreen == -1) 
				{
					queuePlayScreen(0);
				}
				else {
					queuePlayScreen(nextScreen);
				}
				nextScreen = -1;

				if (loaded) 
				{
					queuePlay(0, stageData[stage * 6 + 0]);
				}
				break;
		}
		step += 1;

		return step;
	}

	private void clearAll()
	{
		clearResources();

		stopPreview();

		System.gc();

		stopMusic();
	}

	private void handleDispatch()
	{
		switch (currentScreen)
		{
			case 0: 
				// 101 marks the entry that wipes the save and starts a fresh load.
				if (screenTable[currentScreen][3 + combo * 2 + 0] == 101)
				{
					hasSave = (false);

					saveGame();

					System.gc();
					LoadingScreen.reset();

					LoadingScreen.start(getText(78), difficulty2);

					setScreenState(20);

					state = 13;
				}
				break;
			// Falls through on purpose. Screen 9 clears campaignMode, screen 2 sets it, and screen
			// 3 leaves it as is.
			case 9: 
				campaignMode = false;
			case 2: 
			case 3: 
				if (currentScreen == 2) 
				{
					campaignMode = true;
				}
				enterState(7, 0);
				return;
		}
	}

	private void tryUpdateScreen()
	{
		if (state != 6)
		{
			return;
		}
		updateScreen();
	}

	private void clearResources()
	{
		sprites[1] = null;
		sprites[2] = null;
		dataBuffer = null;
		levelSprites = null;
		layout = null;
		cursorVisible = (false);
		cursor = null;
		clearLevelIcons();
		resetMeter();
	}

	private void queuePlayScreen(int screen)
	{
		currentScreen = screen;

		combo = 0;
		scrollTop = 0;
		menuTick = 0;
		resetKeys();

		fillMeter();
		if (screenTable[currentScreen][0] != -1) 
		{
			setScreenState(2);
			if (charCount == -1)
			{
				charCount = 0;
				stage = 0;
			}
			if ((currentScreen == 5) || (currentScreen == 12) || (currentScreen == 11)) 
			{
				setScreenState(3);
			}
			if (currentScreen == 8) 
			{
				campaignMode = false;
			}
			if (stage == -1) 
			{
				stage = 0;
			}
			if (currentScreen == 1)
			{
				combo = 0;
				if (actionTimer == -1) 
				{
					actionTimer = 0;
				}
				secondaryIndex = 0;

				cursor = null;
			}
			if ((currentScreen == 2) && (groupIndex == 0) && (!endless)) 
			{
				combo = 0;
			}
			if (currentScreen == 2)
			{
				updatePageComplete();

				for (int i = groupRanges[groupIndex * 3 + 0]; i <= groupRanges[groupIndex * 3 + 1]; i++) 
				{
					if (bestScores[i] == 0)
					{
						stage = i;

						break;
					}
				}
				combo = (stage - groupRanges[charCount * 3 + 0]);
				// Keeps the selected row inside a 3-row window. For example, combo 5 with
				// scrollTop 0 gives scrollTop 3, showing rows 3 to 5.
				if (combo - scrollTop >= 3) 
				{
					scrollTop = (combo - 3 + 1);
				}
				// At 1000, tickDelay starts the preview on its next call.
				actionTimer = 1000;

				setScreenState(2);
			}
		}
		else if (state == 6)
		{
			setScreenState(0);
		}
		if (currentScreen == 4)
		{
			if ((!introSeen) || (bonusTimer == 0)) 
			{
				enterLevel(402);
			}
			if ((activeItem < 402) || (activeItem > 410)) 
			{
				enterLevel(411 + animationBits % 4);
			}
		}
		else if (currentScreen == 11) 
		{
			resetPaging();

			setScreenState(3);
		}
		else if (currentScreen == 12) 
		{
			resetSelection();

			setScreenState(3);
		}
		else if (currentScreen == 10) 
		{
			enterLevel(-1);
		}
		else if ((currentScreen != 1) && (currentScreen != 3) && (currentScreen != 5) && (currentScreen != 0) && (currentScreen != 2) && (currentScreen != 8)) 
		{
			enterLevel(screenTable[currentScreen][1]);
		}
		else
		{
			if (currentScreen == 2)
			{
				enterLevel(0);
			}
			else
			{
				hintState = 0;
				enterLevel(-1);

				if (currentScreen == 3)
				{
					if (completionRatio != -1L)
					{
						coins = 0;

						bonusState = 2;
					}
					else
					{
						// balance must be non-zero here, or the division throws
						// ArithmeticException. For example, 17 of 20 gives 85 percent, which earns
						// counter 3.
						int percent = accuracyCount * 100 / balance;

						savedCoins = coins;

						bonusState = 0;
						if (percent >= 90) 
						{
							counter = 4;
						}
						else if (percent >= 80) 
						{
							counter = 3;
						}
						else if (percent >= 50) 
						{
							counter = 2;
						}
						else if (percent >= 30)
						{
							counter = 1;
						}
						else 
						{
							counter = 0;
						}
					}
				}
			}
		}
		if (currentScreen == 0)
		{
			if (LoadingScreen.optionAvailable) 
			{
				// Slot 11 is entry 4's text id (3 + 4*2). handleDispatch looks for 101 there, so
				// -1 makes that entry do nothing.
				screenTable[currentScreen][11] = 101;
			} else {
				screenTable[currentScreen][11] = -1;
			}
			characterIndex = -1;
		}
	}

	private void tickDelay()
	{
		// actionTimer -1 means no preview is pending. Otherwise the preview restarts once 1000 has
		// accumulated.
		if (((currentScreen == 2) || (currentScreen == 7) || (currentScreen == 9)) && (actionTimer > -1))
		{
			actionTimer += (int)frameDelta;
			if (actionTimer >= 1000)
			{
				actionTimer = -1;

				stopPreview();
				refreshPreview();
			}
		}
	}

	private void advanceFromMenu()
	{
		if (currentScreen == 8) 
		{
			lastSelection = combo;
		}
		if ((characterIndex != -1) && (screenTable[currentScreen][3 + combo * 2 + 1] == 1) && (campaignMode)) {
			for (int i = groupRanges[groupIndex * 3 + 0]; i <= groupRanges[groupIndex * 3 + 1]; i++)
			{
				if (bestScores[i] == 0)
				{
					stage = i;

					break;
				}
			}
			// If the last group has no unbeaten stage, stage is pinned to its final stage.
			if ((stage < groupRanges[groupIndex * 3 + 0]) && (groupIndex == groupRanges.length / 3 - 1))
			{
				stage = groupRanges[groupIndex * 3 + 1];
			}
			// charCount only grows here, tracking the furthest group reached.
			if (groupIndex > charCount) 
			{
				charCount = groupIndex;
			}
			queuePlayScreen(4);

			return;
		}
		queuePlayScreen(screenTable[currentScreen][3 + combo * 2 + 1]);
	}

	private void exitToTitle()
	{
		saveGame();

		stopMusic();
		initLayers();

		state = -1;
	}

	private void startNewGame()
	{
		setScreenState(20);
		stopMusic();
		stopPreview();
		clearResources();
		hasSave = (false);

		saveGame();

		System.gc();
		LoadingScreen.reset();

		LoadingScreen.start(getText(78), difficulty2);

		state = 13;
	}
}
