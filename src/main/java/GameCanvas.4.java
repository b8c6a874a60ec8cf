import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int stage = 0;
    public static final int[] frameRanges = {0, 4, 295, 5, 9, 296, 10, 14, 297, 15, 19, 298, 20, 24, 299, 25, 29, 300, 30, 34,
            301, 35, 39, 302, 40, 44, 303};
    /**
     * Stages that begin a hint set; a stage's position in this array is its hint set number.
     */
    public static final int[] levelStarts = {0, 2, 10, 16, 29};
    public static final int[] animFrames = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] laneOffsets = {0, 9, 18, 29};
    public static int pendingScreen;
    public static int previousScreen;
    public static int screenTransition;
    public static final int[][] layoutTable;
    public static Graphics screenGraphics;
    public static boolean sizeChanged;
    public static int appState;
    public static boolean resumed;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics displayGraphics;
    public static int[] pixelBuffer;
    public static int[] scratchBuffer;
    public static boolean vibrationEnabled;
    public static long lastFrameTime;
    public static long frameDelta;
    public static boolean campaignMode;
    public static int messageDuration;
    public static int keyStates;
    public Sprite activeSprite;
    public static int keysPressed;
    public static int keysReleased;
    public long scoreTimer;
    public int pauseTimer;
    public static int menuResult;
    public int nextAction;
    public byte[] levelBytes;
    public static int cursorX;
    public static int cursorY;
    public static int scrollOffset;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int delayCounter;
    public static int pauseLock;
    public static int loadProgress;
    public static int configIndex;
    public static Sprite[] sprites;
    public int savedVolume;
    public int score;
    public int lastMissLane;
    public int missFlash;
    public long nextVibrateTime;
    public int shakeOffset;
    public int[] cooldownTimers;
    public static boolean muteEnabled;
    public static boolean newUnlock;
    public int[] noteTypes;
    public int noteCount;
    public static int gameState;
    public int stateBeforePause;
    public int introTimer;
    public int iconStep;
    public int iconDirection;
    public static int textVariant;
    public static int roundPhase;
    public int roundTimer;
    public static int introPhase;
    public int hintPage;
    public int hintSet;
    public int showHints;
    public int itemX;
    public int itemY;
    public int itemWidth;
    public int itemSize;
    public int unitSize;
    public int streak;
    public int bestStreak;
    public static long songPosition;
    public long failedAt;
    public boolean roundDone;
    public static boolean feverActive;
    public int cellValue;
    public short[] noteGrid;
    public int[] laneTimes;
    public byte[] hitFlags;
    public byte[] hitResult;
    public byte[] holdFlags;
    public byte[] laneLevels;
    public byte[] laneStates;
    public int beatInterval;
    public int missCount;
    public static int hitNotes;
    public int okCount;
    public int perfectCount;
    public int goodCount;
    public int badCount;
    public int missedNotes;
    public static int totalNotes;
    public int maxCombo;
    public int combo = 0;
    public int lifeRank;
    public int comboMultiplier;
    public int feverMultiplier;
    public static int life;
    public int lifeProgress;
    public int energy;
    public int feverTimer;
    public static int bonusCount;
    public static int bonusLane;
    public int bonusTimer;
    public long holdStart;
    public static int currentNote;
    public int noteSpeed;
    public static boolean audible;
    public static int restartState;
    public int hasHoldNotes;
    public static int[] gameConfig;
    public int lifeSteps;
    public int lifeBarUnit;
    public static boolean hintShown;
    public static int statusMessage;
    public static int laneBaseY;
    public static int missStreak;
    public int menuSelection;
    public int effectTimer;
    public int flashTimer;
    public int effectFrame;
    public int effectId;
    public int effectX;
    public static int pauseSubmenu;
    public static int menuTop;
    public static int menuItems;
    public static int menuCursor;
    public static int menuOffset;
    public static int menuCount;
    public static int menuScroll;
    public static int textScroll;
    public static int textLines;
    public static int pageIndex;
    public static int pageCount;
    public boolean energyLocked;
    public int holdLane;
    public int difficulty;
    public int tier;
    public static int[] highScores;
    public static int unlockedMask;
    public static int optionIndex;
    public static int introSeen;
    public static int sensitivity;
    public static int optionValue;
    public static int optionCount;
    public static int selectedTrack;
    public int hintIndex;
    public static int storyFlag;
    public static boolean allLevelsCleared;
    public static boolean musicOn;
    public static int volume;
    public static int replayCount;

	// Alternates the shake offset sign each frame and lets it decay to the idle value -20.
	private void updateShake() {
		if (shakeOffset != -20) {
			// Worked from 3, the offset runs 3, -3, 2, -2, 1, -1, and then 0 turns into the idle
			// value -20.
			shakeOffset = -shakeOffset;
			if (shakeOffset > 0)
				shakeOffset--;
			if (shakeOffset == 0)
				shakeOffset = -20;
		}
	}

	/**
	 * Paired with shakeScreen1, which moves the origin back by the same amount. The value -20
	 * means no shake, so no translation is applied.
	 */
	private void shakeScreen0() {
		if (shakeOffset != -20)
			screenGraphics.translate(shakeOffset, 0);
	}

	private void shakeScreen1() {
		if (shakeOffset != -20)
			screenGraphics.translate(-shakeOffset, 0);
	}

	private void startGame() {
		gameState = 4;
		currentNote = -1;

		resetNoteCursor();
		savedVolume = volume;
		if (failedAt == -1L) {
			setParticleLife();
			initParticles();
		} else
			statusMessage = 8;

		roundTimer = 0;
		if (hintSet != -1)
			hintPage = 4;
		roundPhase = 1;
	}

	private void updateRound() {
		if (gameState == 5) {
			finishRound();
			return;
		}
		// The first phase skips the timeout and beat checks.
		if (roundPhase != 1) {
			checkTimeout();
			updateBeat();
		}

		switch (roundPhase) {
		case 1:
			updateGame();
			roundTimer += frameDelta;

			// Phase 1 lasts up to 5000 ms or until a key in mask 16416 is released.
			if (roundTimer > 5000 || isJustReleased(16416)) {
				roundPhase = 2;
				return;
			}
			break;
		case 2:
			clearGrid();
			effectId = -1;
			if (failedAt == -1L) {
				statusMessage = 7;
			}
			roundPhase = 3;
			return;

		case 3:
			// Phase 3 never advances itself; it only holds the timer at zero.
			roundTimer = 0;
			return;

		case 4:
			// Fade the music out
			if (isMusicPlaying() && volume > 0)
				setVolume(volume - 1);
			roundTimer += frameDelta;

			// Volume drops one step per frame. A cleared round waits up to 5000 ms and a failed
			// one 2500 ms; silence or the skip key ends the wait early.
			if (failedAt == -1L && roundTimer >= 5000 || failedAt != -1L && roundTimer >= 2500
					|| volume == 0 || isJustReleased(16416)) {
				setVolume(0);
				// Only a cleared round shows effect 51, for up to 1250 ms in phase 5. A failed
				// round goes straight to phase 6.
				if (failedAt == -1L) {
					effectId = 51;
					roundPhase = 5;
					roundTimer = 0;
					return;
				}
				roundPhase = 6;
				return;
			}
			break;
		case 5:
			roundTimer += frameDelta;

			if (roundTimer > 1250 || isJustReleased(16416)) {
				roundPhase = 6;
				effectId = -1;
				roundTimer = 0;
				return;
			}
			break;
		case 6:
			leaveRound();
			break;
		}
	}

	private void finishRound() {
		introSeen = 1;
		if (!isMusicPlaying() && !isMusicPlaying()) {
			setVolume(savedVolume);
			if (failedAt == -1L) {
				// On a first clear, entry 4 of the stage's six-value record names a level bit to
				// unlock. A value of -1 means nothing is unlocked.
				if (campaignMode) {
					if (highScores[stage] == 0 && levelData[stage * 6 + 4] != -1
							&& (unlockedMask & 1 << levelData[stage * 6 + 4]) == 0) {
						unlockedMask |= 1 << levelData[stage * 6 + 4];
						newUnlock = true;
					}

					if (highScores[stage] == 0) {
						int cleared = 0;
						for (int i = 0; i < levelData.length / 6; i++)
							if (highScores[i] > 0)
								cleared++;
						// The current stage still has a zero score at this point, so a count of
						// one less than the level total means this clear is the last missing one.
						if (cleared == levelData.length / 6 - 1)
							allLevelsCleared = true;
					}

					// The stored value is the truncated percentage of notes hit: 150 of 200 gives
					// 75. With N = levelData.length / 6, entries 0..N-1 hold percentages, stage +
					// N holds best scores, and free play uses 2N + difficulty * 8 + tier.
					if (highScores[stage] < hitNotes * 100 / totalNotes)
						highScores[stage] = hitNotes * 100 / totalNotes;
					if (highScores[stage + levelData.length / 6] < score)
						highScores[stage + levelData.length / 6] = score;
				} else if (highScores[(levelData.length / 6 << 1) + difficulty * 8 + tier] < score) {
					highScores[(levelData.length / 6 << 1) + difficulty * 8 + tier] = score;
				}
			}

			nextAction = 3;
			showMessage(7, -messageDuration);
		} else {
			stopMusic();
		}
		closeRound();
	}

	private void chooseLevel() {
		hintSet = -1;
		hintPage = 0;

		if (campaignMode) {
			// In campaign, hints appear only on stages listed in levelStarts, and hintSet is the
			// matching index.
			for (int i = 0; i < levelStarts.length; i++)
				if (levelStarts[i] == stage) {
					if (introSeen == 0) {
						// A value of -1 asks resetState to start the hint pages at 0 in intro
						// phase 1.
						hintPage = -1;
						showHints = 1;
					}
					hintSet = i;
					introSeen = 1;

					saveGame();
					return;
				}
		}
		if (introSeen == 0) {
			showHints = 1;
			hintPage = -1;
			hintSet = 0;
			introSeen = 1;

			saveGame();
		}
	}

	private void updateComboTimer() {
		introTimer += frameDelta;
		// Each hint page shows for 3500 ms, and after four pages the intro moves on.
		if (introTimer >= 3500) {
			hintPage++;
			introTimer = 0;

			if (hintPage >= 4)
				introPhase = 2;
		}
	}

	private void drawResultBox() {
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 52, 176, 46);
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawRect(0, 52, 175, 46);

		// Page 4 is past the last hint, so the intro draws only the empty box.
		if (hintPage >= 4 && gameState == 1)
			return;

		drawCenteredText(0, getText(57 + hintPage), 88, 75, 172, 42, 0);
		if (gameState == 1)
			drawText(0, getText(62), 88, 98
					+ (sprites[0].getHeight() + sprites[0].offsetY), 3);
	}

	private void drawIconRow() {
		for (int i = -2; i <= 2; i++) {
			itemX = 88 + i * sprites[5].getFrameWidth(14);

			if (hasHoldNotes == 0 && (i == -2 || i == 2)) {
				// Without hold notes, the two outer lanes use the second-to-last frame.
				sprites[5].setFrame(sprites[5].frameCount - 2);
				sprites[5].draw(23, itemX, laneBaseY, 0);
			} else {
				sprites[5].setFrame(i + 2);
				sprites[5].draw(23, itemX, laneBaseY, 0);

				// (textVariant + 1) & 1 picks texts 68-72 for an even variant and 63-67 for an odd
				// one.
				if (blinkPhase == 0)
					drawTextWith(1, sprites[1],
							getText(63 + i + 2 + 5 * (textVariant + 1 & 1)), itemX, laneBaseY - 5, 3);
			}
		}
	}

	private void drawStatusIcon(int index) {
		if (gameState == 3)
			return;

		if (laneLevels[index] == 0
				&& ((noteGrid[102] >> 12 - (index << 1)) & 3) == 0)
			return;

		drawTextWith(1, sprites[1], getText(63 + index + 5 * (textVariant + 1 & 1)),
				88 + (index - 2) * sprites[5].getFrameWidth(14), laneBaseY - 5, 3);
	}

	private void updateIntro() {
		switch (introPhase) {
		case 1:
			updateComboTimer();
			renderFrame();
			drawResultBox();
			drawIconRow();

			if (isJustPressed(32768) || isJustReleased(16416)) {
				introPhase = 2;
				return;
			}
			break;
		case 2:
			iconStep = 0;
			iconDirection = 1;
			introTimer = 0;
			introPhase = 3;

			sprites[1].offsetY = 0;

			renderFrame();
			return;
		case 3:
			renderFrame();
			return;
		case 4:
			introTimer += frameDelta;

			// iconStep climbs every 100 ms up to 5, then falls back to -1, where it stops.
			if (iconStep != -1 && introTimer >= 100) {
				iconStep += iconDirection;

				if (iconStep == 5)
					iconDirection = -1;
				introTimer = 0;
			}

			updateGame();
			updateLanes();
			renderFrame();
			updateTutorial();
			break;
		}
	}

	private void drawIntroIcons() {
		if (introPhase == 4) {
			for (int j = -2; j <= 2; j++) {
				if (iconStep >= j + 2) {
					itemX = 88 + j * sprites[5].getFrameWidth(14);
					sprites[5].setFrame(j + 2);
					sprites[5].draw(14, 88 + j * sprites[5].getFrameWidth(14), laneBaseY, 0);
				} else if (iconDirection == -1) {
					itemX = 88 + j * sprites[5].getFrameWidth(14);

					if (hasHoldNotes == 0 && (j == -2 || j == 2))
						sprites[5].setFrame(sprites[5].frameCount - 2);
					else
						sprites[5].setFrame(j + 2);

					sprites[5].draw(23, itemX, laneBaseY, 0);
				}
			}
		}
	}

	private void resetLevel() {
		resetKeys();

		for (int i = 0; i < 5; i++) {
			hitFlags[i] = 0;
		}

		if (stateBeforePause != 1) {
			if (musicOn) {
				if (savedVolume > 0)
					setVolume(savedVolume);

				// Only states below 4 requeue the track, so round-ending states stay silent. A
				// paused intro just rewinds to -1500 ms.
				if (stateBeforePause < 4) {
					if (campaignMode)
						queuePlay(0, levelData[stage * 6 + 0]);
					else
						queuePlay(0, tier);
					Thread.yield();
				}
			}
		} else
			songPosition = -1500L;

		setScreenState(4);
		gameState = stateBeforePause;
	}

	private void runFrame() {
		if (appState != 8)
			return;

		if (pendingScreen == -1) {
			setScreenState(4);
		}

		// After a size change or resume the tracks are reapplied, and play pauses unless it is
		// already paused.
		if (sizeChanged || resumed) {
			System.gc();

			renderFrame();
			resetFlash();
			if (campaignMode) {
				applyTrack(levelData[stage * 6 + 0]);
				applyMix(levelData[stage * 6 + 0]);
			} else {
				applyTrack(tier);
				applyMix(tier);
			}

			if (gameState != 3)
				enterResultState();
		}

		blinkTimer += frameDelta;

		if (blinkTimer >= 500) {
			// The blink phase toggles between 0 and 1 every 500 ms.
			blinkPhase = blinkPhase + 1 & 1;
			blinkTimer = 0;
		}

		if (pauseLock == 0)
			switch (gameState) {
			case 1:
				updateIntro();
				break;

			case 2:
				updateGame();
				updateLanes();
				updateCooldowns();
				updateSlowMotion();
				updateShake();
				renderFrame();
				updateParticles();
				break;

			// Pause menu
			case 3:
				switch (pauseSubmenu) {
				case 1:
					resetInput();
					updateHelpScreen();
					handleMenuInputEx();

					if (isJustPressed(32768)) {
						System.gc();
						setScreenState(2);
						renderFrame();
						resetInput();
						pauseSubmenu = 0;
					}
					break;

				case 2:
					updateCampaign();
					resetScroll();

					// menuResult 2 plays a cue, 3 confirms, and 4 returns to the main pause menu.
					if (menuResult == 2) {
						playCue(75);
						break;
					}
					if (menuResult == 3) {
						saveGame();
						showMessage(7, -messageDuration);
						if (campaignMode) {
							nextAction = 2;
							storyFlag = 1;
							return;
						}
						nextAction = 7;
						return;
					}
					if (menuResult == 4) {
						pauseSubmenu = 0;
						renderFrame();
						resetScroll();
					}
					break;

				case 3:
					updateCampaign();
					resetScroll();

					if (menuResult == 2) {
						playCue(73);
						break;
					}
					if (menuResult == 3) {
						endIntro();
						return;
					}
					if (menuResult == 4) {
						pauseSubmenu = 0;
						renderFrame();
						resetScroll();
					}
					break;

				// Restart the song
				case 4:
					updateCampaign();
					resetScroll();

					if (menuResult == 2) {
						playCue(74);
						break;
					}
					// Confirming a restart rebuilds the state and rewinds the track to 0 at volume
					// 75.
					if (menuResult == 3) {
						resetFlash();
						if (campaignMode) {
							applyTrack(levelData[stage * 6 + 0]);
							applyMix(levelData[stage * 6 + 0]);
						} else {
							applyTrack(tier);
							applyMix(tier);
						}
						resetKeys();
						resetState();
						stopTrack();
						seekTrack(0L);
						restartState = 1;
						replayCount = 0;

						setVolume(75);

						setScreenState(4);
						return;
					}
					if (menuResult == 4) {
						pauseSubmenu = 0;
						renderFrame();
						resetScroll();
					}
					break;

				case 5:
					handleMenuInput();
					drawOptionsMenu();
					break;

				default:
					handleMainInput();
					resetScroll();
					break;
				}
				break;
			case 4:
			case 5:
				updateRound();
				updateLanes();
				updateShake();
				renderFrame();
				drawHint();
				updateParticles();

				if (showHints == 1 && roundPhase > 1 && roundPhase < 6)
					drawResultBox();
				break;
			}

		// Key mask 65536 opens the pause menu from any state other than the pause menu itself.
		if (isJustPressed(65536) && gameState != 3)
			enterResultState();
	}

	private void enterResultState() {
		menuSelection = 0;
		menuScroll = 0;

		// The prior state is kept so resetLevel can return to it. Volume is saved before stopMusic
		// so it can be restored afterwards.
		stateBeforePause = gameState;
		gameState = 3;

		setScreenState(2);

		resetKeys();

		pauseSubmenu = 0;
		savedVolume = volume;

		stopMusic();
	}

	private void computeUnitSize() {
		unitSize = toFixedPoint(115) / 111;
	}

	private void computeItemWidth() {
		// Width grows linearly from 62 at itemY 0 to 161 at itemY 115, before the 93-pixel offset
		// is added.
		itemWidth = 62 + itemY * 99 / 115;
	}

	private void layoutItem(int index, int value) {
		itemY = fromFixedRound(value * (unitSize - (102 - value + 1)));
		computeItemWidth();

		index -= 2;
		// Lanes are spaced a fifth of the row width apart around x 88. The index is shifted so
		// that lane 2 sits in the centre.
		itemX = index * (itemWidth / 5) + 88;
		// Icon size scales with row width: a width of 62 gives 0 and 159 gives 13. Wider rows are
		// clamped to 13 on the next line.
		itemSize = 13 - fromFixedRound(toFixedPoint((159 - itemWidth) * 13) / 97);
		itemSize = itemSize > 13 ? 13 : itemSize;
		itemY += 93;
	}

	private void initResources() {
		noteGrid = new short[116];
		laneTimes = new int[10];
		hitFlags = new byte[5];
		hitResult = new byte[5];
		holdFlags = new byte[5];
		laneLevels = new byte[5];
		laneStates = new byte[5];
		cooldownTimers = new int[10];

		loadResource("/d2");
		configIndex = 0;

		// Config values are stored as little-endian 16-bit words
		byte[] config = loadData(3 + configIndex);
		gameConfig = new int[config.length / 2];
		for (int i = 0; i < config.length / 2; i++) {
			// Words are little-endian and cast to short, so values of 0x8000 and above come out
			// negative.
			gameConfig[i] = (short) (config[2 * i] & 0xFF | (config[2 * i + 1] & 0xFF) << 8);
		}

		// Index 0 is always overwritten with 200 after loading. countNotesInLane derives its scan
		// window from this value.
		gameConfig[0] = 200;
		unloadResource();

		// Milliseconds per beat, from the BPM in entry 5: 120 BPM gives 500.
		beatInterval = 60000 / levelData[stage * 6 + 5]; // BPM

		computeUnitSize();
		showHints = 0;
		resetState();

		// laneBaseY is computed only while it is -1, using row 101.
		if (laneBaseY == -1) {
			itemY = fromFixedRound(101 * (unitSize - 2));
			itemY += 93;
			laneBaseY = itemY;
		}

		updateVolume();
	}

	private void resetState() {
		menuScroll = 0;

		newUnlock = false;
		roundDone = false;
		feverActive = false;
		muteEnabled = false;
		audible = true;
		missCount = 0;
		scoreTimer = 0L;
		nextVibrateTime = 0L;
		shakeOffset = -20;
		lastMissLane = -10;
		missFlash = 0;
		hitNotes = 0;
		okCount = 0;
		perfectCount = 0;
		goodCount = 0;
		badCount = 0;
		missedNotes = 0;
		maxCombo = 0;
		combo = 0;
		lifeRank = 1;
		feverMultiplier = 1;
		score = 0;
		energy = 0;
		bonusCount = 0;
		bonusLane = -1;
		bonusTimer = 0;
		effectTimer = 0;
		flashTimer = 0;
		effectFrame = 0;
		gameState = 1;

		chooseLevel();

		if (hintSet != -1 && hintPage == -1) {
			hintPage = 0;
			introPhase = 1;
		} else
			introPhase = 2;

		songPosition = -1500L;
		streak = 0;
		bestStreak = 0;
		holdStart = 0L;

		// Note speed depends on the level's BPM
		if (levelData[stage * 6 + 5] <= 100) {
			// Up to 100 BPM uses 125, 101-129 or above 300 uses 100, and everything else uses 75.
			noteSpeed = 125;
		} else if (levelData[stage * 6 + 5] <= 129 || levelData[stage * 6 + 5] > 300) {
			noteSpeed = 100;
		} else {
			noteSpeed = 75;
		}

		effectId = -1;
		hasHoldNotes = 0;
		totalNotes = 0;

		// Types 3 and 4 mark hold notes, and types 5 and 6 are not counted in totalNotes.
		for (int i = 0; i < noteCount; i++) {
			if (noteTypes[i] == 3 || noteTypes[i] == 4)
				hasHoldNotes = 1;

			if (noteTypes[i] != 5 && noteTypes[i] != 6)
				totalNotes++;
		}

		resetCounters();

		currentNote = -1;
		resetNoteCursor();
		seekTrack(0L);

		// Pixels per life step: the bar frame width less 6, split over gameConfig[5] - 4 steps.
		// Dividing in fixed point first keeps the fraction.
		lifeBarUnit = fromFixedRound(toFixedPoint(1) / (gameConfig[5] - 4)
				* (sprites[8].getFrameWidth(0) - 6));

		clearGrid();
		clearCooldowns();

		missStreak = 0;
		comboMultiplier = 1;
		hintShown = false;
		statusMessage = 6;
		clearLaneFlags();
	}

	private void clearGrid() {
		for (int i = 115; i >= 0; i--) {
			noteGrid[i] = 0;
		}
	}

	private void resetCounters() {
		life = gameConfig[1];
		lifeProgress = 0;
		lifeSteps = 0;
		failedAt = -1L;
	}

	private void updateLife(boolean hit) {
		// Every judged note moves progress by gameConfig[3], and a hit also adds gameConfig[2].
		// When the total reaches plus or minus gameConfig[4], one life is gained or lost and
		// progress restarts at 0.
		lifeProgress += gameConfig[3];

		if (!hit) {
			missStreak++;
			life -= (missStreak >> 1) - 1;
		} else {
			missStreak = 0;
			if (!feverActive) {
				lifeProgress += gameConfig[2];
			} else {
				// During fever a hit sets progress straight to the threshold, so the check below
				// always grants a life.
				lifeProgress = gameConfig[4];
				life++;
			}
		}

		if (lifeProgress >= gameConfig[4]) {
			lifeProgress = 0;
			lifeSteps = 0;
			life++;
			if (life >= gameConfig[5])
				life = gameConfig[5];

			updateRank();
			return;
		}
		if (-lifeProgress >= gameConfig[4]) {
			lifeProgress = 0;
			lifeSteps = 0;
			life--;

			updateRank();

			// Out of life: end the round as failed
			if (life < 0) {
				life = 0;
				// failedAt is set only once per round, so only the first drop below zero starts
				// the failed ending. Exceptions from startGame are ignored so that the effect is
				// still set.
				if (failedAt == -1L) {
					failedAt = songPosition;
					try {
						startGame();
					} catch (Exception e) {
					}
					effectId = 50;
				}
			}
		}
	}

	public static int getHighThreshold() {
		return gameConfig[7];
	}

	public static int getLowThreshold() {
		return gameConfig[6];
	}

	private void updateRank() {
		if (life >= gameConfig[7])
			lifeRank = 3;
		else if (life >= gameConfig[6])
			lifeRank = 2;
		else
			lifeRank = 1;
	}

	private void addEnergy(int amount) {
		if (feverActive)
			return;

		// The lock blocks only losses; gains still apply.
		if (energyLocked && amount < 0)
			return;

		// Energy stays within 0..6000. Once it is full it no longer changes here, losses included.
		if (energy != 6000) {
			energy += amount;

			if (energy < 0)
				energy = 0;
			else if (energy > 6000)
				energy = 6000;
		}
	}

	private void updateSlowMotion() {
		if (feverActive) {
			feverTimer -= frameDelta;
			// Energy mirrors the fever time left at 6000 per 10000 ms: 5000 ms left shows 3000.
			energy = fromFixedRound(toFixedPoint(6000) / 10000 * feverTimer);

			if (feverTimer <= 0) {
				feverMultiplier = 1;
				feverActive = false;
				energy = 0;
			}
		}
	}

	private void releaseResources2() {
		clearLevelLayout();
		cooldownTimers = null;
		noteGrid = null;
		laneStates = null;
		holdFlags = null;
		laneLevels = null;
		laneTimes = null;
		hitFlags = null;
		hitResult = null;
		gameConfig = null;
	}

	// Turns the music channels fully up or fully down.
	private static void setAudible(boolean on) {
		// Does nothing unless music is playing, mute handling is enabled and the requested state
		// differs from the current one.
		if (isMusicPlaying() && audible != on && muteEnabled) {
			try {
				if (on) {
					sendMidiControl(0, 100);
					sendMidiControl(1, 100);
					sendMidiControl(2, 100);
				} else {
					sendMidiControl(0, 0);
					sendMidiControl(1, 0);
					sendMidiControl(2, 0);
				}

				// The flag changes only after all three controls are sent. If one fails, the flag
				// keeps its old value and a later call tries again.
				audible = on;
			} catch (Exception e) {
			}
		}
	}

	private void resetLane(int lane) {
		hitFlags[lane] = 0;

		setAudible(false);
		if (nextVibrateTime < System.currentTimeMillis())
			nextVibrateTime = System.currentTimeMillis() + 500L;
		vibrate(500);
		lastMissLane = lane + 1;
	}

	private void clearCooldowns() {
		// Five lanes, each stored as a pair: an animation frame (-1 for idle) and a tick count.
		for (int i = 0; i < 10; i += 2) {
			cooldownTimers[i] = -1;
			cooldownTimers[i + 1] = 0;
		}
	}

	// Counts the run of plain notes around the hit row, 0 unless it ends in a hold note.
	private int countNotesInLane(int lane) {
		int c = 0;
		int hitLevel = (gameConfig[0] >> 1) + (gameConfig[0] / 3);
		// With gameConfig[0] forced to 200, hitLevel is 100 + 66 = 166. The scan then runs from
		// row 107 down to row 94 (102 - 266 / 32), around the hit row 102.
		int rStart = 102 + (hitLevel / 32);
		int rEnd = 102 - ((gameConfig[0] + gameConfig[0] / 3) / 32);

		for (int row = rStart; row >= rEnd; row--) {
			// Each grid row packs five lanes at two bits apiece: lane 0 sits in bits 12-13 and
			// lane 4 in bits 4-5.
			cellValue = (noteGrid[row] >> (12 - (lane << 1))) & 3;

			if (cellValue == 1)
				c++;
			else if (c > 0) {
				if (cellValue == 2 || cellValue == 3)
					return c;
				else
					return 0;
			}
		}

		return 0;
	}

	private void updateCooldowns() {
		for (int i = 0; i < 10; i += 2) {
			if (cooldownTimers[i] != -1) {
				cooldownTimers[i + 1]++;

				if (cooldownTimers[i + 1] >= sprites[5]
						.getFrameDelay(cooldownTimers[i])) {
					// Frame 0 plays for one delay and then goes idle; any other frame repeats.
					if (cooldownTimers[i] == 0)
						cooldownTimers[i] = -1;
					cooldownTimers[i + 1] = 0;
				}
			} else
				cooldownTimers[i + 1] = 0;
		}
	}

	private void prepareLane(int lane) {
		// Frame 1 is used when a run of plain notes leads into a hold, or when the hit-row cell
		// holds value 2; otherwise frame 0 is used.
		if ((countNotesInLane(lane) > 0)
				|| ((noteGrid[102] >> (12 - (lane << 1))) & 3) == 2)
			cooldownTimers[lane << 1] = 1;
		else
			cooldownTimers[lane << 1] = 0;

		cooldownTimers[(lane << 1) + 1] = 0;
	}

	private void scorePerfect(int lane) {
		if (gameState == 2) {
			effectId = 52;
			flashTimer = 15;
		}

		setAudible(true);

		hitFlags[lane] = 3;
		prepareLane(lane);

		// Base 18 points times both multipliers, divided by the stage's entry 1 in campaign or by
		// 10, 5 or 1 by difficulty. Integer division truncates: combo 2 at difficulty 0 gives 36 /
		// 10 = 3.
		if (campaignMode)
			score += (18 * comboMultiplier * feverMultiplier) / levelData[stage * 6 + 1];
		else
			score += (18 * comboMultiplier * feverMultiplier) / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);

		addEnergy(18);

		perfectCount++;

		recordHit(lane);

		hitResult[lane] = 5;
	}

	private void scoreGood(int lane) {
		if (gameState == 2) {
			effectId = 52;
			flashTimer = 15;
		}

		setAudible(true);

		hitFlags[lane] = 2;
		prepareLane(lane);

		if (campaignMode)
			score += (15 * comboMultiplier * feverMultiplier) / levelData[stage * 6 + 1];
		else
			score += (15 * comboMultiplier * feverMultiplier)
					/ (difficulty == 0 ? 10 : difficulty == 1 ? 5
							: 1);

		addEnergy(15);

		goodCount++;

		recordHit(lane);

		hitResult[lane] = 5;
	}
}
