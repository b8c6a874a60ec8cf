import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] mimeIndex = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] segmentCounts = {3, 2, 3, 3, 4};
    public static int stage = 0;
    // six values per level
    public static final int[] levelConfig = {2, 10, 60000, 0, 0, 150, 0, 10, 74000, 0, -1, 116, 1, 10, 82000, 0, -1, 120, 2, 10,
            120000, 0, -1, 150, 8, 10, 123000, 1, 1, 122, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10,
            120000, 0, 3, 120, 0, 10, 120000, 1, -1, 116, 9, 10, 120000, 0, 4, 145, 5, 5, 80000, 2, -1, 120, 7, 10,
            120000, 0, -1, 100, 3, 5, 81000, 3, 5, 123, 6, 5, 82000, 1, -1, 140, 10, 10, 120000, 1, 6, 120, 2, 5,
            120000, 2, -1, 150, 1, 5, 83000, 1, 7, 120, 4, 5, 82000, 2, 8, 150, 7, 5, 120000, 1, -1, 120, 8, 5, 187000,
            3, 9, 122, 0, 5, 120000, 0, 10, 116, 5, 5, 120000, 1, -1, 120, 3, 5, 125000, 0, 11, 123, 2, 5, 186000, 2,
            -1, 150, 9, 5, 120000, 1, 12, 145, 0, 1, 77000, 2, -1, 116, 4, 5, 198000, 3, 13, 150, 6, 1, 82000, 3, -1,
            140, 1, 1, 83000, 2, 14, 120, 10, 5, 120000, 3, -1, 120, 5, 1, 80000, 0, 15, 120, 3, 1, 134000, 1, 16, 123,
            2, 1, 120000, 2, -1, 150, 6, 1, 126000, 1, -1, 140, 8, 1, 130000, 1, 17, 122, 7, 1, 179000, 3, -1, 100, 4,
            1, 198000, 3, 18, 150, 0, 1, 77000, 2, -1, 116, 6, 1, 120000, 1, -1, 140, 9, 1, 120000, 1, 19, 122, 2, 1,
            81000, 0, 20, 150, 3, 1, 135000, 1, -1, 123, 4, 1, 198000, 2, 21, 150, 5, 1, 185000, 2, -1, 120, 10, 1,
            180000, 3, 22, 122};
    public static int tour = 0;
    public static final int[] groupRanges = {0, 4, 295, 5, 9, 296, 10, 14, 297, 15, 19, 298, 20, 24, 299, 25, 29, 300, 30, 34,
            301, 35, 39, 302, 40, 44, 303};
    public static final int[] songLengths = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] levelStarts = {0, 2, 10, 16, 29};
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] animFrames = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] laneOffsets = {0, 9, 18, 29};
    public static int softKeyMode = 20;
    public static int currentScreen = 0;
    public static int selection = 0;
    public static final int[][] screenTable = new int[][]{{-1, 116, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
            {0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 310, 3}, {0, 326, 4}, {0, 328, 5},
            {-1, 323, 6}, {1, 82, 7}, {0, 82, 0, 395, 1, 396, 1, 397, 1},
            {7, 82, 0, 304, -1, 305, -1, 306, -1, 307, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 437, 13},
            {-1, 437, 14}};
    public static Graphics screenGraphics = null;
    public static boolean wasHidden;
    public static int state;
    public static boolean gameOver;
    public static Image scratchFrame;
    public static Graphics scratchGraphics;
    public static Graphics realScreen = null; // graphics of the device
    public static int[] scaledPixels = new int[352*416]; // frame scaled up 2x
    public static int[] rgb = new int[176*208]; // pixels read back from the backbuffer
    public static int bufferCreated = 0;
    public static boolean suspended;
    public static int frameCount;
    public static long startTime;
    public static long frameDelta;
    public static boolean campaignMode = false;
    public int language = 0;
    public static int subState = 0;
    public static byte[][] sceneData = new byte[3][];
    public static Tileset[] sceneElements = new Tileset[40];
    public static int elementCount;
    public Sprite bottomBarSprite;
    public static int animTrack;
    public static int cursorPos;
    public static int beatInterval;
    private static boolean vibrationOn = true;
    public long vibrateBlockedUntil;
    public Sprite titleSprite;
    public int titleTicks;
    public static boolean pendingDispatch = true;
    public Image splashImage;
    public int splashTime;
    public String headerText;
    public String subHeaderText;
    public String footerText;
    public static int promptState = 0;
    public static int promptChoice = 0;
    public int returnState;
    public static boolean loaded = false;
    public int nextScreen;
    public byte[] dataBuffer;
    public Sprite[] characterSprites;
    public Sprite layout;
    public static int scrollTop;
    public static int actionTimer;
    public static int hintState;
    public static int starCount;
    public static int trackDelay = -1;
    public static int blinkPhase = 0;
    public static int blinkTimer;
    public static int previewProgress = 0;
    public static Sprite characterAnimation = null;
    public static int animationFrame;
    public boolean loading;
    public static int previewStep;
    public static boolean autoAdvance = false;
    public static final int[] helpStarts = {242, 245, 249, 253, 258, 262, 265, 270, 273, 276};
    public static final int[] helpTitleIds = {277, 277, 278, 279, 280, 281, 282, 283, 284, 285};
    public static int[] pageStarts;
    public static int pageIndex;
    public static int coinsToAdd;
    public static int coinCountState;
    public static int rowIndex;
    public static int loopEnabled;
    public static int blinkTimer2;
    public static int character;
    public static Sprite[] sprites = new Sprite[27];
    public Sprite[] barSprites;
    public int savedVolume;
    public int score;
    public int pressedLane;
    public int beatPhase;
    public long nextVibrateTime;
    public int shakeOffset;
    public int[] cooldownTimers;
    public static boolean muteEnabled = false;
    public static boolean newUnlock = false;
    public int[] laneX;
    public int[] noteStart;
    public int[] noteLane;
    public int[] noteLength;
    public int[] chartEvents;
    public int noteCount;
    public static int gameState;
    public int stateBeforePause;
    public int introTimer;
    public int iconStep;
    public int iconDirection;
    public static int keyLayout = 0;
    public static int roundPhase;
    public int roundTimer;
    public static int introPhase;
    public int hintPage;
    public int hintSet;
    public int showHints;
    public int itemX;
    public int noteDrawY;
    public int noteDrawWidth;
    public int itemSize;
    public int trackDepth;
    public int firstNoteIndex;
    public int firstEventIndex;
    public static long songTime;
    public long failedAt;
    public boolean roundDone;
    public static boolean feverActive;
    public int cellValue;
    public short[] cellGrid;
    public int[] laneSegments;
    public byte[] holdFlags;
    public byte[] laneState;
    public byte[] hitResult;
    public byte[] hitWindow;
    public byte[] releaseWindow;
    public int beatLength;
    public int drawIndex;
    public int beatTime;
    public static int accuracyCount;
    public int okCount;
    public int perfectCount;
    public int goodCount;
    public int missCount;
    public int missedNotes;
    public static int totalNotes;
    public int maxCombo;
    public int streak = 0;
    public int lifeRank;
    public int comboMultiplier;
    public int feverMultiplier;
    public static int life;
    public int lifeProgress;
    public int energy;
    public int feverTimer;
    public static int announceTimer;
    public static int announceSlot;
    public int bonusHits;
    public long nextAnimTime;
    public static int animIndex;
    public int noteSpeed;
    public static boolean audible;
    public static int audioRequest;
    public int hasHoldNotes;
    public static int[] gameConfig;
    public int lifeSteps;
    public int lifeBarUnit;
    public static boolean beatChanged = false;
    public static int background;
    public static int laneBaseY = -1;
    public static int missStreak = 0;
    public boolean bonusPending;
    public int menuSelection;
    public int popupTimer;
    public int flashTimer;
    public int popupTextId;
    public int effectId;
    public int gaugeMessageTimer;
    public static int menuState = 0;
    public static int loadingStep = 0;
    public byte[] spriteData;
    public static int dialogLine;
    public static int dialogTime;
    public static Sprite dialogSprite;
    public static int activeItem;
    public static int dialogLineCount;
    public static int dialogSlideX;
    public static int panelHeight;
    public static int dialogWidth;
    public static int dialogTextX;
    public static int dialogScroll;
    public boolean cheatActive;
    public boolean endless;
    public int codeBuffer;
    public int codeModulus = 1;
    public int difficulty;
    public int tier;
    public int bonusIndex;
    public int venue;
    public static int[] bestScores;
    public static int unlockedTour;
    public static Sprite[] itemSprites;
    public static int unlockMask = 0;
    private static RecordStore recordStore;
    public static boolean hasSave = false;
    public static int progressPercent = 0;
    public static int coins = 0;
    public static int introSeen = 0;
    public static boolean newMarkEnabled = true;
    public static int maxRange = 0;
    public static Random random = new Random(System.currentTimeMillis());
    public static String currentResource;
    public static int entryCount;
    public static byte[][] resourceData;
    public static byte[][] textData = new byte[1][];
    public static short[][] textOffsets = new short[1][];
    public static int keysDown;
    public static int keysJustPressed;
    public static int keysJustReleased;
    private static int keysPendingDown;
    private static int keysPendingUp;
    public int clearedStage;
    public int pageComplete;
    public static int screenState;
    public int countedScore;
    public static int attemptCount = 0;
    public int[] particles;
    public int frameOffset;
    public int frameStep;
    public static int[] bubbles;
    public int arrowOffset;
    public static boolean allLevelsCleared = false;
    public static int endingDone;
    public int endingTime;
    public static boolean musicOn = true;
    public static boolean pendingPlay = false;
    public static int queuedTrack = -2;
    public static int pendingLoop;
    public static int volume;
    public static Player currentPlayer;
    public static int currentTrack = -1;
    public static ByteArrayInputStream[] sampleStreams = null;
    public static int fadeTarget;
    public static int volumeDelay;
    public long sceneTime;

    static
    {
        // table kept from the original build; not referenced
        int[] layoutTable = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
    }

    public final void paint(Graphics g)
    {
        // The 176x208 backbuffer is created on the first paint only.
        if (bufferCreated == 0)
        {
            scratchFrame = Image.createImage(SCREEN_W, SCREEN_H);
            scratchGraphics = scratchFrame.getGraphics();
            bufferCreated = 1;
        }
        // All game drawing goes to the 176x208 backbuffer. The device Graphics is kept in
        // realScreen until the scaled copy is drawn.
        if (scratchFrame != null)
        {
            scratchGraphics = scratchFrame.getGraphics();
            realScreen = g;
            g = scratchGraphics;
        }

        // time counts painted frames and is reset to 0 when run() starts.
        frameCount++;
        updateKeyState();

        screenGraphics = g;
        Sprite.setGraphics(screenGraphics);

        // Exceptions from the state update are discarded, so the frame is still scaled to the
        // screen.
        try
        {
            updateCurrentState();
        }
        catch (Exception e) {}

        if (scratchGraphics != null)
        {
            g = realScreen;
            // scale the 176x208 backbuffer up 2x onto the device screen
            try
            {
                int sp = 0;
                int src = 0;

                // The whole 176x208 backbuffer is read with scanlength 176, so rgb must hold at
                // least 176*208 ints.
                scratchFrame.getRGB(rgb, 0, SCREEN_W, 0, 0, SCREEN_W, SCREEN_H);
                for (int y = 0; y < SCREEN_H; y++)
                {
                    // Each source pixel is written twice side by side, so one 176-pixel row
                    // becomes 352 pixels starting at sp.
                    int dst = sp;
                    for (int x = 0; x < SCREEN_W; x++)
                    {
                        int pixel = rgb[src + x];
                        scaledPixels[dst++] = pixel;
                        scaledPixels[dst++] = pixel;
                    }

                    // Vertical doubling: the row just widened to 352 pixels is copied into the
                    // next destination row, so source row 1 fills destination offsets 704 and
                    // 1056.
                    System.arraycopy(scaledPixels, sp, scaledPixels, sp + 352, 352);
                    // sp moves two destination rows (2 × 352 = 704) per source row, and src one
                    // source row (176).
                    sp += 704;
                    src += SCREEN_W;
                }

                // Scanlength 352 matches the doubled row width. The 352x416 image is drawn without
                // alpha from the device origin.
                g.drawRGB(scaledPixels, 0, SCREEN_W*2, 0, 0, SCREEN_W*2, SCREEN_H*2, false);
            }
            catch (Throwable t)
            {
                // A frame that fails to scale is dropped, and the next paint tries again.
            }
        }
        // Same as !musicOn || (state != 6 && state != 10). A forced redraw stays pending only
        // while music is on in state 6 or 10.
        if (!musicOn || musicOn && state != 6 && state != 10)
            gameOver = false;
    }

    public GameCanvas()
    {
        // The game thread starts last, after the canvas is full-screen and current.
        setFullScreenMode(true);
        Display.getDisplay(GloftGILG.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void showDisplay()
    {
        Display.getDisplay(GloftGILG.instance).setCurrent(this);
    }

    public static void suspendGame()
    {
        suspended = true;
    }

    public final void stopAllAudio()
    {
        stopMusic();
        shutdownAudio();
    }

    public final void hideNotify()
    {
        Thread.yield();
        stopTrack();
        // Keys are reset so a key held while hidden is not seen as pressed on return.
        keysToClear();
        if(promptState == 2)
            promptChoice = 0;
        suspended = true;
        // wasHidden makes showNotify request one full redraw.
        wasHidden = true;
    }

    public final void showNotify()
    {
        Thread.yield();
        suspended = false;
        if(wasHidden)
        {
            wasHidden = false;
            gameOver = true;
        }
    }

    public final void run()
    {
        state = 0;
        frameCount = 0;
        startTime = System.currentTimeMillis();
        frameDelta = 0L;
        do
        {
            Thread.yield();
            frameDelta = System.currentTimeMillis() - startTime;
            // A clock that ran backwards or jumped by more than 36,000,000 ms (10 hours) counts as
            // one 100 ms frame, and startTime is rebased.
            if(frameDelta < 0L || frameDelta > 36000000L)
            {
                frameDelta = 100L;
                startTime = System.currentTimeMillis() - frameDelta;
            }
            try
            {
                do
                {
                    // Sleeps in 5 ms steps until at least 100 ms have passed, so frames start no
                    // more often than every 100 ms.
                    if(frameDelta >= 100L)
                        break;
                    Thread.sleep(5L);
                    frameDelta = System.currentTimeMillis() - startTime;
                    if(frameDelta < 0L || frameDelta > 36000000L)
                    {
                        frameDelta = 100L;
                        startTime = System.currentTimeMillis() - frameDelta;
                    }
                } while(true);
            }
            catch(Exception e) { }
            // frameDelta is now minus startTime, so startTime becomes the moment this frame began.
            // Time overshot in the wait is not carried to the next frame.
            startTime += frameDelta;
            if(!suspended)
            {
                repaint();
                // serviceRepaints makes paint finish on this thread before audio and the platform
                // request are serviced.
                serviceRepaints();
                if(pendingPlay)
                    startPendingTrack();
                if(GameState.pendingUrl != null)
                {
                    try
                    {
                        String url = GameState.pendingUrl;
                        // The pending URL is cleared before the request so it is issued once. The
                        // loop then ends whether or not the request threw.
                        GameState.pendingUrl = null;
                        ((MIDlet)GloftGILG.instance).platformRequest(url);
                    }
                    catch(Exception e) { }
                    state = -1;
                }
            }
        } while(state != -1);
        // Reached only after state becomes -1.
        GloftGILG.instance.destroyApp(true);
    }

    private static int detectLocale()
    {
        try
        {
            String locale = System.getProperty("microedition.locale");
            // A missing property, no match or any exception all fall back to index 0.
            if(locale == null)
                return 0;
            locale = locale.toUpperCase();
            // Substring tests run in order and the first match wins. BR is tested before PT, so a
            // locale like "PT-BR" gives 5 and "PT-PT" gives 6.
            if(locale.indexOf("EN") >= 0)
                return 0;
            if(locale.indexOf("DE") >= 0)
                return 1;
            if(locale.indexOf("FR") >= 0)
                return 2;
            if(locale.indexOf("IT") >= 0)
                return 3;
            if(locale.indexOf("ES") >= 0)
                return 4;
            if(locale.indexOf("BR") >= 0)
                return 5;
            if(locale.indexOf("PT") >= 0)
                return 6;
            else
                return 0;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    private void updateCurrentState()
    {
        handleDigitKeys();
        switch(state)
        {
        case -1:
            stopMusic();
            releaseAudio();
            break;

        case 0:
            // For the first paints (time 0 and 1) only a black screen is drawn before the splash
            // resources load.
            if (frameCount <= 1)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                break;
            }
            state = 11;
            initSprites();
            loadResource("/d1");
            sprites[3] = new Sprite();
            // The sprite is built from resource 1 before unloadResource below discards the loaded
            // data.
            sprites[3].load(takeResource(1), 0);
            nextScreen = -1;
            unloadResource();
            sprites[3].prepare(0, 0, -1, -1);
            loadSplash();
            break;
        case 1:
            resetBestScores();
            resetCodeEntry();
            loadGame();
            if(!hasSave)
            {
                language = detectLocale();
                state = 2;
            } else
            {
                state = 12;
            }
            releaseSplash();
            initAudio();
            loadTitle();
            // + binds tighter than <<, so this is (1 << 2d) | (1 << 2d+1). For language 3 that is
            // bit 6 | bit 7 = 192, matching the two takeResource calls below.
            loadResourceMasked("/str", 1 << 0 + 2 * language | 1 << 1 + 2 * language);
            // Both string resources must be taken before unloadResource releases the loaded set.
            loadTextTable(0, takeResource(0 + 2 * language), takeResource(1 + 2 * language));
            unloadResource();
            character = -1;
            break;

        case 2:
            // language selection
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            screenGraphics.setColor(0xff0000);
            drawText(0, getText(3), 88, sprites[0].getFontHeight() + sprites[0].spacing, 17);
            drawText(0, getText(1), 0, 205, 36);
            for (int i = 0; i < 7; i++)
            {
                drawText(0, getText(9 + i), 88, 69 + i * (sprites[0].getFontHeight() + sprites[0].spacing), 3);
                if (i == language)
                {
                    // The cursor sits a quarter line height left of the centred text. For a text
                    // width of 100 that is 38 minus the quarter.
                    sprites[3].drawFrame(3 + blinkPhase, (SCREEN_W - measureText(getText(9 + i), sprites[0]) >> 1) - (sprites[0].getFontHeight() + sprites[0].spacing >> 2),
                            69 + i * (sprites[0].getFontHeight() + sprites[0].spacing), 0);
                }
            }
            // The choice is confirmed on a fresh press of one key mask or while the other is held.
            // Otherwise only the up/down masks move it.
            if (!isJustPressed(65536) && !isHeld(16416))
            {
                if (isJustPressed(2304))
                {
                    // Selection wraps over the 7 languages. Adding 7 before subtracting 1 below
                    // keeps the modulo operand non-negative, so 0 goes back to 6.
                    language = (language + 1) % 7;
                    break;
                }
                if (isJustPressed(1028))
                {
                    language = (language + 7 - 1) % 7;
                }
                break;
            }
            loadResourceMasked("/str", 1 << 0 + 2 * language | 1 << 1 + 2 * language);
            loadTextTable(0, takeResource(0 + 2 * language), takeResource(1 + 2 * language));
            unloadResource();
            state = 12;
            break;

        case 5:
            setSoftKeyMode(-1);
            // A negative tour ends the game instead of advancing.
            if (subState < 0)
            {
                clearAll();
                clearDialog();
                handleDispatch();
                return;
            }
            renderLoading();
            subState = runLoadStep(subState);
            // At 35 the first completion goes to state 10 and sets loaded. Every later completion
            // goes to state 6.
            if (subState >= 35)
            {
                if (!loaded)
                {
                    state = 10;
                    loaded = true;
                    setSoftKeyMode(20);
                    break;
                }
                state = 6;
                setSoftKeyMode(-1);
            }
            break;

        case 7:
            if (subState < 0)
            {
                releaseSong();
                clearDialog();
                enterState(5, 0);
                return;
            }
            renderLoading();
            subState = loadLevelStep(subState);
            break;

        case 8:
            runFrame();
            break;

        case 6:
            updateMenuFrame();
            break;

        case 9:
            updateMenuSelect();
            break;

        case 10:
            tickTitle();
            break;

        case 11:
            tickSplash();
            break;
        case 12:
            handleIntro();
            break;
        case 13:
            handlePromotionKeys();
            break;
        }
        paintSoftKeys();
        updateFade();
    }

    private void handlePromotionKeys()
    {
        int key = 0;
        // Only the first just-pressed mask in this order is reported. Two masks map to 25, and no
        // press reports 0.
        if(isJustPressed(1024))
            key = 21;
        else
        if(isJustPressed(2048))
            key = 22;
        else
        if(isJustPressed(4112))
            key = 23;
        else
        if(isJustPressed(8192))
            key = 24;
        else
        if(isJustPressed(0x10000))
            key = 25;
        else
        if(isJustPressed(16416))
            key = 25;
        else
        if(isJustPressed(32768))
            key = 26;
        else
        if(isJustPressed(1))
            key = 1;
        else
        if(isJustPressed(2))
            key = 2;
        else
        if(isJustPressed(4))
            key = 3;
        else
        if(isJustPressed(8))
            key = 4;
        else
        if(isJustPressed(16))
            key = 5;
        else
        if(isJustPressed(32))
            key = 6;
        else
        if(isJustPressed(64))
            key = 7;
        else
        if(isJustPressed(128))
            key = 8;
        else
        if(isJustPressed(256))
            key = 9;
        else
        if(isJustPressed(512))
            key = 10;
        else
        if(isJustPressed(0x80000))
            key = 11;
        boolean closed = GameState.handleKey(key);
        GameState.draw(screenGraphics);
        if(closed)
            enterState(5, 0);
    }

    private static void loadScene(byte data[])
    {
        short values[] = new short[20];
        int pos = 0;
        clearScene();
        for(elementCount = 0; pos < data.length;)
        {
            int count;
            // A record is a count byte followed by that many little-endian 16-bit values. A zero
            // count is skipped without creating a Tileset.
            if((count = data[pos++] & 0xff) == 0)
                continue;
            // count must not exceed 20, the size of values. The same values array is passed to every
            // Tileset constructed here.
            for(int i = 0; i < count; i++)
            {
                // Low byte first: bytes 0x34, 0x12 give 0x1234. Masking with 0xff keeps bytes
                // above 127 from sign-extending.
                short low = (short)(data[pos++] & 0xff);
                short high = (short)(data[pos++] & 0xff);
                values[i] = (short)(low | high << 8);
            }

            // elementCount counts the elements loaded, at most the 40 slots of sceneElements.
            sceneElements[elementCount++] = new Tileset(values);
        }

    }

    private static void clearScene()
    {
        // Nulls every loaded element from the top down and leaves elementCount at 0.
        while(elementCount > 0)
            sceneElements[--elementCount] = null;
    }

    private static void moveScene()
    {
        for(int i = 0; i < elementCount; i++)
            sceneElements[i].move();

    }

    private static void paintScene()
    {
        for(int i = 0; i < elementCount; i++)
            sceneElements[i].paint();

    }

    private void releaseSongMedia()
    {
        sprites[11] = null;
        sprites[14] = null;
        sprites[12] = null;
        sprites[10] = null;
        bottomBarSprite = null;
        clearScene();
        for(int i = 0; i < 3; i++)
            sceneData[i] = null;

        for(int i = 10; i < 27; i++)
            sprites[i] = null;

    }

    private void updateVolume()
    {
        // Entry 5 of the stage's six values is the divisor. For stage 0 that is 150, and every
        // table entry in that slot is nonzero.
        beatInterval = toFixedPoint(8000 / levelConfig[stage * 6 + 5]);
    }

    private void applyAnimationFrame()
    {
        if(gameState != 4 && gameState != 1)
        {
            if(background == 6)
            {
                if(animIndex >= 0)
                    return;
                animIndex = 0;
            }
        } else
        {
            // A negative animIndex means no track has started. Screens 4 and 1 always start one,
            // other screens only in level mode 6.
            if(animIndex >= 0)
                return;
            animIndex = 0;
        }
        animTrack = animFrames[animIndex];
        // With looping on, track 2 restarts from index 0. The recursion stops there because
        // animFrames[0] is 0, not 2.
        if(loopEnabled != 0 && animTrack == 2)
        {
            animIndex = 0;
            applyAnimationFrame();
            return;
        } else
        {
            cursorPos = 0;
            // animIndex / 2 selects one of the three sceneData buffers.
            loadScene(sceneData[animIndex >> 1]);
            return;
        }
    }

    private void adjustTrackPos()
    {
        if(gameState == 3)
            return;
        // The venue comes from entry 3 of the stage's six levelConfig values in campaign play and from
        // venue otherwise. Venue 0 leaves the position alone.
        if(campaignMode && levelConfig[stage * 6 + 3] == 0 || !campaignMode && venue == 0)
            return;
        if(animTrack == 2 && (beatPhase & 1) == 0)
        {
            cursorPos--;
            // At venue 3 the step back is undone once beatPhase exceeds 1, so only the first even
            // count (0) moves the cursor.
            if((campaignMode && levelConfig[stage * 6 + 3] == 3 || !campaignMode && venue == 3) && beatPhase > 1)
                cursorPos++;
        }
    }

    private void drawBottomBar()
    {
        bottomBarSprite.drawFrame(0, 88, SCREEN_H, 0);
    }

    private static void setModeFive()
    {
        gameState = 5;
    }

    private static void clearScreen()
    {
        if(gameState != 3)
            moveScene();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        paintScene();
    }

    private void vibrate(int duration)
    {
        // Vibration is rate-limited: a 100 ms buzz blocks another for 200 ms after it starts.
        if(vibrationOn && vibrateBlockedUntil < System.currentTimeMillis())
            try
            {
                Display.getDisplay(GloftGILG.instance).vibrate(duration);
                vibrateBlockedUntil = System.currentTimeMillis() + (duration << 1);
            }
            catch(Exception e) { }
    }

    private void loadTitle()
    {
        // Mask 2 loads only resource 1, the one taken below.
        loadResourceMasked("/d5", 2L);
        titleSprite = new Sprite();
        titleSprite.load(takeResource(1), 0);
        unloadResource();
        titleSprite.prepare(0, 0, -1, -1);
        titleSprite.finishLoading();
        GameState.init();
    }

    private void releaseTitle()
    {
        titleSprite = null;
    }

	private void tickTitle()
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
		titleTicks++;
		if (isJustPressed(16416))
		{
			keysToClear();
			state = 6;

			setSoftKeyMode(0);
			releaseTitle();
			return;
		}
		drawTitlePrompt();
	}

	private void drawTitlePrompt()
	{
		titleSprite.drawFrame(0, 88, 104, 0);

		// Shows the prompt for 4 ticks, then hides it for 4.
		if ((titleTicks >> 2 & 1) == 0) 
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

		splashTime = 0;
		screenGraphics.setColor(0);
	}

	private void releaseSplash()
	{
		splashImage = null;
	}

	private void tickSplash()
	{
		// The splash lasts until more than 3500 frameDelta has accumulated.
		splashTime += frameDelta;
		if (splashTime > 3500)
		{
			state = 1;
		}
		drawSplash();
	}

	private void drawSplash()
	{
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		screenGraphics.drawImage(splashImage, 88, 104, 3);
	}

	private void enterState(int newState, int newSubState)
	{
		// clearText runs before state is replaced, so it still sees the old state 7 and drops the
		// loading image.
		setSoftKeyMode(-1);

		clearText();

		state = newState;
		subState = newSubState;

		if ((state == 7) && (subState == 0))
		{
			// One of ten tips, texts 426 to 435.
			headerText = getText(426 + frameCount % 10);
			subHeaderText = getText(436);
			if (campaignMode)
			{
				if (stage == 0) 
				{
					footerText = getText(276);
				}
				else
				{
					footerText = getText(levelConfig[stage * 6 + 0] + 277);
				}
			}
			else 
			{
				footerText = getText(277 + tier);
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
			if (subState >= 0) 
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
		if ((state == 7) && (subState >= 52) && isJustReleased(16416))
		{
			clearText();

			state = 8;
		}
	}

	private void drawLoading()
	{
		// Step count for a full bar. For example, subState 26 of 52 fills 88 of 176 pixels.
		int total = state == 5 ? 35 : 52;

		if ((loaded) && (sprites[4] != null) && (sprites[4].imageData != null))
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
			sprites[4].drawFrame(0, 88, 104, 0);
		}
		else
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		}
		screenGraphics.setColor(255);
		screenGraphics.fillRect(0, 192, subState * SCREEN_W / total, 4);

		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawRect(0, 192, 175, 4);
		if (sprites[0] != null)
		{
			if (headerText != null)
			{
				// subState 52 means loading is done. The prompt then jitters by up to 3
				// pixels with frameCount.
				if ((state == 7) && (subState >= 52)) 
				{
					drawText(0, subHeaderText, 88 + (frameCount & 3), 182 + (frameCount & 3) - 4, 3);
				}
				else 
				{
					drawText(0, getText(78), 88, 156, 3);
				}
				drawText(0, footerText, 88, 52, 3);

				sprites[0].layoutString(headerText, SCREEN_W, SCREEN_H);
				sprites[0].drawLayout(headerText, null, 88, 104, 0, -1, 3);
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
		setSoftKeyMode(-1);

		checkIntroDone();
	}

	private void openPrompt(int mode)
	{
		promptState = mode;
		promptChoice = 0;

		startDialogSlide();
		// Saved so updatePrompt can restore this screen state when the prompt closes.
		returnState = softKeyMode;

		setSoftKeyMode(0);

		keysToClear();
		if (state != 6) 
		{
			renderFrame();
		}
	}

	private void updatePrompt()
	{
		if (wasHidden) 
		{
			promptChoice = 0;
		}
		animateDialog();
		switch (promptState)
		{
			case 1: 
				if ((isJustReleased(16416)) || (isJustPressed(65536)))
				{
					promptState = 5;
				}
				else 
				{
					return;
				}
				break;
			case 2: 
				animateDialog();
				if (isJustPressed(3332))
				{
					promptChoice += 1;
					// Toggles promptChoice between 0 and 1.
					promptChoice &= 1;

					return;
				}
				if (isJustReleased(81952))
				{
					// promptChoice 1 chooses command 3 and 0 chooses command 4. Either way, the
					// screen saved in openPrompt is restored below.
					if (promptChoice != 0)
					{
						promptState = 3;
					}
					else 
					{
						promptState = 4;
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
		setSoftKeyMode(returnState);
	}

	private void drawPanel(int textId, boolean large)
	{
		int top;
		int extra;
		if (large)
		{
			top = 104 - (sprites[0].getFontHeight() + sprites[0].spacing);
			extra = 5 + (sprites[0].getFontHeight() + sprites[0].spacing);
		}
		else
		{
			top = 162 - layout.getFrameHeight(1);
			extra = 0;
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, top, SCREEN_W, panelHeight + extra);
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawRect(0, top, 175, panelHeight + extra);
		if ((panelHeight == 46) && (textId != -1))
		{
			if (large && ((promptState == 2) || (promptState == 3) || (promptState == 4)))
			{
				drawTextLine(0, buildAppText(textId), 88, top + (sprites[0].getFontHeight() + sprites[0].spacing) + 6, 172, 42, 0);
				return;
			}
			drawTextLine(0, buildAppText(textId), 88, top + ((panelHeight + extra) >> 1), 172, panelHeight + extra, 0);
		}
	}

	private void drawPanelFooter(int panelId)
	{
		if (promptState != 3) 
		{
			drawPanel(panelId, true);
		}
		if (panelHeight != 46) 
		{
			return;
		}
		if (promptState == 2)
		{
			int rowY;
			int textWidth;
			if (promptChoice == 0)
			{
				rowY = 109 + ((sprites[0].getFontHeight() + sprites[0].spacing) << 1) + ((sprites[0].getFontHeight() + sprites[0].spacing) >> 2);
				textWidth = measureText(getText(309), sprites[0]);
			}
			else
			{
				rowY = 109 + (sprites[0].getFontHeight() + sprites[0].spacing) * 3 + ((sprites[0].getFontHeight() + sprites[0].spacing) >> 2);
				textWidth = measureText(getText(308), sprites[0]);
			}
			// Subtracting comes before the shift, so the arrow sits half the free width from the
			// left. For example, text width 60 and frame width 8 give x 54.
			sprites[3].drawFrame(3 + blinkPhase, SCREEN_W - textWidth - sprites[3].getFrameWidth(3) >> 1, rowY, 0);
			sprites[3].drawFrame(5 + blinkPhase, SCREEN_W + textWidth + sprites[3].getFrameWidth(5) >> 1, rowY, 0);

			if (state == 6)
			{
				drawText(0, getText(309), 88, 109 + ((sprites[0].getFontHeight() + sprites[0].spacing) << 1) + ((sprites[0].getFontHeight() + sprites[0].spacing) >> 2), 3);
				drawText(0, getText(308), 88, 109 + (sprites[0].getFontHeight() + sprites[0].spacing) * 3 + ((sprites[0].getFontHeight() + sprites[0].spacing) >> 2), 3);
			}
			else
			{
				drawText(0, getText(77), 88, 109 + ((sprites[0].getFontHeight() + sprites[0].spacing) << 1) + ((sprites[0].getFontHeight() + sprites[0].spacing) >> 2), 3);
				drawText(0, getText(76), 88, 109 + (sprites[0].getFontHeight() + sprites[0].spacing) * 3 + ((sprites[0].getFontHeight() + sprites[0].spacing) >> 2), 3);
			}
		}
	}

	private void handleIntro()
	{
		if (isJustPressed(32768))
		{
			state = 5;

			musicOn = false;

			return;
		}
		if (isJustPressed(81952))
		{
			state = 5;

			musicOn = true;

			return;
		}
		drawIntroScreen();
	}

	private static void drawIntroScreen()
	{
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);

		drawText(0, getText(6), 88, 104, 3);

		// Anchors are Graphics constants: 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so the labels
		// sit in the bottom corners.
		drawText(0, getText(7), 0, 205, 17 + 19);
		drawText(0, getText(8), SCREEN_W, 205, 18 + 22);
	}

	private static void startIntro()
	{
		state = 7;

		subState = 0;
	}

	private void refreshPreview()
	{
		if ((currentScreen == 7) || (currentScreen == 9)) 
		{
			// Screen 7 previews the track for selection, screen 9 the one for tier, and other
			// screens the track of the selected stage.
			if (currentScreen != 9) 
			{
				loadTrack(selection);
				queuePlay(0, selection);
			}
			else 
			{
				loadTrack(tier);
				queuePlay(0, tier);
			}
		}
		else 
		{
			loadTrack(levelConfig[stage * 6 + 0]);
			queuePlay(0, levelConfig[stage * 6 + 0]);
		}
	}

	private void stopPreview()
	{
		stopTrack();
		closeTrack();

		releaseTrack(levelConfig[stage * 6 + 0]);

		stopMusic();

		releaseAllTracks();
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
			if (stage > groupRanges[tour * 3 + 1]) 
			{
				stage = groupRanges[tour * 3 + 0];
			}
			refreshPreview();
		}
		else if (isJustPressed(1028))
		{
			stopPreview();
			stage -= 1;
			if (stage < groupRanges[tour * 3 + 0]) 
			{
				stage = groupRanges[tour * 3 + 1];
			}
			refreshPreview();
		}
		else if (isJustPressed(8256))
		{
			tour += 1;
			if (tour >= groupRanges.length / 3) 
			{
				tour = 0;
			}
			stopPreview();
			stage = groupRanges[tour * 3 + 0];
			refreshPreview();
		}
		else if (isJustPressed(4112))
		{
			tour -= 1;
			if (tour < 0) 
			{
				tour = groupRanges.length / 3 - 1;
			}
			stopPreview();
			stage = groupRanges[tour * 3 + 0];
			refreshPreview();
		}
		else if (isJustReleased(16416) || isJustPressed(32768))
		{
			stopPreview();
			startIntro();
		}
		// Checked even after a branch above ran. Negating subState leaves state 7 with a
		// negative value, so clearText keeps sprites[4].
		if (isJustPressed(65536))
		{
			subState *= -1;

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
		int total = (height = screenGraphics.getFont().getHeight()) * (groupRanges[tour * 3 + 1] - groupRanges[tour * 3 + 0] + 1);
		// Centres the list on y 104. For example, font height 12 and 5 stages give total 60 and a
		// start y of 74.
		int y = 104 - (total >> 1);
		int boxHeight = total + (height >> 1);
		int titleY = y - height;

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);

		screenGraphics.setColor(0);
		screenGraphics.fillRect(2, titleY, 171, boxHeight);
		screenGraphics.fillRect(2, titleY - height * 2, 171, height * 3 / 2);

		screenGraphics.setColor(0xFF00FF);
		screenGraphics.drawRect(2, titleY, 171, boxHeight);
		screenGraphics.drawRect(2, titleY - height * 2, 171, height * 3 / 2);

		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawString(getText(groupRanges[tour * 3 + 2]), 88, titleY - height, 17 + 16);
		for (int i = groupRanges[tour * 3 + 0]; i <= groupRanges[tour * 3 + 1]; i++)
		{
			if (i == stage) 
			{
				screenGraphics.setColor(0xFFFF00);
			}
			else 
			{
				screenGraphics.setColor(0xFFFFFF);
			}

			screenGraphics.drawString(getText(levelConfig[i * 6 + 0] + 277), 88, y, 17 + 16);
			y += height;
		}
		sprites[3].drawFrame(5, sprites[3].getFrameWidth(3), 104, 0);
		sprites[3].drawFrame(3, SCREEN_W - sprites[3].getFrameWidth(5), 104, 0);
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
				sprites[4].prepare(0, 0, -1, -1);
				sprites[4].finishLoading();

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
				Sprite.loadFont(dataBuffer);
				Sprite.measuredWidth = 88;
				sprites[2].load(takeResource(3), 0);
				Sprite.loadFont(dataBuffer);
				Sprite.measuredWidth = 88;
				sprites[2].spacing = 2;

				unloadResource();
				break;
			case 6: 
				loadResource("/d5");
				// Menu rows after the 3 header slots hold two ints per entry, so one level sprite
				// is made per entry.
				characterSprites = new Sprite[screenTable[1].length - 3 >> 1];
				break;
			case 7: 
			case 8: 
			case 9: 
				// Splits the sprites into three runs with no gap or overlap. For 5 sprites, steps
				// 7, 8 and 9 build indices 0, 1-2 and 3-4.
				for (int j = characterSprites.length * (step - 7) / 3; j < characterSprites.length * (step - 6) / 3; j++)
				{
					characterSprites[j] = new Sprite();
					characterSprites[j].load(takeResource(3 + j), 0);
					characterSprites[j].prepare(0, 0, -1, -1);
					characterSprites[j].finishLoading();
				}
				break;
			case 10: 
				layout = new Sprite();
				layout.load(takeResource(8), 0);
				break;
			case 11: 
				layout.prepare(0, 0, -1, -1);
				layout.finishLoading();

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
				for (int j = levelConfig.length / 6 * (step - 19) / 5; j < levelConfig.length / 6 * (step - 18) / 5; j++)
				{
					if (levelConfig[j * 6 + 4] == -1) {
						continue;
					}
					itemSprites[levelConfig[j * 6 + 4]].prepare(1, 0, -1, -1);
					itemSprites[levelConfig[j * 6 + 4]].prepare(0, 0, -1, -1);
					// Frame 0 when the item's bit is set in unlockMask, frame 1 otherwise. Indices
					// stay below 23, so the bit fits in an int.
					if ((unlockMask & 1 << levelConfig[j * 6 + 4]) != 0) 
					{
						itemSprites[levelConfig[j * 6 + 4]].setPalette(0);
					}
					else 
					{
						itemSprites[levelConfig[j * 6 + 4]].setPalette(1);
					}
					itemSprites[levelConfig[j * 6 + 4]].finishLoading();
				}
				break;
			case 24: 
				sprites[1].prepare(0, 0, -1, -1);
				sprites[1].prepare(1, 0, -1, -1);

				scrollTop = 0;
				actionTimer = -1;
				trackDelay = -1;
				blinkPhase = 0;
				blinkTimer = 0;
				loading = false;
				characterAnimation = null;
				break;
			case 25: 
				loadResourceMasked("/d5", 512L);
				break;
			case 26: 
				dialogSprite = new Sprite();
				dialogSprite.load(takeResource(9), 0);
				break;
			case 27: 
				dialogSprite.prepare(0, 0, -1, -1);
				dialogSprite.finishLoading();
				dialogSlideX = -dialogSprite.getFrameWidth(0);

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
				// Reads as 1 << (7 + character). The mask bit matches the index passed to
				// takeResource in step 29, as 4L pairs with 2 in loadSplash and 512L with 9 in
				// step 26.
				loadResourceMasked("/d1", 1 << 7 + character);
				break;
			case 29: 
				characterAnimation = new Sprite();
				characterAnimation.load(takeResource(7 + character), 0);

				unloadResource();
				break;
			case 30: 
				characterAnimation.prepare(0, 0, -1, -1);
				characterAnimation.finishLoading();

				endingDone = 0;
				break;
			case 31: 
				setParticleLife();
				initParticles();
				endingTime = 0;
				break;

			case 33: 
				if (!loaded) 
				{
					loadTrack(2);

					switchTrack(2);
				}
				else
				{
					loadTrack(levelConfig[stage * 6 + 0]);

					switchTrack(levelConfig[stage * 6 + 0]);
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
					queuePlay(0, levelConfig[stage * 6 + 0]);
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
				if (screenTable[currentScreen][3 + selection * 2 + 0] == 101)
				{
					newMarkEnabled = false;

					saveGame();

					System.gc();
					GameState.reset();

					GameState.start(getText(78), language);

					setSoftKeyMode(20);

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
		drawScreen();
	}

	private void clearResources()
	{
		sprites[1] = null;
		sprites[2] = null;
		dataBuffer = null;
		characterSprites = null;
		layout = null;
		loading = false;
		characterAnimation = null;
		clearLevelIcons();
		clearDialog();
	}

	private void queuePlayScreen(int screen)
	{
		currentScreen = screen;

		selection = 0;
		scrollTop = 0;
		previewStep = 0;
		keysToClear();

		startDialogSlide();
		if (screenTable[currentScreen][0] != -1) 
		{
			setSoftKeyMode(2);
			if (tour == -1)
			{
				tour = 0;
				stage = 0;
			}
			if ((currentScreen == 5) || (currentScreen == 12) || (currentScreen == 11)) 
			{
				setSoftKeyMode(3);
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
				selection = 0;
				if (actionTimer == -1) 
				{
					actionTimer = 0;
				}
				previewProgress = 0;

				characterAnimation = null;
			}
			if ((currentScreen == 2) && (unlockedTour == 0) && (!endless)) 
			{
				selection = 0;
			}
			if (currentScreen == 2)
			{
				updatePageComplete();

				for (int i = groupRanges[unlockedTour * 3 + 0]; i <= groupRanges[unlockedTour * 3 + 1]; i++) 
				{
					if (bestScores[i] == 0)
					{
						stage = i;

						break;
					}
				}
				selection = (stage - groupRanges[tour * 3 + 0]);
				// Keeps the selected row inside a 3-row window. For example, selection 5 with
				// scrollTop 0 gives scrollTop 3, showing rows 3 to 5.
				if (selection - scrollTop >= 3) 
				{
					scrollTop = (selection - 3 + 1);
				}
				// At 1000, tickDelay starts the preview on its next call.
				actionTimer = 1000;

				setSoftKeyMode(2);
			}
		}
		else if (state == 6)
		{
			setSoftKeyMode(0);
		}
		if (currentScreen == 4)
		{
			if ((!hasSave) || (progressPercent == 0)) 
			{
				showDialog(402);
			}
			if ((activeItem < 402) || (activeItem > 410)) 
			{
				showDialog(411 + frameCount % 4);
			}
		}
		else if (currentScreen == 11) 
		{
			resetPaging();

			setSoftKeyMode(3);
		}
		else if (currentScreen == 12) 
		{
			resetSelection();

			setSoftKeyMode(3);
		}
		else if (currentScreen == 10) 
		{
			showDialog(-1);
		}
		else if ((currentScreen != 1) && (currentScreen != 3) && (currentScreen != 5) && (currentScreen != 0) && (currentScreen != 2) && (currentScreen != 8)) 
		{
			showDialog(screenTable[currentScreen][1]);
		}
		else
		{
			if (currentScreen == 2)
			{
				showDialog(0);
			}
			else
			{
				hintState = 0;
				showDialog(-1);

				if (currentScreen == 3)
				{
					if (failedAt != -1L)
					{
						score = 0;

						coinCountState = 2;
					}
					else
					{
						// totalNotes must be non-zero here, or the division throws
						// ArithmeticException. For example, 17 of 20 gives 85 percent, which earns
						// starCount 3.
						int percent = accuracyCount * 100 / totalNotes;

						coinsToAdd = score;

						coinCountState = 0;
						if (percent >= 90) 
						{
							starCount = 4;
						}
						else if (percent >= 80) 
						{
							starCount = 3;
						}
						else if (percent >= 50) 
						{
							starCount = 2;
						}
						else if (percent >= 30)
						{
							starCount = 1;
						}
						else 
						{
							starCount = 0;
						}
					}
				}
			}
		}
		if (currentScreen == 0)
		{
			if (GameState.optionAvailable) 
			{
				// Slot 11 is entry 4's text id (3 + 4*2). handleDispatch looks for 101 there, so
				// -1 makes that entry do nothing.
				screenTable[currentScreen][11] = 101;
			} else {
				screenTable[currentScreen][11] = -1;
			}
			character = -1;
		}
	}

	private void tickDelay()
	{
		// actionTimer -1 means no preview is pending. Otherwise the preview restarts once 1000 has
		// accumulated.
		if (((currentScreen == 2) || (currentScreen == 7) || (currentScreen == 9)) && (actionTimer > -1))
		{
			actionTimer += frameDelta;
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
			difficulty = selection;
		}
		if ((character != -1) && (screenTable[currentScreen][3 + selection * 2 + 1] == 1) && (campaignMode)) {
			for (int i = groupRanges[unlockedTour * 3 + 0]; i <= groupRanges[unlockedTour * 3 + 1]; i++)
			{
				if (bestScores[i] == 0)
				{
					stage = i;

					break;
				}
			}
			// If the last group has no unbeaten stage, stage is pinned to its final stage.
			if ((stage < groupRanges[unlockedTour * 3 + 0]) && (unlockedTour == groupRanges.length / 3 - 1))
			{
				stage = groupRanges[unlockedTour * 3 + 1];
			}
			// tour only grows here, tracking the furthest group reached.
			if (unlockedTour > tour) 
			{
				tour = unlockedTour;
			}
			queuePlayScreen(4);

			return;
		}
		queuePlayScreen(screenTable[currentScreen][3 + selection * 2 + 1]);
	}

	private void exitToTitle()
	{
		saveGame();

		stopMusic();
		releaseAllTracks();

		state = -1;
	}

	private void startNewGame()
	{
		setSoftKeyMode(20);
		stopMusic();
		stopPreview();
		clearResources();
		newMarkEnabled = false;

		saveGame();

		System.gc();
		GameState.reset();

		GameState.start(getText(78), language);

		state = 13;
	}

    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 208;

    private void handleScreenEvent() {
        switch (currentScreen) {
            case 0:
                // Item 87 enters phase 2 only while no prompt is shown. Item 101 starts the game.
                if (screenTable[currentScreen][3 + selection * 2 + 0] == 87) {
                    if (promptState != 2 && promptState != 1) {
                        openPrompt(2);
                        return;
                    }
                    break;
                } else if (screenTable[currentScreen][3 + selection * 2 + 0] == 101) {
                    startNewGame();
                    return;
                }
                break;
            case 1:
                collectGarbage();
                if (campaignMode) {
                    // The stage becomes the first level in the group with no best score. If every
                    // level has one, stage keeps its earlier value.
                    for (int level = groupRanges[unlockedTour * 3 + 0]; level <= groupRanges[unlockedTour * 3 + 1]; level++) {
                        if (bestScores[level] == 0) {
                            stage = level;
                            break;
                        }
                    }
                    // In the last group, a stage still before the group's first level is moved to
                    // the group's last level.
                    if (stage < groupRanges[unlockedTour * 3 + 0] && unlockedTour == groupRanges.length / 3 - 1) {
                        stage = groupRanges[unlockedTour * 3 + 1];
                    }
                    // tour keeps the highest group reached. Titles show it as tour + 1.
                    if (unlockedTour > tour) {
                        tour = unlockedTour;
                    }
                    queuePlayScreen(4);
                    return;
                } else {
                    bonusIndex = selection;
                    actionTimer = 0;
                    queuePlayScreen(7);
                    return;
                }
                
            case 2:
                // The first press enters state 5 and clears attemptCount. Later presses in state 5
                // do nothing here.
                if (screenState != 5) {
                    attemptCount = 0;
                    setSoftKeyMode(-2);
                    screenState = 5;
                    return;
                }
                break;
            case 3:
            case 6:
                if (failedAt != -1L) {
                    if (selection == 0) {
                        subState *= -1;
                        state = 5;
                        return;
                    }
                    queuePlayScreen(0);
                    return;
                } else {
                    if (campaignMode) {
                        if (newUnlock) {
                            queuePlayScreen(6);
                            // levelConfig holds six values per stage.
                            showDialog(352 + levelConfig[stage * 6 + 4]);
                            newUnlock = false;
                            return;
                        }
                        if (allLevelsCleared) {
                            queuePlayScreen(13);
                            panelHeight = 46;
                            dialogSlideX = 0;
                            openDialog(99, true);
                            setSoftKeyMode(20);
                            return;
                        }
                        if (failedAt == -1L) {
                            clearedStage = stage;
                            countedScore = 0;
                            screenState = 2;
                            if (isGroupComplete()) {
                                autoAdvance = true;
                            }
                        } else {
                            screenState = 1;
                        }
                        queuePlayScreen(2);
                    } else {
                        queuePlayScreen(0);
                    }
                    saveGame();
                    return;
                }
            case 4:
                screenState = 1;
                queuePlayScreen(2);
                return;
            case 7:
                tier = selection;
                queuePlayScreen(9);
                return;
            case 9:
                venue = selection;
                subState *= -1;
                state = 5;
                return;
            case 10:
                handleMenuFire();
                break;
            case 13:
                // The game is saved before resetGame runs, so the saved state is the one from
                // before the reset.
                saveGame();
                resetGame();
                if (GameState.finished) {
                    queuePlayScreen(14);
                    showDialog(-1);
                    return;
                }
                queuePlayScreen(0);
                return;
            case 14:
                startNewGame();
                return;
        }
    }

    private static void moveCursorWrap() {
        if (isJustPressed(0x900)) {
            selection++;
            // The cursor wraps: past the last item goes to 0, and before the first goes to the
            // last.
            if (selection >= ((screenTable[currentScreen].length - 3) >> 1)) {
                selection = 0;
                scrollTop = 0;
            }
            while (selection - scrollTop > 9) {
                scrollTop++;
            }
        }
        if (isJustPressed(0x404)) {
            selection--;
            if (selection < 0) {
                selection = ((screenTable[currentScreen].length - 3) >> 1) - 1;
            }
            while (selection - scrollTop > 9) {
                scrollTop++;
            }
            if (selection < scrollTop) {
                scrollTop = selection;
            }
        }
    }

    private static void moveCursorPage() {
        if (isJustPressed(0x2040)) {
            selection++;
            if (selection >= ((screenTable[currentScreen].length - 3) >> 1)) {
                selection = 0;
            }
            // Each move restarts the one-second wait before the preview loads.
            actionTimer = 0;
        }
        if (isJustPressed(0x1010)) {
            selection--;
            if (selection < 0) {
                selection = ((screenTable[currentScreen].length - 3) >> 1) - 1;
            }
            actionTimer = 0;
        }
    }

    private void updateScreenAction() {
        switch (screenTable[currentScreen][2]) {
            case 0:
                moveCursorWrap();
                // Items with text id -1 are placeholders, and repeating the move skips them. A row
                // needs at least one real item, or this recursion never ends.
                if (screenTable[currentScreen][3 + selection * 2 + 0] == -1) {
                    updateScreenAction();
                }
                break;
            case 1:
                moveCursorPage();
                break;
            case 2:
                updateLevelList();
                if (screenState == 5) {
                    return;
                }
                break;
            case 3:
                updateMenuState();
                break;
            case 5:
                handleLevelNav();
                break;
            case 7:
                handleSelectionKeys();
                break;
            case 10:
                moveMenuCursor();
                break;
            case 11:
                moveCursorPaged();
                break;
            case 12:
                moveSelectionByKey();
                break;
            case 13:
                if (endingDone == 0) {
                    return;
                }
                break;
        }
        if ((isJustPressed(0x10000) || isJustReleased(0x4020)) && activeItem == -1 && screenTable[currentScreen][2] != 5) {
            // On a statistics screen, pending coinsToAdd are first added to coins. That press
            // is used up, and a later press navigates.
            if (screenTable[currentScreen][2] == 3 && coinsToAdd != 0 && failedAt == -1L && coinCountState <= 1) {
                coins += coinsToAdd;
                coinsToAdd = 0;
                coinCountState = 2;
                return;
            }
            handleNavigation();
            return;
        } else if (isJustPressed(0x8000) && (softKeyMode == 2 || softKeyMode == 3)) {
            // A value of -1 in slot 0 means the back key does nothing on this screen. The back key
            // is only read while softKeyMode is 2 or 3.
            if (screenTable[currentScreen][0] != -1) {
                if (screenTable[currentScreen][2] == 1 && !campaignMode) {
                    queuePlayScreen(8);
                    return;
                }
                queuePlayScreen(screenTable[currentScreen][0]);
                return;
            }
        } else {
            updateDialogPaging();
        }
    }

    private void handleNavigation() {
        // A row of length 4 or less has no item pairs, since (4 - 3) >> 1 = 0.
        if (screenTable[currentScreen].length <= 4) {
            handleScreenEvent();
            return;
        }
        if (screenTable[currentScreen][3 + selection * 2 + 0] == 79) {
            campaignMode = true;
        }
        if (screenTable[currentScreen][2] == 1 && campaignMode) {
            character = selection;
        }
        // A target screen other than -1 is followed directly. Otherwise the item is handled as an
        // event.
        if (screenTable[currentScreen][3 + selection * 2 + 1] != -1) {
            advanceFromMenu();
            return;
        }
        handleScreenEvent();
    }

    private void drawBackground() {
        sprites[4].drawFrame(0, SCREEN_W / 2, 104, 0);
        layout.drawFrame(0, SCREEN_W / 2, 0, 0);
        layout.drawFrame(1, 0, SCREEN_H, 0);
        if (screenTable[currentScreen][2] == 2 || screenTable[currentScreen][2] == 5) {
            drawTextWith(1, sprites[1], formatCurrency(coins), 158, SCREEN_H - 5, 40);
        }
        screenGraphics.setColor(0x0);
        // This is the separator line along the top of the footer frame.
        screenGraphics.drawLine(0, SCREEN_H - layout.getFrameHeight(1), SCREEN_W, SCREEN_H - layout.getFrameHeight(1));
    }

    private void drawTitle() {
        String title;

        if (screenTable[currentScreen][2] == 4) {
            title = getText(399) + " " + (tour + 1);
        } else if (screenTable[currentScreen][2] == 2 || screenTable[currentScreen][2] == 7) {
            if (screenTable[currentScreen][2] == 7) {
                title = getText(395 + difficulty);
            } else {
                title = getText(groupRanges[tour * 3 + 2]);
            }
        } else if (screenTable[currentScreen][2] == 1 && !campaignMode) {
            title = getText(82);
        } else {
            title = getText(screenTable[currentScreen][1]);
        }
        drawSpriteText(0, title, SCREEN_W / 2, 2, SCREEN_W - 2, 13, 0, 17);
    }

    private void drawMenuItems() {
        int item = scrollTop;
        // Up to 9 rows are drawn from scrollTop. Each row is fontHeight + 2 * spacing - 1 high,
        // for example 13 pixels with font height 10 and spacing 2.
        for (int row = 0; item < ((screenTable[currentScreen].length - 3) >> 1) && row < 9; row++, item++) {
            if (screenTable[currentScreen][3 + item * 2 + 0] == -1) {
                continue;
            }

            String text;
            if (screenTable[currentScreen][3 + item * 2 + 0] == 79) {
                if (hasSave && progressPercent != 0) {
                    text = getText(screenTable[currentScreen][3 + item * 2 + 0]) + " " + progressPercent + "%";
                } else {
                    text = getText(80);
                }
                int width = measureText(text, sprites[1]) + sprites[3].getFrameWidth(11);
                // Item 79 gets a frame-11 marker on each side of its text. drawItemLabel widens
                // its cursor by one and a half marker widths to clear them.
                sprites[3].drawFrame(11, (SCREEN_W - width) >> 1, row * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + (sprites[3].getFrameHeight(11) >> 1) + 0, 0);
                sprites[3].drawFrame(11, SCREEN_W - ((SCREEN_W - width) >> 1), row * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + (sprites[3].getFrameHeight(11) >> 1) + 0, 0);
            } else {
                text = getText(screenTable[currentScreen][3 + item * 2 + 0]);
            }

            if (screenTable[currentScreen][3 + item * 2 + 0] == 101) {
                drawTextWith(item == selection ? 1 : 2, sprites[1], text,
                        SCREEN_W / 2,
                        row * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + 0, 17);
                if (newMarkEnabled && blinkPhase != 0 && item != selection) {
                    String str
                            = "New!";
                    // Shift binds looser than +, so this is the right edge of the centred label
                    // plus one. A label 60 wide gives (176 + 60) >> 1 + 1 = 119.
                    int markX = (SCREEN_W + measureText(text, sprites[1])
                            >> 1) + 1;
                    int height = measureText(str, sprites[0]) + sprites[0].spacing;
                    int markY = row * (sprites[1].getFontHeight()
                            + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + 0 + 0;
                    // Move the badge up a row when it would run off the right edge.
                    if (markX + height > SCREEN_W - 1) {
                        // The badge's right edge is clamped to SCREEN_W - 1. For example, markX
                        // 160 with width 20 becomes 155, and 155 + 20 = 175.
                        markX -= markX + height - SCREEN_W + 1;
                        markY -= sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
                    }

                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect(markX, markY, height,
                            sprites[0].getFontHeight() + sprites[0].spacing
                            + sprites[0].spacing);
                    drawText(0, str, markX + 1,
                            markY + sprites[0].spacing - 1, 20);
                }
            } else if (item == selection) {
                drawTextWith(1, sprites[1], text,
                        SCREEN_W / 2,
                        row * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + 0, 17);
            } else {
                drawTextWith(0, sprites[1], text,
                        SCREEN_W / 2,
                        row * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + 0, 17);
            }

            if (((screenTable[currentScreen].length - 3) >> 1) > 9) {
                sprites[3].drawFrame(13 + blinkPhase, SCREEN_W / 2,
                        layout.getFrameHeight(0) - sprites[3].getFrameHeight(13) - 0, 0);
                sprites[3].drawFrame(15 + blinkPhase, SCREEN_W / 2,
                        SCREEN_H - layout.getFrameHeight(1) + 0, 0);
            }
        }
    }

    private void updatePreviewWait() {
        if (actionTimer == -1) {
            return;
        }
        // actionTimer counts milliseconds since the last move, and -1 means the wait is over.
        // Loading of the preview starts only after the selection has rested for one second.
        actionTimer += frameDelta;
        if (actionTimer >= 1000) {
            actionTimer = -1;
            previewStep = 0;
            previewProgress = 0;
            loading = true;
        }
    }

    private void updateLoadStep() {
        // Loading runs one step per frame while loading is true. previewProgress holds the progress
        // percent for the bar: 20, 35, 60, 90, then 100.
        switch (previewStep) {
            case 0:
                collectGarbage();
                break;
            case 1:
                characterAnimation = new Sprite();
                previewProgress = 35;
                break;
            case 2:
                // Shift binds looser than +, so the mask is 1 << (7 + selection). For selection 2 that is
                // bit 9 (512), the same index that takeResource(7 + selection) reads.
                loadResourceMasked("/d1", 1 << 7 + selection);
                characterAnimation.load(takeResource(7 + selection), 0);
                unloadResource();
                previewProgress = 60;
                break;
            case 3:
                characterAnimation.prepare(0, 0, -1, -1);
                previewProgress = 90;
                break;
            case 4:
                characterAnimation.finishLoading();
                previewProgress = 100;
                break;
            default:
                loading = false;
                animationFrame = 0;
                break;
        }
        previewStep++;
    }

    private static void collectGarbage() {
        previewProgress = 20;
        characterAnimation = null;
        System.gc();
    }

    private void drawSelectedCharacter() {
        int bottom = SCREEN_H - layout.getFrameHeight(1) - 46;
        updatePreviewWait();
        scrollTop -= 6;
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        if (selection < characterSprites.length) {
            characterSprites[selection].drawFrame(0, SCREEN_W / 3, layout.getFrameHeight(0) - 10, 0);
            int labelTop = layout.getFrameHeight(0) - 10 + characterSprites[selection].getFrameHeight(0);
            drawTextWith(1, sprites[1], getText(screenTable[currentScreen][3 + selection * 2 + 0]), SCREEN_W / 3,
                    labelTop + (bottom - labelTop >> 1) + 0, 33);
            // The item's description replaces the empty panel only once the wait has ended.
            if (actionTimer == -1) {
                panelHeight = 46;
                drawPanel(94 + selection, false);
            } else {
                panelHeight = 46;
                drawPanel(-1, false);
            }
            if (blinkTimer2 == 0) {
                int iconCenter;
                // The preview is centred halfway between the icon's centre and the right edge. For
                // an icon 40 wide: 58 + 20 = 78, then 78 + (98 >> 1) = 127.
                int centerX = (iconCenter = SCREEN_W / 3 + (characterSprites[selection].getFrameWidth(0) >> 1))
                        + (SCREEN_W - iconCenter >> 1);
                if (loading) {
                    screenGraphics.setColor(0xf4b300);
                    // The bar's fill is scaled to the 44-pixel frame. At 60 percent it is 60 * 44
                    // / 100 = 26 pixels.
                    screenGraphics.fillRect(centerX - 11,
                            layout.getFrameHeight(0) - 10
                            + (bottom - (layout.getFrameHeight(0) - 10) >> 1),
                            previewProgress * 44 / 100,
                            4);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(centerX - 11,
                            layout.getFrameHeight(0) - 10
                            + (bottom - (layout.getFrameHeight(0) - 10) >> 1),
                            44, 4);

                    updateLoadStep();
                    return;
                }
                if (characterAnimation != null && actionTimer == -1) {
                    int frame = characterAnimation.animFrame(0, 0);
                    int frameBottom = characterAnimation.getFrameHeight(frame) + characterAnimation.getFrameOffsetY(frame);
                    characterAnimation.drawAnimFrame(0, animationFrame, centerX,
                            layout.getFrameHeight(0) - 10
                            + (bottom - (layout.getFrameHeight(0) - 10) >> 1) + (characterAnimation.getFrameHeight(frame) >> 1) - frameBottom,
                            0);
                    // The animation advances on every other frame by bit 0 of frameCount, and
                    // wraps at its length.
                    animationFrame += frameCount & 1;
                    if (characterAnimation.animLength(0) <= animationFrame) {
                        animationFrame = 0;
                    }
                }
            }
        }
    }

    private void drawScreenContent() {
        switch (screenTable[currentScreen][2]) {
            case 0:
                drawMenuItems();
                break;
            case 1:
                drawSelectedCharacter();
                break;
            case 2:
                drawLevelList();
                break;
            case 3:
                drawStatistics();
                break;
            case 4:
                drawTourName();
                break;
            case 5:
                drawLevelDetail();
                break;
            case 6:
                drawLevelIcon();
                break;
            case 7:
                drawHelpList();
                break;
            case 10:
                drawOptionItems();
                break;
            case 11:
                buildPageStarts(true);
                break;
            case 12:
                drawLoadingScreen();
                break;
            case 13:
                updateEndPhase();
                break;
            case 14:
                startLevel();
                break;
        }
    }

    private void drawItemLabel() {
        int labelY;

        if (screenTable[currentScreen].length == 4) {
            return;
        }

        if (promptState == 2 || promptState == 1) {
            return;
        }

        String text;
        if (screenTable[currentScreen][3 + selection * 2 + 0] == 79) {
            if (hasSave && progressPercent != 0) {
                text = getText(screenTable[currentScreen][3 + selection * 2 + 0]) + " " + progressPercent + "%";
            } else {
                text = getText(80);
            }
        } else {
            text = getText(screenTable[currentScreen][3 + selection * 2 + 0]);
        }
        // This centres the cursor on the item's row, counting from the first visible row.
        labelY = (selection - scrollTop) * (sprites[1].getFontHeight()
                + (sprites[1].spacing << 1) - 1) + (sprites[1].getFontHeight()
                + (sprites[1].spacing << 1) - 1 >> 1)
                + layout.getFrameHeight(0) + 0;
        int width = measureText(text, sprites[1])
                + sprites[3].getFrameWidth(3);
        if (screenTable[currentScreen][3 + selection * 2 + 0] == 79) {
            width += sprites[3].getFrameWidth(11)
                    + (sprites[3].getFrameWidth(11) >> 1);
        }

        sprites[3].drawFrame(3 + blinkPhase, (SCREEN_W - width) >> 1, labelY, 0);

        sprites[3].drawFrame(5 + blinkPhase, SCREEN_W - ((SCREEN_W - width) >> 1), labelY, 0);
    }

    private void drawItemValue() {
        if (screenTable[currentScreen].length == 4) {
            return;
        }

        String text = getText(screenTable[currentScreen][3 + selection * 2 + 0]);
        int labelY = layout.getFrameHeight(0) - 10 + characterSprites[selection].getFrameHeight(0);
        labelY += (162 + -layout.getFrameHeight(1) - labelY) >> 1;
        int width = measureText(text, sprites[1])
                + sprites[3].getFrameWidth(3);
        sprites[3].drawFrame(5 + blinkPhase, SCREEN_W / 3 - (width >> 1)
                - sprites[3].getFrameWidth(5), labelY, 0);
        sprites[3].drawFrame(3 + blinkPhase, SCREEN_W / 3
                + (width >> 1) + sprites[3].getFrameWidth(5), labelY, 0);
    }

    private void drawOverlay() {
        switch (screenTable[currentScreen][2]) {
            case 0:
                drawItemLabel();
                break;
            case 1:
                drawItemValue();
                break;
            case 2:
                drawPageArrows();
                break;
            case 3:
                drawResultsMarker();
                break;
            case 4:
                break;
            case 5:
                drawGalleryArrows();
                break;
            case 6:
                break;
            case 7:
                drawSelectionCursor();
                break;
        }
    }

    private void drawScreen() {
        drawBackground();
        drawTitle();
        drawScreenContent();
        drawStageInfo();
        drawStatusBar();
        drawOverlay();
    }

    private void updateMenuFrame() {
        if (softKeyMode == -1) {
            setSoftKeyMode(0);
            if (currentScreen == 2 || currentScreen == 7) {
                setSoftKeyMode(2);
            }
        }
        if (gameOver) {
            stopTrack();
            refreshPreview();
        }
        blinkTimer += frameDelta;
        // The blink runs every 250 ms on a kind-2 screen in state 2, and every 500 ms elsewhere.
        // While in state 5, attemptCount counts these half-second blinks.
        if (screenTable[currentScreen][2] == 2 && screenState == 2) {
            if (blinkTimer >= 250) {
                // + binds tighter than &, so the phase toggles between 0 and 1. Frame indices such
                // as 13 + blinkPhase alternate with it.
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
            if (screenTable[currentScreen][2] == 2 && screenState == 5) {
                attemptCount++;
            }
        }
        tickDelay();
        drawScreen();
        // trackDelay counts down in milliseconds and is set to -1 once the track starts, so the
        // track starts once per delay.
        if (trackDelay > 0) {
            trackDelay -= frameDelta;
            if (trackDelay <= 0) {
                if (screenTable[currentScreen][2] != 2 && screenTable[currentScreen][2] != 7) {
                    queuePlay(0, levelConfig[stage * 6 + 0]);
                } else {
                    refreshPreview();
                }
                trackDelay = -1;
            }
        }
        // promptState 1 or 2 means a prompt is open, so keys go to the prompt instead of the
        // screen, and 3 confirms it.
        if (promptState != 2 && promptState != 1) {
            updateScreenAction();
        } else {
            updatePrompt();
            if (screenTable[currentScreen][2] == 0) {
                drawPanelFooter(424);
                if (promptState == 3) {
                    exitToTitle();
                    return;
                }
            } else if (screenTable[currentScreen][2] == 10) {
                if (promptState == 2) {
                    drawPanelFooter(423);
                } else if (promptState == 1) {
                    drawPanelFooter(425);
                    selection = 0;
                }
                if (promptState == 3) {
                    resetProgress();
                    openPrompt(1);
                    return;
                }
            } else if (screenTable[currentScreen][2] == 2) {
                drawPanelFooter(400);
                return;
            }
        }
    }

    private void resetPaging() {
        showDialog(-1);
        pageIndex = 0;
        // The table is built only once, so page starts found on earlier visits are kept. Slot 0 is
        // always page 0, and -1 marks a start that is not yet measured.
        if (pageStarts == null) {
            pageStarts = new int[30];
            pageStarts[0] = 0;
            for (int page = 1; page < 30; page++) {
                pageStarts[page] = -1;
            }
        }
    }

    private void moveCursorPaged() {
        if (isJustPressed(0x900)) {
            pageIndex++;
            // This reads the start that the last drawing of the current page stored. So the page
            // must have been drawn before the next press, or this start is still -1. pageIndex + 1
            // must also stay below 30.
            selection = pageStarts[pageIndex];
            buildPageStarts(false);
            // This is the end of all content: 122 paragraphs plus one page per help entry. With 10
            // lines per page and five helpStarts values the limit is 122 + 4 * 10 = 162, so selection
            // stops at 161 and the page index steps back.
            if (selection >= 122 + (helpStarts.length - 1)
                    * ((SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2) / (sprites[0].getFontHeight() + sprites[0].spacing))) {
                selection = 122 + (helpStarts.length - 1)
                        * ((SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2) / (sprites[0].getFontHeight() + sprites[0].spacing)) - 1;
                pageIndex--;
            }
            return;
        }
        if (isJustPressed(0x404)) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            selection = pageStarts[pageIndex];
        }
    }

    private void drawHelpEntry(int entry) {
        int top = layout.getFrameHeight(0);

        drawText(1, getText(helpTitleIds[entry]), SCREEN_W / 2, top, 17);

        top += sprites[0].getFontHeight() + sprites[0].spacing;

        String text = "";
        int count = 0;
        // helpStarts needs one more value than there are entries. Entry n spans text ids
        // helpStarts[n] up to helpStarts[n + 1] - 1.
        for (int textId = helpStarts[entry]; textId < helpStarts[entry + 1]; textId++) {
            text = new StringBuffer().append(text).append(getText(textId)).append(" ").toString();
        }
        sprites[0].layoutString(text, SCREEN_W - 2, SCREEN_H);

        drawCenteredText(0, text, SCREEN_W / 2, top, SCREEN_W, sprites[0].getFontHeight() + sprites[0].spacing << 1, 0, 17);
    }

    private void buildPageStarts(boolean draw) {
        int y;
        int entry;

        // selection values below 122 index the paragraph texts 117..238 (239 - 117 = 122). Higher
        // values index help entries, and each of these takes one page's worth of selection units.
        if (selection + 117 < 239) {
            y = layout.getFrameHeight(0);
            int count = 0;
            int lastFit = 0;
            for (entry = selection; y < layout.getFrameHeight(0) + (SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2)
                    && entry + 117 < 239; entry++) {
                String text = buildAppText(entry + 117);

                short[] lines = sprites[0].layoutString(text, (SCREEN_W - 10), (sprites[0].getFontHeight() + sprites[0].spacing << 1));
                if (y + lines[0] * (sprites[0].getFontHeight() + sprites[0].spacing) >= layout.getFrameHeight(0) + (SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2)) {
                    lastFit = entry;
                    break;
                }
                // Entries at or beyond the next page's start are measured but not drawn, so an
                // entry that only partly fits is not shown on two pages.
                if (draw && entry < pageStarts[pageIndex + 1]) {

                    sprites[0].drawLayout(text, lines, SCREEN_W / 2, y, 0, 4, 17);
                }
                y += (sprites[0].getFontHeight() + sprites[0].spacing) * lines[0];
            }

            if (pageStarts[pageIndex + 1] == -1) {
                // Step back to the nearest entry that starts a new paragraph.
                while ((y = (getText(entry + 117)).length()) > 1) {
                    entry--;
                }
                if (y <= 1) {
                    entry++;
                }
                pageStarts[pageIndex + 1] = entry;
                // Use the last entry that fit if stepping back would repeat this page's start,
                // which gives an empty page. Also use it if stepping back would drop more than two
                // entries from the page.
                if (pageStarts[pageIndex] == pageStarts[pageIndex + 1] || lastFit - entry > 2) {
                    pageStarts[pageIndex + 1] = lastFit;
                }
            }
        } else {
            if (draw) {
                // This is the help entry index (selection - 122) / linesPerPage. For example, selection
                // 142 with 10 lines per page draws entry 2.
                drawHelpEntry((selection + 117 - 239) / ((SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2) / (sprites[0].getFontHeight() + sprites[0].spacing)));
            }
            if (pageStarts[pageIndex + 1] == -1) {
                // A help entry always fills exactly one page, so the next start is this start plus
                // one page of lines.
                pageStarts[pageIndex + 1]
                        = pageStarts[pageIndex]
                        + (SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2) / (sprites[0].getFontHeight()
                        + sprites[0].spacing);
            }
        }
        drawHelpArrows();
    }

    private void drawHelpArrows() {
        if (selection != 0) {
            sprites[3].drawFrame(13 + blinkPhase, SCREEN_W / 2, layout.getFrameHeight(0) - sprites[3].getFrameHeight(13), 0);
        }

        // The down arrow shows until selection reaches the first page of the last help entry.
        if (selection < 122 + (helpStarts.length - 2) * ((SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2) / (sprites[0].getFontHeight() + sprites[0].spacing))) {
            sprites[3].drawFrame(15 + blinkPhase, SCREEN_W
                    / 2, SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) + 0, 0);
        }
    }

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
	 * Paired with undoShake, which moves the origin back by the same amount. The value -20
	 * means no shake, so no translation is applied.
	 */
	private void applyShake() {
		if (shakeOffset != -20)
			screenGraphics.translate(shakeOffset, 0);
	}

	private void undoShake() {
		if (shakeOffset != -20)
			screenGraphics.translate(-shakeOffset, 0);
	}

	private void startGame() {
		gameState = 4;
		animIndex = -1;

		applyAnimationFrame();
		savedVolume = volume;
		if (failedAt == -1L) {
			setParticleLife();
			initParticles();
		} else
			background = 8;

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
				background = 7;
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
			setModeFive();
			break;
		}
	}

	private void finishRound() {
		introSeen = 1;
		if (!isMusicPlaying()) {
			setVolume(savedVolume);
			if (failedAt == -1L) {
				// On a first clear, entry 4 of the stage's six-value record names a level bit to
				// unlock. A value of -1 means nothing is unlocked.
				if (campaignMode) {
					if (bestScores[stage] == 0 && levelConfig[stage * 6 + 4] != -1
							&& (unlockMask & 1 << levelConfig[stage * 6 + 4]) == 0) {
						unlockMask |= 1 << levelConfig[stage * 6 + 4];
						newUnlock = true;
					}

					if (bestScores[stage] == 0) {
						int cleared = 0;
						for (int i = 0; i < levelConfig.length / 6; i++)
							if (bestScores[i] > 0)
								cleared++;
						// The current stage still has a zero score at this point, so a count of
						// one less than the level total means this clear is the last missing one.
						if (cleared == levelConfig.length / 6 - 1)
							allLevelsCleared = true;
					}

					// The stored value is the truncated percentage of notes hit: 150 of 200 gives
					// 75. With N = levelConfig.length / 6, entries 0..N-1 hold percentages, stage +
					// N holds best scores, and free play uses 2N + difficulty * 8 + tier.
					if (bestScores[stage] < accuracyCount * 100 / totalNotes)
						bestScores[stage] = accuracyCount * 100 / totalNotes;
					if (bestScores[stage + levelConfig.length / 6] < score)
						bestScores[stage + levelConfig.length / 6] = score;
				} else if (bestScores[(levelConfig.length / 6 << 1) + difficulty * 8 + tier] < score) {
					bestScores[(levelConfig.length / 6 << 1) + difficulty * 8 + tier] = score;
				}
			}

			nextScreen = 3;
			enterState(7, -subState);
		} else {
			stopMusic();
		}
		clearParticleLife();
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

	private void updateHintPages() {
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
		screenGraphics.fillRect(0, 52, SCREEN_W, 46);
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawRect(0, 52, 175, 46);

		// Page 4 is past the last hint, so the intro draws only the empty box.
		if (hintPage >= 4 && gameState == 1)
			return;

		drawTextLine(0, getText(57 + hintPage), 88, 75, 172, 42, 0);
		if (gameState == 1)
			drawText(0, getText(62), 88, 98
					+ (sprites[0].getFontHeight() + sprites[0].spacing), 3);
	}

	private void drawIconRow() {
		for (int i = -2; i <= 2; i++) {
			itemX = 88 + i * sprites[5].getFrameWidth(14);

			if (hasHoldNotes == 0 && (i == -2 || i == 2)) {
				// Without hold notes, the two outer lanes use the second-to-last frame.
				sprites[5].setPalette(sprites[5].paletteCount - 2);
				sprites[5].drawFrame(23, itemX, laneBaseY, 0);
			} else {
				sprites[5].setPalette(i + 2);
				sprites[5].drawFrame(23, itemX, laneBaseY, 0);

				// (keyLayout + 1) & 1 picks texts 68-72 for an even variant and 63-67 for an odd
				// one.
				if (blinkPhase == 0)
					drawTextWith(1, sprites[1],
							getText(63 + i + 2 + 5 * (keyLayout + 1 & 1)), itemX, laneBaseY - 5, 3);
			}
		}
	}

	private void drawStatusIcon(int index) {
		if (gameState == 3)
			return;

		if (hitWindow[index] == 0
				&& ((cellGrid[102] >> 12 - (index << 1)) & 3) == 0)
			return;

		drawTextWith(1, sprites[1], getText(63 + index + 5 * (keyLayout + 1 & 1)),
				88 + (index - 2) * sprites[5].getFrameWidth(14), laneBaseY - 5, 3);
	}

	private void updateIntro() {
		switch (introPhase) {
		case 1:
			updateHintPages();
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

			sprites[1].spacing = 0;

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
			drawIntroIcons();
			break;
		}
	}

	private void drawIntroIcons() {
		if (introPhase == 4) {
			for (int j = -2; j <= 2; j++) {
				if (iconStep >= j + 2) {
					itemX = 88 + j * sprites[5].getFrameWidth(14);
					sprites[5].setPalette(j + 2);
					sprites[5].drawFrame(14, 88 + j * sprites[5].getFrameWidth(14), laneBaseY, 0);
				} else if (iconDirection == -1) {
					itemX = 88 + j * sprites[5].getFrameWidth(14);

					if (hasHoldNotes == 0 && (j == -2 || j == 2))
						sprites[5].setPalette(sprites[5].paletteCount - 2);
					else
						sprites[5].setPalette(j + 2);

					sprites[5].drawFrame(23, itemX, laneBaseY, 0);
				}
			}
		}
	}

	private void resetLevel() {
		keysToClear();

		for (int i = 0; i < 5; i++) {
			holdFlags[i] = 0;
		}

		if (stateBeforePause != 1) {
			if (musicOn) {
				if (savedVolume > 0)
					setVolume(savedVolume);

				// Only states below 4 requeue the track, so round-ending states stay silent. A
				// paused intro just rewinds to -1500 ms.
				if (stateBeforePause < 4) {
					if (campaignMode)
						queuePlay(0, levelConfig[stage * 6 + 0]);
					else
						queuePlay(0, tier);
					Thread.yield();
				}
			}
		} else
			songTime = -1500L;

		setSoftKeyMode(4);
		gameState = stateBeforePause;
	}

	private void runFrame() {
		if (state != 8)
			return;

		if (softKeyMode == -1) {
			setSoftKeyMode(4);
		}

		// After a size change or resume the tracks are reapplied, and play pauses unless it is
		// already paused.
		if (wasHidden || gameOver) {
			System.gc();

			renderFrame();
			releaseAllTracks();
			if (campaignMode) {
				loadTrack(levelConfig[stage * 6 + 0]);
				switchTrack(levelConfig[stage * 6 + 0]);
			} else {
				loadTrack(tier);
				switchTrack(tier);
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

		if (loopEnabled == 0)
			switch (gameState) {
			case 1:
				updateIntro();
				break;

			case 2:
				updateGame();
				updateLanes();
				updateCooldowns();
				updateFever();
				updateShake();
				renderFrame();
				updateParticles();
				break;

			// Pause menu
			case 3:
				switch (menuState) {
				case 1:
					drawPanel();
					drawLoadingScreen();
					moveSelectionByKey();

					if (isJustPressed(32768)) {
						System.gc();
						setSoftKeyMode(2);
						renderFrame();
						drawPanel();
						menuState = 0;
					}
					break;

				case 2:
					updatePrompt();
					drawMainMenu();

					// promptState 2 plays a cue, 3 confirms, and 4 returns to the main pause menu.
					if (promptState == 2) {
						drawPanelFooter(75);
						break;
					}
					if (promptState == 3) {
						saveGame();
						enterState(7, -subState);
						if (campaignMode) {
							nextScreen = 2;
							screenState = 1;
							return;
						}
						nextScreen = 7;
						return;
					}
					if (promptState == 4) {
						menuState = 0;
						renderFrame();
						drawMainMenu();
					}
					break;

				case 3:
					updatePrompt();
					drawMainMenu();

					if (promptState == 2) {
						drawPanelFooter(73);
						break;
					}
					if (promptState == 3) {
						exitToTitle();
						return;
					}
					if (promptState == 4) {
						menuState = 0;
						renderFrame();
						drawMainMenu();
					}
					break;

				// Restart the song
				case 4:
					updatePrompt();
					drawMainMenu();

					if (promptState == 2) {
						drawPanelFooter(74);
						break;
					}
					// Confirming a restart rebuilds the state and rewinds the track to 0 at volume
					// 75.
					if (promptState == 3) {
						releaseAllTracks();
						if (campaignMode) {
							loadTrack(levelConfig[stage * 6 + 0]);
							switchTrack(levelConfig[stage * 6 + 0]);
						} else {
							loadTrack(tier);
							switchTrack(tier);
						}
						keysToClear();
						resetState();
						stopTrack();
						seekTrack(0L);
						audioRequest = 1;
						volumeDelay = 0;

						setVolume(75);

						setSoftKeyMode(4);
						return;
					}
					if (promptState == 4) {
						menuState = 0;
						renderFrame();
						drawMainMenu();
					}
					break;

				case 5:
					handleMenuInput();
					drawOptionsMenu();
					break;

				default:
					handleMainInput();
					drawMainMenu();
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
		dialogSlideX = 0;

		// The prior state is kept so resetLevel can return to it. Volume is saved before stopMusic
		// so it can be restored afterwards.
		stateBeforePause = gameState;
		gameState = 3;

		setSoftKeyMode(2);

		keysToClear();

		menuState = 0;
		savedVolume = volume;

		stopMusic();
	}

	private void computeUnitSize() {
		trackDepth = toFixedPoint(115) / 111;
	}

	private void computeItemWidth() {
		// Width grows linearly from 62 at noteDrawY 0 to 161 at noteDrawY 115, before the 93-pixel offset
		// is added.
		noteDrawWidth = 62 + noteDrawY * 99 / 115;
	}

	private void layoutItem(int index, int value) {
		noteDrawY = fromFixedRound(value * (trackDepth - (102 - value + 1)));
		computeItemWidth();

		index -= 2;
		// Lanes are spaced a fifth of the row width apart around x 88. The index is shifted so
		// that lane 2 sits in the centre.
		itemX = index * (noteDrawWidth / 5) + 88;
		// Icon size scales with row width: a width of 62 gives 0 and 159 gives 13. Wider rows are
		// clamped to 13 on the next line.
		itemSize = 13 - fromFixedRound(toFixedPoint((159 - noteDrawWidth) * 13) / 97);
		itemSize = itemSize > 13 ? 13 : itemSize;
		noteDrawY += 93;
	}

	private void initResources() {
		cellGrid = new short[116];
		laneSegments = new int[10];
		holdFlags = new byte[5];
		laneState = new byte[5];
		hitResult = new byte[5];
		hitWindow = new byte[5];
		releaseWindow = new byte[5];
		cooldownTimers = new int[10];

		loadResource("/d2");
		character = 0;

		// Config values are stored as little-endian 16-bit words
		byte[] config = takeResource(3 + character);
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
		beatLength = 60000 / levelConfig[stage * 6 + 5]; // BPM

		computeUnitSize();
		showHints = 0;
		resetState();

		// laneBaseY is computed only while it is -1, using row 101.
		if (laneBaseY == -1) {
			noteDrawY = fromFixedRound(101 * (trackDepth - 2));
			noteDrawY += 93;
			laneBaseY = noteDrawY;
		}

		updateVolume();
	}

	private void resetState() {
		dialogSlideX = 0;

		newUnlock = false;
		roundDone = false;
		feverActive = false;
		muteEnabled = false;
		audible = true;
		beatTime = 0;
		vibrateBlockedUntil = 0L;
		nextVibrateTime = 0L;
		shakeOffset = -20;
		pressedLane = -10;
		beatPhase = 0;
		accuracyCount = 0;
		okCount = 0;
		perfectCount = 0;
		goodCount = 0;
		missCount = 0;
		missedNotes = 0;
		maxCombo = 0;
		streak = 0;
		lifeRank = 1;
		feverMultiplier = 1;
		score = 0;
		energy = 0;
		announceTimer = 0;
		announceSlot = -1;
		bonusHits = 0;
		popupTimer = 0;
		flashTimer = 0;
		popupTextId = 0;
		gameState = 1;

		chooseLevel();

		if (hintSet != -1 && hintPage == -1) {
			hintPage = 0;
			introPhase = 1;
		} else
			introPhase = 2;

		songTime = -1500L;
		firstNoteIndex = 0;
		firstEventIndex = 0;
		nextAnimTime = 0L;

		// Note speed depends on the level's BPM
		if (levelConfig[stage * 6 + 5] <= 100) {
			// Up to 100 BPM uses 125, 101-129 or above 300 uses 100, and everything else uses 75.
			noteSpeed = 125;
		} else if (levelConfig[stage * 6 + 5] <= 129 || levelConfig[stage * 6 + 5] > 300) {
			noteSpeed = 100;
		} else {
			noteSpeed = 75;
		}

		effectId = -1;
		hasHoldNotes = 0;
		totalNotes = 0;

		// Types 3 and 4 mark hold notes, and types 5 and 6 are not counted in totalNotes.
		for (int i = 0; i < noteCount; i++) {
			if (noteLane[i] == 3 || noteLane[i] == 4)
				hasHoldNotes = 1;

			if (noteLane[i] != 5 && noteLane[i] != 6)
				totalNotes++;
		}

		resetCounters();

		animIndex = -1;
		applyAnimationFrame();
		seekTrack(0L);

		// Pixels per life step: the bar frame width less 6, split over gameConfig[5] - 4 steps.
		// Dividing in fixed point first keeps the fraction.
		lifeBarUnit = fromFixedRound(toFixedPoint(1) / (gameConfig[5] - 4)
				* (sprites[8].getFrameWidth(0) - 6));

		clearGrid();
		clearCooldowns();

		missStreak = 0;
		comboMultiplier = 1;
		beatChanged = false;
		background = 6;
		clearLaneFlags();
	}

	private void clearGrid() {
		for (int i = 115; i >= 0; i--) {
			cellGrid[i] = 0;
		}
	}

	private void resetCounters() {
		life = gameConfig[1];
		lifeProgress = 0;
		lifeSteps = 0;
		failedAt = -1L;
	}

	private void updateLife(boolean hit) {
		// Every judged note moves progress by gameConfig[3], a hit also adds gameConfig[2], and a
		// miss also takes half the miss streak. When the total reaches plus or minus gameConfig[4],
		// one life is gained or lost and progress restarts at 0.
		lifeProgress += gameConfig[3];

		if (!hit) {
			missStreak++;
			lifeProgress -= missStreak >> 1;
		} else {
			missStreak = 0;
			if (!feverActive) {
				lifeProgress += gameConfig[2];
			} else {
				// During fever a hit sets progress straight to the threshold, so the check below
				// always grants a life.
				lifeProgress = gameConfig[4];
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
					failedAt = songTime;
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
		if (cheatActive && amount < 0)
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

	private void updateFever() {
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

	private void releaseSong() {
		releaseSongMedia();
		cooldownTimers = null;
		cellGrid = null;
		releaseWindow = null;
		hitResult = null;
		hitWindow = null;
		laneSegments = null;
		holdFlags = null;
		laneState = null;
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
		holdFlags[lane] = 0;

		setAudible(false);
		if (nextVibrateTime < System.currentTimeMillis())
			nextVibrateTime = System.currentTimeMillis() + 500L;
		vibrate(500);
		pressedLane = lane + 1;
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
			cellValue = (cellGrid[row] >> (12 - (lane << 1))) & 3;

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
						.animLength(cooldownTimers[i])) {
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
				|| ((cellGrid[102] >> (12 - (lane << 1))) & 3) == 2)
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

		holdFlags[lane] = 3;
		prepareLane(lane);

		// Base 18 points times both multipliers, divided by the stage's entry 1 in campaign or by
		// 10, 5 or 1 by difficulty. Integer division truncates: streak 2 at difficulty 0 gives 36 /
		// 10 = 3.
		if (campaignMode)
			score += (18 * comboMultiplier * feverMultiplier) / levelConfig[stage * 6 + 1];
		else
			score += (18 * comboMultiplier * feverMultiplier) / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);

		addEnergy(18);

		perfectCount++;

		recordHit(lane);

		laneState[lane] = 5;
	}

	private void scoreGood(int lane) {
		if (gameState == 2) {
			effectId = 52;
			flashTimer = 15;
		}

		setAudible(true);

		holdFlags[lane] = 2;
		prepareLane(lane);

		if (campaignMode)
			score += (15 * comboMultiplier * feverMultiplier) / levelConfig[stage * 6 + 1];
		else
			score += (15 * comboMultiplier * feverMultiplier)
					/ (difficulty == 0 ? 10 : difficulty == 1 ? 5
							: 1);

		addEnergy(15);

		goodCount++;

		recordHit(lane);

		laneState[lane] = 5;
	}

    private void hitNote(int lane) {
        if (gameState == 2) {
            effectId = 51;
            flashTimer = 15;
        }
        setAudible(true);
        // holdFlags lets tickLaneHold pay while the key stays down. laneState 5 blocks further
        // presses until checkMisses clears the lane.
        holdFlags[lane] = 1;
        prepareLane(lane);
        // This is integer division. 20 * 1 * 1 gives 2 at difficulty 0, 4 at difficulty 1 and 20
        // above. With fever (×4) difficulty 0 gives 8. The levelConfig divisor must not be 0.
        score += 20 * comboMultiplier * feverMultiplier / (campaignMode ? levelConfig[stage * 6 + 1]
                : difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
        addEnergy(20);
        okCount++;
        recordHit(lane);
        laneState[lane] = 5;
    }

    private void recordHit(int lane) {
        accuracyCount++;
        if (lane == 0 || lane == 4) {
            missedNotes++;
        }
        registerHit(true, lane);
        if (maxCombo < streak) {
            maxCombo = streak;
        }
    }

    private void processLane(int lane) {
        if (isJustPressed(keyMasks[keyLayout][lane]) && laneState[lane] != 5) {
            if (hitResult[lane] == 1) {
                hitNote(lane);
            } else if (hitResult[lane] == 3) {
                scorePerfect(lane);
            } else if (hitResult[lane] == 2) {
                scoreGood(lane);
            } else if (gameState == 2) {
                // key pressed with no note in reach
                resetLane(lane);
                // An empty press costs streak and life progress but does not add to missCount.
                streak = 0;
                updateLife(false);
                bonusPending = false;
            }
        }
        // Fever starts only when energy is exactly 6000 during phase 2.
        if (isJustPressed(257) && energy == 6000 && gameState == 2) {
            feverActive = true;
            feverMultiplier = 4;
            feverTimer = 10000;
            showPopup(45);
            announceTimer = 40;
            setParticleLife();
            respawnParticles();
        }
    }

    private void advanceAnimation() {
        long time = System.currentTimeMillis();
        if (nextAnimTime <= time) {
            animIndex += 2;
            if (animIndex >= animFrames.length) {
                animIndex = 0;
            }
            // Each step takes the next (frame, duration) pair and wraps after the last pair.
            // noteSpeed scales the duration in percent, so 5000 ms at 50 gives 2500 ms.
            nextAnimTime = time + animFrames[animIndex + 1] * noteSpeed / 100;
            applyAnimationFrame();
        }
    }

    /**
     * While a hit note's key is held, this pays 10 raw points and 10 energy each frame. It stops
     * once the hit line is empty in this lane and no note is in the window. It runs before
     * processLane, so a hit starts paying on the next frame.
     */
    private void tickLaneHold(int lane) {
        if (isHeld(keyMasks[keyLayout][lane])) {
            if (holdFlags[lane] > 0) {
                if ((cellGrid[102] >> 12 - (lane << 1) & 3) == 0 && hitResult[lane] == 0) {
                    holdFlags[lane] = 0;
                    return;
                }
                score += 10 * comboMultiplier * feverMultiplier / (campaignMode ? levelConfig[stage * 6 + 1]
                        : difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
                addEnergy(10);
                return;
            }
            holdFlags[lane] = 0;
        }
    }

    /**
     * A release always ends the hold. Only a release on a hold end (3) pays the extra points.
     */
    private void releaseLane(int lane) {
        if (isJustReleased(keyMasks[keyLayout][lane])) {
            // released right at the end of a hold note
            if ((cellGrid[102] >> 12 - (lane << 1) & 3) == 3) {
                score += 10 * comboMultiplier * feverMultiplier / (campaignMode ? levelConfig[stage * 6 + 1]
                        : difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
            }
            holdFlags[lane] = 0;
        }
    }

    private void updateLanes() {
        for (int lane = 0; lane < 5; lane++) {
            // the outer lanes are only played when hasHoldNotes is not 0
            if (lane != 0 && lane != 4 || hasHoldNotes != 0) {
                tickLaneHold(lane);
                processLane(lane);
                releaseLane(lane);
            }
        }
    }

    /**
     * Lane L lives at bit 12 - 2L, from lane 0 at 12 to lane 4 at 4. Bits 2–3 hold beat lines and
     * bits 0–1 hold the noteLane 6 marker. The values are 1 for a head, 2 for a hold body and 3
     * for a hold end. noteLane 5 writes nothing.
     */
    private void setCellLane(int note, int row, int value) {
        if (noteLane[note] == 0) {
            cellGrid[row] = (short) (cellGrid[row] & 0xf3ff | (value & 3) << 10);
            return;
        }
        if (noteLane[note] == 1) {
            cellGrid[row] = (short) (cellGrid[row] & 0xfcff | (value & 3) << 8);
            return;
        }
        if (noteLane[note] == 2) {
            cellGrid[row] = (short) (cellGrid[row] & 0xff3f | (value & 3) << 6);
            return;
        }
        if (noteLane[note] == 3) {
            cellGrid[row] = (short) (cellGrid[row] & 0xcfff | (value & 3) << 12);
            return;
        }
        if (noteLane[note] == 4) {
            cellGrid[row] = (short) (cellGrid[row] & 0xffcf | (value & 3) << 4);
            return;
        }
        if (noteLane[note] == 6) {
            cellGrid[row] = (short) (cellGrid[row] & 0xfffc | value & 3);
        }
    }

    private void checkTimeout() {
        songTime += frameDelta;
        int stageLimit;
        if (campaignMode) {
            stageLimit = levelConfig[stage * 6 + 2];
        } else {
            stageLimit = songLengths[tier];
        }
        // The limit is in ms: levelConfig[stage * 6 + 2] in campaign mode, songLengths[tier]
        // otherwise.
        if (songTime > stageLimit && gameState != 4) {
            effectId = 54;
            startGame();
            return;
        }
    }

    private void updateBeat() {
        beatTime = 0;
        beatChanged = false;
        // beatTime becomes the largest multiple of beatLength not above songTime, for example 1000
        // for songTime 1234 and beatLength 500. While songTime is negative it is -beatLength.
        // beatLength must be positive or this loop never ends.
        while (beatTime <= songTime) {
            beatTime += beatLength;
        }
        beatTime -= beatLength;
        if (drawIndex != beatTime) {
            drawIndex = beatTime;
            beatChanged = true;
        }
    }

    private void updateGame() {
        advanceAnimation();
        checkTimeout();
        // songTime is negative during the countdown. On the first frame it reaches 0 the music
        // starts and songTime is reset to exactly 0, dropping that frame's overshoot so the chart
        // matches the start of playback.
        if (!muteEnabled && songTime >= 0L) {
            gameState = 2;
            if (campaignMode) {
                queuePlay(0, levelConfig[stage * 6 + 0]);
            } else {
                queuePlay(0, tier);
            }
            muteEnabled = true;
            songTime = 0L;
        }
        // windowTime starts at the time of row 115 and gains 32 ms per row, so row r shows
        // songTime - 448 + (115 - r) * 32. Row 102 is songTime - 32, and row 0 is songTime + 3232,
        // which lookAhead (songTime + 3264) covers with its ±16 ms band. Notes ending before row
        // 115 are dropped only from the front of the list, so the scan stops at the first note
        // still in view.
        long windowTime = songTime - 448L;
        for (int note = firstNoteIndex; note < noteCount && windowTime > noteStart[note] + noteLength[note]; note++) {
            firstNoteIndex++;
        }
        for (int event = firstEventIndex; event < chartEvents.length / 3; event++) {
            if (windowTime > chartEvents[event * 3] + chartEvents[event * 3 + 2]) {
                firstEventIndex++;
            }
            // An event fires once, in the frame where its time falls in (windowTime - frameDelta,
            // windowTime], which is when it reaches the bottom row, 448 ms after its time. Type 5
            // never fires here because it only marks beat lines. Type 3 does nothing. Type 6 sets
            // background 6 in any phase and restarts the animation. Other types set the background
            // unless phase is 4.
            if (chartEvents[event * 3 + 1] != 5 && chartEvents[event * 3] > windowTime - frameDelta
                    && chartEvents[event * 3] <= windowTime) {
                if (chartEvents[event * 3 + 1] != 6 && chartEvents[event * 3 + 1] != 3) {
                    if (gameState != 4) {
                        background = chartEvents[event * 3 + 1];
                    }
                } else if (chartEvents[event * 3 + 1] != 6) {
                    if (gameState != 4) {}
                } else {
                    background = 6;
                    animIndex = -1;
                    applyAnimationFrame();
                }
            }
            if (windowTime < chartEvents[event * 3]) {
                break;
            }
        }
        long lookAhead = songTime + 3264L;
        // The flags are rebuilt every frame, so a lane with no note near row 102 reads 0
        // afterwards. checkMisses relies on this to see that a note has left the window.
        clearLaneFlags();
        // rebuild the visible grid from the bottom row up, 32 ms per row
        for (int row = 115; row >= 0; row--) {
            cellGrid[row] = 0;
            for (int event = firstEventIndex; event < chartEvents.length / 3 && lookAhead > chartEvents[event * 3]; event++) {
                if (chartEvents[event * 3] > windowTime - 16L && chartEvents[event * 3] <= windowTime + 16L
                        && chartEvents[event * 3 + 1] == 5) {
                    // The chart's first event gets beat value 3 and every other one gets 1.
                    // drawTrack draws both, but only a value-1 line extrapolates a half line
                    // below.
                    if (event != 0) {
                        cellGrid[row] = (short) (cellGrid[row] & 0xfff3 | 4);
                    } else {
                        cellGrid[row] = (short) (cellGrid[row] & 0xfff3 | 0xc);
                    }
                }
            }
            for (int note = firstNoteIndex; note < noteCount && lookAhead > noteStart[note]; note++) {
                if (noteLength[note] > 75) {
                    if (noteStart[note] < windowTime && noteStart[note] + noteLength[note] > windowTime) {
                        setCellLane(note, row, 2);
                    }
                    if (noteStart[note] + noteLength[note] > windowTime - 16L
                            && noteStart[note] + noteLength[note] <= windowTime + 16L) {
                        setCellLane(note, row, 3);
                    }
                }
                if (noteStart[note] > windowTime - 16L && noteStart[note] <= windowTime + 16L) {
                    setCellLane(note, row, 1);
                }
                // row 102 is the hit line
                if (row == 102) {
                    // The window is 100 ms when the next note in the same lane starts under 900 ms
                    // from now and under 500 ms after this one.
                    int window = gameConfig[0];
                    if (note < noteStart.length - 1 && noteLane[note + 1] == noteLane[note]
                            && noteStart[note + 1] - songTime < 900L
                            && noteStart[note + 1] - noteStart[note] < 500) {
                        window = 100;
                    }
                    // The judgement is relative to songTime with w = window. It is 1 strictly
                    // within ±w/2, 3 from w/2 to w + w/3 after the note, and 2 from w/2 to 2w/3
                    // before it. For w = 100 that is within 49 ms, 50–133 ms late or 51–66 ms
                    // early. A later note in the same lane overwrites an earlier judgement in the
                    // same frame.
                    if (noteStart[note] > songTime - (window >> 1) && noteStart[note] < songTime + (window >> 1)) {
                        markLaneHit(note, 1, hitResult, true);
                        markLane(note, 1, hitWindow);
                    } else if (noteStart[note] <= songTime - (window >> 1)
                            && noteStart[note] >= songTime - window - window / 3) {
                        markLaneHit(note, 3, hitResult, true);
                        markLane(note, 1, hitWindow);
                    } else if (noteStart[note] > songTime + (window >> 1)
                            && noteStart[note] <= songTime + (window << 1) / 3) {
                        markLaneHit(note, 2, hitResult, true);
                    }
                    if (noteStart[note] > songTime - gameConfig[0] && noteStart[note] <= songTime + gameConfig[0]) {
                        markLane(note, 1, hitWindow);
                    }
                    if (noteLength[note] > 75) {
                        if (noteStart[note] + noteLength[note] >= songTime - (gameConfig[0] >> 1)
                                && noteStart[note] + noteLength[note] <= songTime + (gameConfig[0] >> 1)) {
                            markLaneHit(note, 1, releaseWindow, false);
                        }
                    } else if (noteStart[note] + noteLength[note] > songTime - (gameConfig[0] >> 1)
                            && noteStart[note] + noteLength[note] <= songTime + (gameConfig[0] >> 1)) {
                        markLaneHit(note, 1, releaseWindow, false);
                    }
                }
            }
            windowTime += 32L;
        }
        updateBeat();
        beatPhase = beatPhase + 1 & 3;
        if (life <= 3) {
            lifeSteps++;
            // << binds looser than +, so for life 1 the counter cycles from 0 to 4.
            if (lifeSteps > life + 1 << 1) {
                lifeSteps = 0;
            }
        }
    }

    private void clearLaneFlags() {
        for (int lane = 0; lane < 5; lane++) {
            hitResult[lane] = 0;
            hitWindow[lane] = 0;
            releaseWindow[lane] = 0;
        }
    }

    /**
     * noteLane 0–2 map to lanes 1–3, 3 maps to lane 0 and 4 stays lane 4. Lanes 5 and 6 set
     * nothing. setCellLane and markLaneHit use the same mapping.
     */
    private void markLane(int note, int value, byte[] flags) {
        if (noteLane[note] != 3 && noteLane[note] != 4 && noteLane[note] != 5 && noteLane[note] != 6) {
            flags[noteLane[note] + 1] = (byte) value;
            return;
        }
        if (noteLane[note] == 3) {
            flags[0] = (byte) value;
            return;
        }
        if (noteLane[note] == 4) {
            flags[noteLane[note]] = (byte) value;
        }
    }

    /**
     * A 5 (already hit) is never overwritten here, so one note cannot be hit twice. A noteLane 6
     * note arms bonusPending when it enters the window. Reaching its release window then pays 2000
     * energy, unless a miss or an empty press cleared bonusPending first.
     */
    private void markLaneHit(int note, int value, byte[] flags, boolean makeHittable) {
        if (noteLane[note] != 3 && noteLane[note] != 4 && noteLane[note] != 5 && noteLane[note] != 6) {
            flags[noteLane[note] + 1] = (byte) value;
            if (makeHittable && value != 0 && laneState[noteLane[note] + 1] != 5) {
                laneState[noteLane[note] + 1] = 4;
                return;
            }
        } else if (noteLane[note] != 4 && noteLane[note] != 5 && noteLane[note] != 6) {
            flags[0] = (byte) value;
            if (makeHittable && value != 0 && laneState[0] != 5) {
                laneState[0] = 4;
                return;
            }
        } else if (noteLane[note] != 5 && noteLane[note] != 6) {
            flags[noteLane[note]] = (byte) value;
            if (makeHittable && value != 0 && laneState[noteLane[note]] != 5) {
                laneState[noteLane[note]] = 4;
                return;
            }
        } else if (noteLane[note] == 6) {
            if (makeHittable) {
                bonusPending = true;
                return;
            }
            if (bonusPending) {
                bonusPending = false;
                addEnergy(2000);
            }
        }
    }

    /**
     * A miss counts only for a lane marked hittable (4) whose note is no longer in the window and
     * was never hit, and only while failedAt is -1. Every lane without a note in the window
     * ends at 0, so repeat calls in the same frame find no new miss.
     */
    private void checkMisses() {
        for (int lane = 0; lane < 5; lane++) {
            if (hitResult[lane] == 0) {
                if (cooldownTimers[lane << 1] == 1 && (cellGrid[102] >> 12 - (lane << 1) & 3) == 0) {
                    cooldownTimers[lane << 1] = -1;
                }
                // a hittable note left the window without being hit
                if (laneState[lane] == 4 && failedAt == -1L) {
                    if (gameState == 2) {
                        effectId = 53;
                        flashTimer = 30;
                    }
                    registerHit(false, -1);
                    setAudible(false);
                    missCount++;
                    bonusPending = false;
                    holdFlags[lane] = 0;
                }
                laneState[lane] = 0;
            }
        }
    }

    private void registerHit(boolean hit, int lane) {
        // While cheatActive is set, a miss costs no life and keeps the streak.
        if (cheatActive && !hit) {
            return;
        }
        updateLife(hit);
        if (hit) {
            if (roundDone) {
                bonusHits++;
            }
            streak++;
            // every eighth hit in a row gives a bonus
            if (streak - streak / 8 * 8 == 0) {
                score += lifeRank * 20 << 1;
                addEnergy(20 * (streak / 8 + 1));
                announceTimer = 40;
                announceSlot = lane;
                return;
            }
        } else {
            streak = 0;
        }
    }

    /**
     * This draws each lane whose tail row (odd slot) is known, down to its head row (even slot).
     * On the final flush a lane with no head is drawn down to the screen bottom. A segment at the
     * hit line is cut there, runs to the bottom with a flashing frame while held, or is greyed and
     * muted if the lane is neither held, hit nor in a window. Every drawn pair is reset to -1.
     */
    private void drawHoldSegments(boolean flush) {
        checkMisses();
        for (int slot = 0; slot < 10; slot += 2) {
            if ((laneSegments[slot] != -1 || flush) && laneSegments[slot + 1] != -1) {
                int frame = slot >> 1;
                int palette = slot >> 1;
                this.noteDrawY = fromFixedRound(laneSegments[slot + 1] * (trackDepth - (102 - laneSegments[slot + 1] + 1)));
                this.noteDrawY += 93;
                int segmentTop = this.noteDrawY;
                int segmentBottom;
                if (flush && laneSegments[slot] == -1) {
                    segmentBottom = SCREEN_H;
                } else {
                    this.noteDrawY = fromFixedRound(laneSegments[slot] * (trackDepth - (102 - laneSegments[slot] + 1)));
                    this.noteDrawY += 93;
                    segmentBottom = this.noteDrawY;
                }
                if (laneSegments[slot] >= 102 || laneSegments[slot] == -1) {
                    if (holdFlags[slot >> 1] > 0) {
                        frame = 5 + slot + (beatPhase > 1 ? 0 : 1);
                        segmentBottom = SCREEN_H;
                        // Within a frame, mute (2) wins over audible (1). drawTrack resets the
                        // request and applies it after all segments.
                        audioRequest = audioRequest != 2 ? 1 : 2;
                    } else if ((cellGrid[102] >> 12 - (slot >> 1 << 1) & 3) != 0 && releaseWindow[slot >> 1] == 0) {
                        if (laneState[slot >> 1] == 5 || hitResult[slot >> 1] != 0) {
                            continue;
                        }
                        palette = sprites[6].paletteCount - 1;
                        audioRequest = 2;
                        bonusPending = false;
                        cooldownTimers[slot] = -1;
                    } else {
                        segmentBottom = laneBaseY;
                    }
                }
                if (segmentBottom - segmentTop > 0) {
                    int edge;
                    // The border is 3 % of the tail row and at least 2 px, so row 50 gives 2 and
                    // row 100 gives 3. The first pass uses the last palette and is clipped that
                    // much higher, which leaves an outline strip above the coloured pass.
                    int border = (edge = laneSegments[slot + 1] * 3 / 100) >= 2 ? edge : 2;
                    screenGraphics.setClip(0, segmentTop - border, SCREEN_W, segmentBottom - segmentTop);
                    sprites[6].setPalette(sprites[6].paletteCount - 1);
                    sprites[6].drawFrame(frame, 88, 93, 0);
                    screenGraphics.setClip(0, segmentTop, SCREEN_W, segmentBottom - segmentTop);
                    sprites[6].setPalette(palette);
                    sprites[6].drawFrame(frame, 88, 93, 0);
                }
                laneSegments[slot] = -1;
                laneSegments[slot + 1] = -1;
            }
        }
    }

    private void drawTrack() {
        audioRequest = 0;
        int previousRow = -1;
        // beat lines
        for (int row = 115; row >= 0; row--) {
            if ((cellGrid[row] >> 2 & 3) == 1 || (cellGrid[row] >> 2 & 3) == 3) {
                screenGraphics.setColor(16777215);
                noteDrawY = fromFixedRound(row * (trackDepth - (102 - row + 1)));
                computeItemWidth();
                noteDrawY += 93;
                screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY, 88 + (noteDrawWidth >> 1), noteDrawY);
                if (previousRow != -1) {
                    screenGraphics.setColor(9408399);
                    if (previousRow + (previousRow - row) >= 116 && (cellGrid[previousRow] >> 2 & 3) == 1) {
                        noteDrawY = fromFixedRound((previousRow + (previousRow - row >> 1))
                                * (trackDepth - (102 - (previousRow + (previousRow - row >> 1)) + 1)));
                        computeItemWidth();
                        noteDrawY += 93;
                        screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                    }
                    noteDrawY = fromFixedRound((previousRow - (previousRow - row >> 1))
                            * (trackDepth - (102 - (previousRow - (previousRow - row >> 1)) + 1)));
                    computeItemWidth();
                    noteDrawY += 93;
                    screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                    if (row - (previousRow - row) < 0) {
                        noteDrawY = fromFixedRound((row - (previousRow - row >> 1))
                                * (trackDepth - (102 - (row - (previousRow - row >> 1)) + 1)));
                        computeItemWidth();
                        noteDrawY += 93;
                        if (noteDrawY >= 93) {
                            screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                        }
                    }
                }
                previousRow = row;
            }
        }
        // hold note segments: start and end row per lane
        for (int slot = 0; slot < 10; slot++) {
            laneSegments[slot] = -1;
        }
        for (int lane = 0; lane < 5; lane++) {
            // A body cell in row 0 means the hold continues above the screen, so its tail is
            // pinned to row 0.
            if ((cellGrid[0] >> 12 - (lane << 1) & 3) == 2) {
                laneSegments[(lane << 1) + 1] = 0;
            }
        }
        for (int row = 0; row < 116; row++) {
            for (int lane = 0; lane < 5; lane++) {
                cellValue = cellGrid[row] >> 12 - (lane << 1) & 3;
                if (cellValue == 1) {
                    // A head opens a segment only at row 0 or when the row above holds something
                    // in this lane. A head with no recorded tail gets tail row 0.
                    if (row <= 0 || (cellGrid[row - 1] >> 12 - (lane << 1) & 3) != 0) {
                        laneSegments[lane << 1] = row;
                        if (laneSegments[(lane << 1) + 1] == -1) {
                            laneSegments[(lane << 1) + 1] = 0;
                        }
                    }
                    drawHoldSegments(false);
                }
                if (cellValue == 3) {
                    laneSegments[(lane << 1) + 1] = row;
                    drawHoldSegments(false);
                }
            }
        }
        drawHoldSegments(true);
        if (audioRequest == 1) {
            setAudible(true);
        } else if (audioRequest == 2) {
            setAudible(false);
        }
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        // keys on the hit line
        if (gameState != 1) {
            for (int offset = -2; offset <= 2; offset++) {
                itemX = 88 + offset * sprites[5].getFrameWidth(14);
                // After a press pressedLane holds lane + 1. The key is drawn 5 px left and the
                // value is negated. On the next frame it is drawn 5 px right and pressedLane
                // becomes -10, which matches no lane.
                if (pressedLane == offset + 3) {
                    itemX -= 5;
                    pressedLane = -pressedLane;
                } else if (pressedLane == -(offset + 3)) {
                    itemX += 5;
                    pressedLane = -10;
                }
                if (hasHoldNotes == 0 && (offset == -2 || offset == 2)) {
                    sprites[5].setPalette(sprites[5].paletteCount - 2);
                } else {
                    sprites[5].setPalette(offset + 2);
                }
                sprites[5].drawFrame(23, itemX, laneBaseY, 0);
                if (gameState != 4 && gameState != 3 && isHeld(keyMasks[keyLayout][offset + 2])) {
                    sprites[5].drawFrame(14, 88 + offset * sprites[5].getFrameWidth(14), laneBaseY, 0);
                }
            }
        } else {
            drawResultsText();
        }
        // note heads
        for (int row = 0; row < 116; row++) {
            for (int lane = 0; lane < 5; lane++) {
                // At or below the hit line a head is drawn only while its lane is hittable (4), so
                // a hit or missed note vanishes there.
                if ((cellGrid[row] >> 12 - (lane << 1) & 3) == 1 && (row < 102 || row >= 102 && laneState[lane] == 4)) {
                    layoutItem(lane, row);
                    sprites[5].setPalette(lane);
                    if (feverActive && beatPhase > 1) {
                        // During fever, beatPhase 2 and 3 use the frame 33 further on.
                        itemSize += 33;
                    }
                    sprites[5].drawFrame(itemSize, itemX, noteDrawY, 0);
                }
            }
        }
        for (int offset = -2; offset <= 2; offset++) {
            if (hasHoldNotes == 0 && (offset == -2 || offset == 2)) {
                sprites[5].setPalette(sprites[5].paletteCount - 2);
            } else {
                sprites[5].setPalette(offset + 2);
            }
            if (cooldownTimers[offset + 2 << 1] != -1 && gameState == 2) {
                sprites[5].drawAnimFrame(cooldownTimers[offset + 2 << 1], cooldownTimers[(offset + 2 << 1) + 1],
                        88 + offset * sprites[5].getFrameWidth(14), laneBaseY, 0);
            }
            if (hintSet != -1) {
                drawStatusIcon(offset + 2);
            }
        }
    }

    private static void setSoftKeyMode(int mode) {
        softKeyMode = mode;
    }

    private static void paintSoftKeys() {
        // && binds tighter than ||.
        if (sprites[3] == null && state != 0 || softKeyMode == 20 || state == 5) {
            return;
        }
        if (softKeyMode == 0 || softKeyMode == 1 || softKeyMode == 2) {
            sprites[3].drawFrame(1, 10, 205, 0);
        }
        if (softKeyMode == 1) {
            sprites[3].drawFrame(0, 10, SCREEN_H, 0);
        }
        if (softKeyMode == 4) {
            sprites[3].drawFrame(0, 10, SCREEN_H, 0);
        }
        if (softKeyMode == 2 || softKeyMode == 3) {
            sprites[3].drawFrame(2, 162, 205, 0);
        }
    }

    /**
     * Draws the info panel only once it is fully open (height 46, baseline 0).
     */
    private void drawStageInfo() {
        if (activeItem == -1 || screenTable[currentScreen][2] == 2 && screenState != 1) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 162 + (-layout.getFrameHeight(1) + 3), SCREEN_W, panelHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 162 + (-layout.getFrameHeight(1) + 3), 175, panelHeight);
        if (panelHeight == 46 && dialogSlideX == 0) {
            int lineY;
            int sel;
            if (screenTable[currentScreen][2] != 2 && screenTable[currentScreen][2] != 7) {
                drawTextLine(0, buildAppText(activeItem), dialogTextX, 185 + (-layout.getFrameHeight(1) + 3), dialogWidth, 42, dialogLine);
                drawIdleHint();
                return;
            }
            if (screenState == 3) {
                return;
            }
            lineY = 162 + (-layout.getFrameHeight(1) + 3) + (sprites[0].getFontHeight() + sprites[0].spacing >> 1) - 4;
            if (campaignMode) {
                int textId;
                if (stage == 0) {
                    textId = 276;
                } else {
                    // levelConfig holds six ints per level. Field 0 offsets the name text, field 1
                    // selects the difficulty text, field 2 is the song length in ms, field 3 is the
                    // venue (it feeds maxRange), and field 4 is an icon index or -1.
                    textId = levelConfig[stage * 6 + 0] + 377;
                }
                drawText(0, getText(textId), sprites[0].getFontHeight() + sprites[0].spacing >> 2, lineY, 20);
            } else {
                drawText(0, getText(377 + selection), sprites[0].getFontHeight() + sprites[0].spacing >> 2, lineY, 20);
            }
            lineY += sprites[0].getFontHeight() + sprites[0].spacing + (sprites[0].getFontHeight() + sprites[0].spacing >> 1);
            if (campaignMode) {
                // Field 1 values 10 and 5 map to texts 0 and 1. Any other value maps to 2.
                if (levelConfig[stage * 6 + 1] == 10) {
                    sel = 0;
                } else if (levelConfig[stage * 6 + 1] == 5) {
                    sel = 1;
                } else {
                    sel = 2;
                }
            } else {
                sel = difficulty;
            }
            drawText(0, getText(sel + 395), sprites[0].getFontHeight() + sprites[0].spacing >> 2, lineY, 20);
            lineY += sprites[0].getFontHeight() + sprites[0].spacing + (sprites[0].getFontHeight() + sprites[0].spacing >> 1);
            drawText(0, getText(398), sprites[0].getFontHeight() + sprites[0].spacing >> 2, lineY, 20);
            if (campaignMode) {
                // Campaign mode shows the level score slot. Free play shows the slot for this
                // difficulty and entry.
                drawText(0, formatCurrency(bestScores[stage + levelConfig.length / 6]), 175, lineY, 24);
            } else {
                drawText(0, formatCurrency(bestScores[(levelConfig.length / 6 << 1) + difficulty * 8 + selection]), 175, lineY, 24);
            }
        }
    }

    private void drawStatusBar() {
        if (activeItem == -1) {
            return;
        }
        if (screenTable[currentScreen][2] != 2
                && screenTable[currentScreen][2] != 7
                && screenTable[currentScreen][2] != 13) {
            // When language is 1, dialogScroll is forced to 0 before drawing.
            if (language == 1) {
                dialogScroll = 0;
            }
            dialogSprite.drawFrame(0, dialogSlideX - dialogScroll, SCREEN_H + (-layout.getFrameHeight(1) + 3), 0);
        }
        animateDialog();
    }

    private void drawIdleHint() {
        // After 500 idle ticks the hint appears, blinking with blinkPhase.
        if (dialogTime > 500 && blinkPhase == 0) {
            screenGraphics.setColor(0xff0000);
            drawText(0, "...", 172, 162 + (-layout.getFrameHeight(1) + 3) + 46 - (sprites[0].getFontHeight() + sprites[0].spacing), 24);
        }
    }

    /**
     * codeModulus becomes 10^4 = 10000, so at most five digits are held. A zero modulus turns
     * digit entry off in handleDigitKeys.
     */
    private void resetCodeEntry() {
        cheatActive = false;
        endless = false;
        codeBuffer = 0;
        codeModulus = 1;
        for (int i = 1; i < 5; i++) {
            codeModulus *= 10;
        }
    }

    private void cheatWinSong() {
        // Acts only in state 8, sub-phase 2.
        if (state == 8 && gameState == 2) {
            if (campaignMode) {
                // Ends the song: campaign mode takes its length from the level record, free play from
                // songLengths by tier.
                songTime = levelConfig[stage * 6 + 2];
            } else {
                songTime = songLengths[tier];
            }
            accuracyCount = totalNotes;
        }
    }

    private void cheatFailSong() {
        if (state == 8 && gameState == 2) {
            life = -1;
            updateLife(false);
        }
    }

    private void enableCheat() {
        cheatActive = true;
    }

    private void disableCheat() {
        cheatActive = false;
    }

    // Keeps the last few digits typed, shifting in the new one
    private void appendCodeDigit(final int digit) {
        // For example, a buffer of 12345 becomes 2345, and appending 6 gives 23456.
        codeBuffer %= codeModulus;
        codeBuffer = codeBuffer * 10 + digit;
    }

    /**
     * Matches the last five digits typed and clears the buffer after a match. Any other value is
     * left to keep shifting.
     */
    private void runCheatCode() {
        switch (codeBuffer) {
            case 99999:
                enableCheat();
                codeBuffer = 0;
                break;
            case 77777:
                disableCheat();
                codeBuffer = 0;
                break;
            case 99779:
                cheatFailSong();
                codeBuffer = 0;
                break;
            case 77997:
                cheatWinSong();
                codeBuffer = 0;
                break;
            case 79797:
                endless = true;
                // Marks every level except the last one as completed.
                for (int i = 0; i < levelConfig.length / 6 - 1; i++) {
                    bestScores[i] = 1;
                }
                codeBuffer = 0;
                break;
        }
    }

    private void handleDigitKeys() {
        if (codeModulus == 0) {
            return;
        }
        if (isJustPressed(1)) {
            appendCodeDigit(0);
        }
        if (isJustPressed(2)) {
            appendCodeDigit(1);
        }
        // Some digits accept either of two key bits.
        if (isJustPressed(4) || isJustPressed(1024)) {
            appendCodeDigit(2);
        }
        if (isJustPressed(8)) {
            appendCodeDigit(3);
        }
        if (isJustPressed(16) || isJustPressed(4096)) {
            appendCodeDigit(4);
        }
        if (isJustPressed(32)) {
            appendCodeDigit(5);
        }
        if (isJustPressed(64) || isJustPressed(8192)) {
            appendCodeDigit(6);
        }
        if (isJustPressed(128)) {
            appendCodeDigit(7);
        }
        if (isJustPressed(256) || isJustPressed(2048)) {
            appendCodeDigit(8);
        }
        if (isJustPressed(512)) {
            appendCodeDigit(9);
        }
        if (isJustPressed(262144)) {
            runCheatCode();
        }
    }

    /**
     * Eight entries with four visible rows. scrollTop keeps the selection inside the visible
     * window.
     */
    private void handleSelectionKeys() {
        if (isJustPressed(2304)) {
            ++selection;
            if (selection >= 8) {
                // Wrapping past the end returns to the top of the list.
                selection = 0;
                scrollTop = 0;
            }
            if (selection - scrollTop >= 4) {
                scrollTop = selection - 4 + 1;
            }
            actionTimer = 0;
            showDialog(377 + selection);
        } else if (isJustPressed(1028)) {
            --selection;
            if (selection < 0) {
                // Wrapping below zero jumps to the last entry. The check below then scrolls so
                // that rows 4..7 are shown.
                selection = 7;
            }
            actionTimer = 0;
            showDialog(377 + selection);
        }
        // Keeps the selection at most on the fourth visible row.
        if (selection - scrollTop >= 3) {
            scrollTop = selection - 4 + 1;
        }
        if (selection < scrollTop) {
            scrollTop = selection;
        }
    }

    private void drawHelpList() {
        int top = scrollTop;
        // Draws up to four rows starting at scrollTop and never past entry 7. The selected row
        // uses style 1.
        for (int i = 0; top < 8 && i < 4; ++i, ++top) {
            if (top == selection) {
                drawTextWith(1, sprites[1], getText(277 + top), sprites[3].getFrameWidth(5) << 1, i * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + 6, 20);
            } else {
                drawTextWith(0, sprites[1], getText(277 + top), sprites[3].getFrameWidth(5) << 1, i * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + layout.getFrameHeight(0) + 6, 20);
            }
        }
        drawListFrame();
    }

    private void drawSelectionCursor() {
        int y;
        int frameX;
        // Row height is size + 2 * margin - 1. Subtracting half a row puts y at the middle of the
        // selected row.
        y = (selection - scrollTop + 1) * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) - (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1 >> 1) + layout.getFrameHeight(0) + 6 - 1;
        frameX = sprites[3].getFrameWidth(5);
        if (selection - scrollTop == 4) {
            y = (selection - scrollTop) * (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) - (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1 >> 1) + layout.getFrameHeight(0) + 6 - 1;
        }
        sprites[3].drawFrame(3 + blinkPhase, frameX, y, 0);
    }

    private void drawListFrame() {
        sprites[3].drawFrame(13 + blinkPhase, 88, layout.getFrameHeight(0) + 6 - sprites[3].getFrameHeight(13) + 2, 0);
        sprites[3].drawFrame(15 + blinkPhase, 88, 162 + (-layout.getFrameHeight(1) + 3) + 6 - sprites[3].getFrameHeight(15) - 5 - 6, 0);
    }

    /**
     * Sized for one marker and one score per level, plus 24 free-play scores (3 difficulties × 8
     * entries).
     */
    private static void resetBestScores() {
        bestScores = new int[(levelConfig.length / 6 << 1) + 24];
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        unlockedTour = 0;
    }

    /**
     * A group counts as complete when every level in its inclusive range has a nonzero marker.
     */
    private static boolean isGroupComplete() {
        if (unlockedTour >= groupRanges.length / 3 - 1) {
            return false;
        }
        int count = 0;
        for (int i = groupRanges[unlockedTour * 3 + 0]; i <= groupRanges[unlockedTour * 3 + 1]; i++) {
            if (bestScores[i] > 0) {
                count++;
            }
        }
        if (count == groupRanges[unlockedTour * 3 + 1] - groupRanges[unlockedTour * 3 + 0] + 1) {
            return true;
        }
        return false;
    }

    private static void clearLevelIcons() {
        for (int i = 0; i < 23; i++) {
            itemSprites[i] = null;
        }
        itemSprites = null;
    }

    /**
     * Browses 23 entries and wraps at both ends.
     */
    private void handleLevelNav() {
        if (isJustPressed(8256)) {
            selection++;
            if (selection >= 23) {
                selection = 0;
            }
        }
        if (isJustPressed(4112)) {
            selection--;
            if (selection < 0) {
                selection = 22;
            }
        }
    }

    private void drawLevelDetail() {
        int textId;
        // Bit selection of unlockMask decides whether the entry's own texts or the locked placeholders
        // are shown.
        if ((unlockMask & 1 << selection) != 0) {
            textId = 352 + selection;
            drawText(0, getText(329 + selection), 88, layout.getFrameHeight(0), 17);
        } else {
            textId = 375;
            drawText(0, getText(376), 88, layout.getFrameHeight(0), 17);
        }
        itemSprites[selection].drawFrame(0, 88, 104, 0);
        drawCenteredText(0, getText(textId), 88, SCREEN_H - layout.getFrameHeight(0) - 0, 159, (sprites[0].getFontHeight() + sprites[0].spacing) * 10, 0, 17);
        // The counter is one-based, for example "1/23".
        drawText(0, "" + (selection + 1) + "/" + 23, 88, SCREEN_H - (sprites[0].getFontHeight() + sprites[0].spacing) - layout.getFrameHeight(1), 17);
    }

    private static void drawGalleryArrows() {
        sprites[3].drawFrame(5 + blinkPhase, 44, 104, 0);
        sprites[3].drawFrame(3 + blinkPhase, 132, 104, 0);
    }

    private void drawLevelIcon() {
        drawText(0, getText(324), 88, layout.getFrameHeight(0), 17);
        itemSprites[levelConfig[stage * 6 + 4]].drawFrame(0, 80 + 4, layout.getFrameHeight(0) + (characterSprites[character].getFrameHeight(0) >> 1) + (itemSprites[levelConfig[stage * 6 + 4]].getFrameHeight(0) >> 1) - 7, 0);
        characterSprites[character].drawFrame(0, 117 + (characterSprites[character].getFrameWidth(0) >> 2) + 16, layout.getFrameHeight(0) + (characterSprites[character].getFrameHeight(0) >> 2) + 0, 0);
    }

    /**
     * Errors on close are ignored, and the reference is cleared either way.
     */
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    /**
     * The second argument creates the store if it does not exist.
     */
    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Returns null when the store is empty or cannot be read. RMS numbers the first added record
     * 1.
     */
    private static byte[] loadRecord(String name) {
        byte[] bytes = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                bytes = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            bytes = null;
        }
        closeStore();
        return bytes;
    }

    /**
     * Overwrites record 1 or adds it on first save. Failures are dropped silently.
     */
    private static void saveRecord(String name, byte[] bytes) {
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    /**
     * Restores progress from the record. A missing record or one of the wrong length falls through
     * to resetProgress, which writes a blank record. For example, with 45 levels the expected length
     * is 14 + 45 + 180 + 96 = 335 bytes.
     */
    private void loadGame() {
        byte[] bytes;
        if ((bytes = loadRecord("GLEGENDS")) != null && bytes.length == 14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + 24 * 4) {
            // A blank record (as written by resetProgress) has byte 1 set and bytes 0 and 4 free. So
            // a save counts as real only if byte 1 is zero or any other byte past 0 and 4 is
            // nonzero.
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0 && bytes[i] != 0) {
                    if (i != 1 && i != 4) {
                        hasSave = true;
                        break;
                    }
                } else if (i == 1) {
                    hasSave = true;
                    break;
                }
            }
            newMarkEnabled = bytes[0] == 1;
            vibrationOn = bytes[1] == 1;
            language = bytes[4];
            introSeen = bytes[2];
            stage = bytes[3];
            coins = bytes[5] & 255;
            coins |= (bytes[6] & 255) << 8;
            coins |= (bytes[7] & 255) << 16;
            coins |= (bytes[8] & 255) << 24;
            unlockMask = bytes[9] & 255;
            unlockMask |= (bytes[10] & 255) << 8;
            unlockMask |= (bytes[11] & 255) << 16;
            unlockMask |= (bytes[12] & 255) << 24;
            keyLayout = bytes[13];
            int i;
            // tour becomes the group whose level range contains the restored stage.
            for (i = 0; i < groupRanges.length / 3; i++) {
                if (stage >= groupRanges[i * 3 + 0] && stage <= groupRanges[i * 3 + 1]) {
                    tour = i;
                    break;
                }
            }
            for (i = 0; i < levelConfig.length / 6; i++) {
                bestScores[i + levelConfig.length / 6] = bytes[14 + levelConfig.length / 6 + i * 4] & 255;
                bestScores[i + levelConfig.length / 6] |= (bytes[14 + levelConfig.length / 6 + i * 4 + 1] & 255) << 8;
                bestScores[i + levelConfig.length / 6] |= (bytes[14 + levelConfig.length / 6 + i * 4 + 2] & 255) << 16;
                bestScores[i + levelConfig.length / 6] |= (bytes[14 + levelConfig.length / 6 + i * 4 + 3] & 255) << 24;
            }
            for (i = 0; i < 24; i++) {
                bestScores[i + (levelConfig.length / 6 << 1)] = bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4] & 255;
                bestScores[i + (levelConfig.length / 6 << 1)] |= (bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4 + 1] & 255) << 8;
                bestScores[i + (levelConfig.length / 6 << 1)] |= (bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4 + 2] & 255) << 16;
                bestScores[i + (levelConfig.length / 6 << 1)] |= (bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4 + 3] & 255) << 24;
            }
            // The per-level markers are stored as single bytes, so only the low 8 bits of each
            // marker survive a save and load. unlockedTour ends at the group of the last marked
            // level.
            for (i = 0; i < levelConfig.length / 6; i++) {
                bestScores[i] = bytes[i + 14];
                if (bestScores[i] > 0) {
                    for (int j = 0; j < groupRanges.length / 3; j++) {
                        if (i >= groupRanges[j * 3 + 0] && i <= groupRanges[j * 3 + 1]) {
                            unlockedTour = j;
                            break;
                        }
                    }
                }
            }
            // isGroupComplete is false for the final group, so unlockedTour never passes the last
            // triple. The groupRanges lookup below stays in range.
            if (isGroupComplete()) {
                unlockedTour++;
            }
            // maxRange takes the largest field 3 of every level up to the end of the current
            // group, then drops by one.
            i = 0;
            while (i <= groupRanges[unlockedTour * 3 + 1]) {
                if (maxRange < levelConfig[i * 6 + 3]) {
                    maxRange = levelConfig[i * 6 + 3];
                }
                ++i;
            }
            maxRange--;
            updateProgress();
            return;
        }
        resetProgress();
    }

    // Record layout: 14 header bytes, one byte per level, then little-endian ints for level scores and 24 free-play scores
    private void saveGame() {
        byte[] bytes;
        (bytes = new byte[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + 24 * 4])[0] = (byte) (newMarkEnabled ? 1 : 0);
        bytes[1] = (byte) (vibrationOn ? 1 : 0);
        bytes[2] = (byte) introSeen;
        // Saves the first unmarked level of the current group as the resume stage. If the whole
        // group is marked, byte 3 stays 0.
        for (int i = groupRanges[unlockedTour * 3 + 0]; i <= groupRanges[unlockedTour * 3 + 1]; i++) {
            if (bestScores[i] == 0) {
                bytes[3] = (byte) i;
                break;
            }
        }
        bytes[4] = (byte) language;
        bytes[5] = (byte) (coins & 255);
        bytes[6] = (byte) ((coins & 0xff00) >> 8);
        bytes[7] = (byte) ((coins & 0xff0000) >> 16);
        bytes[8] = (byte) ((coins & 0xff000000) >> 24);
        bytes[9] = (byte) (unlockMask & 255);
        bytes[10] = (byte) ((unlockMask & 0xff00) >> 8);
        bytes[11] = (byte) ((unlockMask & 0xff0000) >> 16);
        bytes[12] = (byte) ((unlockMask & 0xff000000) >> 24);
        bytes[13] = (byte) keyLayout;
        int i;
        for (i = 0; i < levelConfig.length / 6; i++) {
            bytes[i + 14] = (byte) bestScores[i];
        }
        for (i = 0; i < levelConfig.length / 6; i++) {
            bytes[14 + levelConfig.length / 6 + i * 4] = (byte) (bestScores[i + levelConfig.length / 6] & 255);
            bytes[14 + levelConfig.length / 6 + i * 4 + 1] = (byte) ((bestScores[i + levelConfig.length / 6] & 0xff00) >> 8);
            bytes[14 + levelConfig.length / 6 + i * 4 + 2] = (byte) ((bestScores[i + levelConfig.length / 6] & 0xff0000) >> 16);
            bytes[14 + levelConfig.length / 6 + i * 4 + 3] = (byte) ((bestScores[i + levelConfig.length / 6] & 0xff000000) >> 24);
        }
        for (i = 0; i < 24; i++) {
            bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4] = (byte) (bestScores[i + (levelConfig.length / 6 << 1)] & 255);
            bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4 + 1] = (byte) ((bestScores[i + (levelConfig.length / 6 << 1)] & 0xff00) >> 8);
            bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4 + 2] = (byte) ((bestScores[i + (levelConfig.length / 6 << 1)] & 0xff0000) >> 16);
            bytes[14 + levelConfig.length / 6 + levelConfig.length / 6 * 4 + i * 4 + 3] = (byte) ((bestScores[i + (levelConfig.length / 6 << 1)] & 0xff000000) >> 24);
        }
        saveRecord("GLEGENDS", bytes);
        hasSave = true;
        updateProgress();
    }

    /**
     * Share of levels with a nonzero marker, truncated. For example, 7 of 45 gives 15.
     */
    private static void updateProgress() {
        int count = levelConfig.length / 6;
        for (int i = 0; i < levelConfig.length / 6; i++) {
            if (bestScores[i] == 0) {
                count--;
            }
        }
        // Divides by the level count, so levelConfig must hold at least one level.
        progressPercent = count * 100 / (levelConfig.length / 6);
    }

    private void resetProgress() {
        if (bestScores != null) {
            for (int i = 0; i < bestScores.length; i++) {
                bestScores[i] = 0;
            }
        }
        unlockedTour = 0;
        maxRange = 0;
        stage = 0;
        tour = 0;
        blinkTimer2 = 0;
        coins = 0;
        character = -1;
        keyLayout = 0;
        introSeen = 0;
        vibrationOn = true;
        unlockMask = 0;
        // unlockMask was cleared just above, so every level icon is set to frame 1 here.
        if (itemSprites != null) {
            for (int i = 0; i < levelConfig.length / 6; i++) {
                if (levelConfig[i * 6 + 4] != -1) {
                    if ((unlockMask & 1 << levelConfig[i * 6 + 4]) != 0) {
                        itemSprites[levelConfig[i * 6 + 4]].setPalette(0);
                    } else {
                        itemSprites[levelConfig[i * 6 + 4]].setPalette(1);
                    }
                }
            }
        }
        // Writes the blank record. hasSave is then reset because saveGame sets it true.
        saveGame();
        hasSave = false;
    }

    private void drawTourName() {
        drawSpriteText(0, getText(groupRanges[tour * 3 + 2]), 88, 67 + 2, SCREEN_W, 13, 0, 17);
    }

    private static int toFixedPoint(int v) {
        return v << 8;
    }

    /**
     * Rounds an 8.8 fixed-point value to the nearest integer. For example, 384 (1.5) gives 2 and
     * 383 gives 1.
     */
    private static int fromFixedRound(int v) {
        return v + 128 >> 8;
    }

    /**
     * Returns a value in [min, max) when they differ, and returns max when they are equal.
     */
    private static int randomRange(int min, int max) {
        int r;
        if (max != min) {
            if ((r = random.nextInt()) < 0) {
                r *= -1;
            }
            return min + r % (max - min);
        }
        return max;
    }

    /**
     * A mask of -1L sets every bit, so all entries are kept.
     */
    public static void loadResource(String name) {
        loadResourceMasked(name, -1L);
    }

    // Reads the entry offset table, then keeps only the entries whose bit is set in mask
    private static void loadResourceMasked(String name, long mask) {
        DataInputStream stream;
        int[] offsets;
        int i;
        int size;
        // Any current name containing this name counts as already loaded, and the reload is
        // skipped.
        if (currentResource != null && currentResource.indexOf(name) != -1) {
            return;
        }
        // Drops the previous entries before allocating the new ones.
        unloadResource();
        currentResource = name;
        try {
            stream = new DataInputStream("a".getClass().getResourceAsStream(name));
            entryCount = stream.read() & 0xff;
            entryCount += (stream.read() & 0xff) << 8;
            offsets = new int[entryCount];
            for (i = 0; i < entryCount; i++) {
                offsets[i] = stream.read() & 0xff;
                offsets[i] += (stream.read() & 0xff) << 8;
                offsets[i] += (stream.read() & 0xff) << 16;
                offsets[i] += (stream.read() & 0xff) << 24;
            }
            resourceData = new byte[entryCount][];
            for (i = 0; i < entryCount - 1; i++) {
                // Entries with a zero or negative span and entries whose mask bit is clear stay
                // null. Skipped entries still have to be read past so the following entries line
                // up.
                if ((size = offsets[i + 1] - offsets[i]) > 0) {
                    if ((mask & 1L << i) != 0L) {
                        resourceData[i] = new byte[size];
                        stream.readFully(resourceData[i]);
                    } else {
                        stream.skip(size);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Clearing currentResource makes the next loadResource read from the stream again.
     */
    public static void unloadResource() {
        currentResource = null;
        resourceData = (byte[][]) null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Hands the array to the caller and clears its slot. A second call for the same index returns
     * null.
     */
    public static byte[] takeResource(final int index) {
        byte[] bytes = null;
        bytes = resourceData[index];
        resourceData[index] = null;
        return bytes;
    }

    /**
     * Decodes a pack entry into an int array.
     */
    private static int[] decodeIntArray(int index, boolean delta) {
        byte[] raw = takeResource(index);
        int pos = 0;
        // Layout: a 2-byte little-endian count, then each value in 7-bit groups, most significant
        // first, with the high bit set on every byte except the last. Bytes 0x81 0x05 give (1 <<
        // 7) + 5 = 133.
        int count = (raw[pos++] & 0xFF) | ((raw[pos++] & 0xFF) << 8);

        int[] values = new int[count];

        for (int i = 0; i < count; i++) {
            int v = raw[pos++] & 0xFF;

            if ((v & 0x80) != 0) {
                v &= 0x7F;
                while (true) {
                    int b = raw[pos++] & 0xFF;
                    v = (v << 7) + (b & 0x7F);
                    if ((b & 0x80) == 0) break;
                }
            }

            // With delta set, the first field of each triple after the first is stored as a
            // difference from the previous triple's first field. Stored 10 at index 0 and 5 at
            // index 3 give 15 at index 3.
            if (delta && i > 0 && (i % 3 == 0)) {
                values[i] = v + values[i - 3];
            } else {
                values[i] = v;
            }
        }

        return values;
    }

    private static void loadTextTable(int index, byte[] text, byte[] offsets) {
        textData[index] = text;

        if (offsets != null) {
            // The offsets blob is a 2-byte little-endian count followed by that many 16-bit
            // little-endian entries.
            int count = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
            textOffsets[index] = new short[count];

            int pos = 2;
            for (int i = 0; i < count; i++) {
                textOffsets[index][i] =
                    (short)((offsets[pos++] & 0xFF) | ((offsets[pos++] & 0xFF) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < textData[index].length; i++) {
                if (textData[index][i] == 0) count++;
            }

            textOffsets[index] = new short[count];
            int pos = 0;
            for (int i = 0; i < textData[index].length; i++) {
                if (textData[index][i] == 0) {
                    // Each entry is the index just past a zero terminator, so entry i is where
                    // string i + 1 starts.
                    textOffsets[index][pos++] = (short)(i + 1);
                }
            }
        }
    }

    private static String getText(int index) {
        // Always reads from text table 0.
        return getTextSlice(0, index);
    }

    private static String getTextSlice(int table, int index) {
        int start = (index == 0) ? 0 : (textOffsets[table][index - 1] & 0xFFFF);
        // Minus one drops the terminator. For "ab\0c\0" the offsets are 3 and 5, so index 1 gives
        // start 3, length 1, "c". The & 0xFFFF reads offsets up to 65535 from signed shorts.
        int length = (textOffsets[table][index] & 0xFFFF) - start - 1;
        return new String(textData[table], start, length);
    }

    /**
     * Key handling.
     */
    private static void keysToClear() {
        // Clears the held, just-pressed, just-released and pending masks, so no earlier key counts
        // after this.
        keysDown = 0;
        keysJustPressed = 0;
        keysJustReleased = 0;
        keysPendingDown = 0;
        keysPendingUp = 0;
    }

    /**
     * A key goes down.
     */
    public final void keyPressed(int keyCode) {
        keysPendingDown |= keyCodeToMask(keyCode);
    }

    /**
     * A key comes up.
     */
    public final void keyReleased(int keyCode) {
        keysPendingUp |= keyCodeToMask(keyCode);
    }

    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 65536;

            case -7:
                return 32768;

            // Digit keys 0 to 9 map to 1 << digit. Star and pound get the bits above the negative
            // codes. Any unlisted code gives 0 and is ignored.
            case KEY_NUM1:
                return 2;

            case -110:
                return 2097152;

            case KEY_NUM2:
                return 4;

            case -4:
                return 8192;

            case KEY_NUM4:
                return 16;

            case -5:
                return 16384;

            case KEY_NUM6:
                return 64;

            case KEY_NUM0:
                return 1;

            case KEY_NUM8:
                return 256;

            case KEY_NUM9:
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -100:
                return 1048576;

            case -8:
                return 131072;

            case KEY_NUM5:
                return 32;

            case KEY_STAR:
                return 262144;

            case KEY_POUND:
                return 524288;

            case KEY_NUM3:
                return 8;

            case KEY_NUM7:
                return 128;

            case -3:
                return 4096;
        }

        return 0;
    }

    private static void updateKeyState() {
        int previousState = keysDown;
        // Releases are applied before presses, so a key pressed and released between two updates
        // still counts as held for this frame.
        keysDown &= ~keysPendingUp;
        keysDown |= keysPendingDown;
        // A release stays pending only for keys that were also pressed since the last update, so
        // that key is released on the next update instead of never being seen.
        keysPendingUp &= keysPendingDown;
        keysPendingDown = 0;
        // Just-pressed is held now but not before. Just-released is held before but not now.
        keysJustPressed = keysDown & ~previousState;
        keysJustReleased = previousState & ~keysDown;
    }

    private static boolean isJustPressed(int keyCode) {
        if ((keysJustPressed & keyCode) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isJustReleased(int i) {
        if ((keysJustReleased & i) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int keyCode) {
        if ((keysDown & keyCode) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 90 and up gives 5, 80 gives 4, 50 gives 3, 30 gives 2, 1 to 29 gives 1, and 0 gives 0.
     * Negative scores also give 1.
     */
    private static int scoreToStars(int score) {
        if (score >= 90) {
            return 5;
        }

        if (score >= 80) {
            return 4;
        }

        if (score >= 50) {
            return 3;
        }

        if (score >= 30) {
            return 2;
        }

        if (score == 0) {
            return 0;
        }

        return 1;
    }

    /**
     * Updates the level list each frame.
     */
    private void updateLevelList() {
        updateInput();
    }

    private void updatePageComplete() {
        int cleared = 0;
        for (int i = groupRanges[tour * 3 + 0]; i <= groupRanges[tour * 3 + 1]; i++) {
            if (bestScores[i] > 0) {
                cleared++;
            }
        }

        // Compares against end - start (4 for every 5-level page), so the last level shows once
        // the other four have a score above zero.
        if (cleared >= groupRanges[unlockedTour * 3 + 1] - groupRanges[unlockedTour * 3 + 0]) {
            pageComplete = 1;
        } else {
            pageComplete = 0;
        }
    }

    private void drawLevelList() {
        int rows = 0;
        int count = groupRanges[tour * 3 + 0] + scrollTop;
        int y = layout.getFrameHeight(0) + 4;
        // At most 3 rows are drawn, starting scrollTop levels into the current page.
        for (; count <= groupRanges[tour * 3 + 1] && rows < 3; count++, rows++) {
            // In state 5 only the chosen level is drawn, but the other rows still take their
            // space, so it stays in place.
            if (screenState == 5 && count != stage) {
                y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1 + sprites[3].getFrameHeight(11);
            } else if (pageComplete != 0 || count != groupRanges[tour * 3 + 1]) {
                int highlighted;
                // In state 5 the highlight blinks with bit 2 of frameCount.
                if (count == stage && ((screenState != 5) || (frameCount & 2) != 0)) {
                    highlighted = 1;
                } else {
                    highlighted = 0;
                }

                int seconds;
                // While a result is being counted, that row's stars follow the rising countedScore,
                // and one star is dropped on the blink phase.
                if (screenState == 2 && count == clearedStage) {
                    seconds = scoreToStars(countedScore);

                    if (blinkPhase != 0) {
                        seconds--;
                    }
                } else {
                    seconds = scoreToStars(bestScores[count]);
                }

                if (count == 0) {
                    String text = getText(276);
                    drawTextWith(highlighted, sprites[1], text, 88, y, 17);

                    if (count == stage) {
                        drawRowMarker(text, y);
                    }
                } else {
                    // levelConfig holds 6 values per level. The first picks the title text.
                    String text = getText(levelConfig[count * 6 + 0] + 277);
                    drawTextWith(highlighted, sprites[1], text, 88, y, 17);

                    if (count == stage) {
                        drawRowMarker(text, y);
                    }
                }

                // Star k is drawn when the count is at least k + 3, so the stars fill from the
                // left of a row centred on x = 88. Three stars sit at offsets -2, -1 and 0.
                for (int star = -2; star <= 2; star++) {
                    if (seconds >= star + 2 + 1) {
                        sprites[3].drawFrame(
                            11,
                            88 + star * sprites[3].getFrameWidth(11),
                            y + (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1) + 1,
                            0
                        );
                    }
                }

                y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1 + 2 + sprites[3].getFrameHeight(11);
            }
        }

        if (screenState == 2) {
            updateBubbles();
        }

        drawCursor();
    }

    private void drawPageArrows() {
        if (screenState == 5 || screenState == 3) {
            return;
        }

        // Rows of screenTable with 4 entries never show page arrows.
        if (screenTable[currentScreen].length == 4) {
            return;
        }

        if (unlockedTour != 0 || endless) {
            if (tour != 0) {
                sprites[3].drawFrame(
                    9 + blinkPhase,
                    0,
                    104,
                    0
                );
            }

            // The right arrow shows only when another page can be reached, using the same limits
            // as page forward.
            if ((!endless && tour < unlockedTour) || (endless && tour < groupRanges.length / 3 - 1)) {
                sprites[3].drawFrame(
                    7 + blinkPhase,
                    SCREEN_W,
                    104,
                    0
                );
            }
        }
    }

    private void updateInput() {
        setSoftKeyMode(2);
        boolean isInputLocked = (screenState == 5);

        // 8256 is code -4 or key 6 (8192 | 64). 4112 below is code -3 or key 4, 2304 is code -2 or
        // key 8, and 1028 is code -1 or key 2.
        if (isJustPressed(8256) && !isInputLocked) {
            tour++;
            // Without endless, pages past unlockedTour cannot be reached. With it, the limit is the
            // last of the 9 pages in groupRanges.
            if ((!endless && tour > unlockedTour) || (endless && tour >= groupRanges.length / 3)) {
                tour--;
            } else {
                stage = groupRanges[tour * 3 + 0];
                selection = 0;
                actionTimer = 0;
                scrollTop = 0;
            }
            updatePageComplete();
            // Page moves return at once, so up, down and the state cases are skipped for that
            // frame.
            return;
        }

        if (isJustPressed(4112) && !isInputLocked) {
            tour--;
            if (tour < 0) {
                tour = 0;
            } else {
                actionTimer = 0;
                selection = 0;
                stage = groupRanges[tour * 3 + 0];
                scrollTop = 0;
            }
            updatePageComplete();
            return;
        }

        if (isJustPressed(2304) && !isInputLocked) {
            selection++;
            // Wraps to the top after the last level. It also wraps at the last level itself while
            // the page is not complete, because that level is hidden.
            if (selection > (groupRanges[tour * 3 + 1] - groupRanges[tour * 3 + 0])
                    || selection == groupRanges[tour * 3 + 1] - groupRanges[tour * 3 + 0] && pageComplete == 0) {
                selection = 0;
                scrollTop = 0;
            }

            stage = groupRanges[tour * 3 + 0] + selection;
            actionTimer = 0;

            // Keeps the selection inside the 3-row window. With selection 3 and scrollTop 0, scrollTop
            // becomes 1, showing rows 1 to 3.
            if (selection - scrollTop >= 3) {
                scrollTop = selection - 3 + 1;
            }

            showDialog(377 + stage);
        }

        if (isJustPressed(1028) && !isInputLocked) {
            selection--;
            if (selection < 0) {
                // Wrapping upward lands on the last visible level: span, or span - 1 while the
                // last level is hidden.
                selection = groupRanges[tour * 3 + 1] - groupRanges[tour * 3 + 0];

                if (pageComplete == 0) {
                    selection = groupRanges[tour * 3 + 1] - groupRanges[tour * 3 + 0] - 1;
                }

                if (selection - scrollTop >= 3) {
                    scrollTop = selection - 3 + 1;
                }
            }

            if (selection - scrollTop < 0) {
                scrollTop = selection;
            }

            stage = groupRanges[tour * 3 + 0] + selection;
            actionTimer = 0;
            showDialog(377 + stage);
        }

        switch (screenState) {
            case 4:
                // Saving happens only once attemptCount reaches 4.
                if (attemptCount == 4) {
                    actionTimer = 1000;
                    saveGame();
                    screenState = 1;
                }
                return;

            case 5:
                setSoftKeyMode(20);
                if (attemptCount == 4) {
                    subState *= -1;
                    state = 5;
                }
                return;

            case 1:
                if (autoAdvance) {
                    autoAdvance = false;
                    screenState = 3;
                    openPrompt(1);
                }
                return;

            case 3:
                if (promptState != 5) {
                    return;
                }

                // Waits until promptState is 5, which startLevel sets, then opens the next page
                // and saves.
                screenState = 1;
                clearBubbles();
                unlockedTour++;
                tour = unlockedTour;
                stage = groupRanges[tour * 3 + 0];
                queuePlayScreen(4);
                showDialog(402 + unlockedTour);
                actionTimer = 0;
                saveGame();
                return;

            // countedScore counts up by 2 each frame until it passes the best score, then the group
            // either moves to the next page or the list returns to state 1.
            case 2:
                countedScore += 2;
                if (countedScore > bestScores[clearedStage]) {
                    if (isGroupComplete()) {
                        autoAdvance = false;
                        screenState = 3;
                        openPrompt(1);
                    } else {
                        clearBubbles();
                        screenState = 1;
                    }
                    return;
                }

                return;

            default:
                return;
        }
    }

    private static void drawIcon(int unused, int index) {
        sprites[3].getFrameWidth(3);
    }

    private void drawCursor() {
        if (screenState == 5) {
            return;
        }

        // Draws the up and down arrows.
        sprites[3].drawFrame(13 + blinkPhase, 88, layout.getFrameHeight(0) - 2, 0);
        sprites[3].drawFrame(15 + blinkPhase, 88, 162 + (-layout.getFrameHeight(1) + 3) - 11, 0);
    }

    private void initParticles() {
        if (particles == null) {
            particles = new int[40];
        }
        // Respawn runs with frameStep as it was, before setParticleLife sets the new count.
        respawnParticles();
        setParticleLife();
    }

    private void setParticleLife() {
        if (gameState == 4) {
            frameStep = 4;
            return;
        }

        if (gameState == 2) {
            frameStep = 2;
            return;
        }

        // Mode 1 gives no bursts at all.
        if (gameState == 1) {
            frameStep = 0;
            return;
        }

        frameStep = 8;
    }

    private void clearParticleLife() {
        frameStep = 0;
    }

    private void respawnParticles() {
        // frameStep counts the bursts left. It is decremented before the test, so a count of 8
        // gives 7 respawns, and at 0 updateParticles stops.
        frameStep--;

        if (frameStep <= 0) {
            return;
        }

        for (int i = 0; i < particles.length; i++) {
            // The mask covers all 32 bits, so each particle is reset to 0 before its four bytes
            // are filled.
            particles[i] &=
                ~(
                    255 |
                    0xff00 |
                    0xff0000 |
                    0xff000000
                );

            // Byte 0 is the x offset and byte 1 the y offset. Bytes 2 and 3 are their per-frame
            // speeds.
            particles[i]
                |= (byte) randomRange(0, 6) & 255;

            particles[i]
                |= ((byte) randomRange(0, 6) & 255) << 8;

            particles[i]
                |= ((byte) randomRange(1, 10) & 255) << 16;

            particles[i]
                |= ((byte) randomRange(1, 10) & 255) << 24;
        }

        frameOffset = 10;
    }

    private void clearParticles() {
        particles = null;
    }

    private void updateParticles() {
        if (frameStep <= 0) {
            return;
        }
        if (particles != null && (state == 6 || gameState == 4 || gameState == 2)) {
            for (int i = 0; i < particles.length; i++) {
                // The low byte (x) adds the third byte's speed.
                particles[i] = particles[i] & ~255
                    | (particles[i] & 255) + ((particles[i] & 0xff0000) >> 16) & 255;

                // The second byte (y) adds the top byte's speed.
                particles[i] = particles[i] & ~0xff00
                    | (((particles[i] & 0xff00) >> 8) + ((particles[i] & 0xff000000) >> 24) & 255) << 8;
            }
            drawParticles();
        }
    }

    private void drawParticles() {
        screenGraphics.setColor(16777215);

        for (int i = 0; i < particles.length; i++) {
            int x;
            // The 40 particles form four groups of 10, one per quadrant around (82, 98). Particle
            // 35 with offsets 12 and 7 is drawn at (94, 105).
            if (i >= 30) {
                x = 82 + (particles[i] & 255);
                int y = 98 + ((particles[i] & 0xff00) >> 8);
                screenGraphics.fillRect(x, y, 2, 2);
            } else if (i >= 20) {
                x = 82 - (particles[i] & 255);
                int y = 98 + ((particles[i] & 0xff00) >> 8);
                screenGraphics.fillRect(x, y, 2, 2);
            } else if (i >= 10) {
                x = 82 + (particles[i] & 255);
                int y = 98 - ((particles[i] & 0xff00) >> 8);
                screenGraphics.fillRect(x, y, 2, 2);
            } else {
                x = 82 - (particles[i] & 255);
                int y = 98 - ((particles[i] & 0xff00) >> 8);
                screenGraphics.fillRect(x, y, 2, 2);
            }
        }

        // A new burst starts every 10 draws while bursts remain.
        frameOffset--;

        if (frameOffset <= 0) {
            respawnParticles();
        }
    }

    private void initBubbles() {
        bubbles = new int[10];
        respawnBubbles();
    }

    private void respawnBubbles() {
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] &=
                ~(
                    255 |
                    0xff00 |
                    0xff0000
                );
            // Byte 0 is x, byte 1 is y and byte 2 is the star size. The top byte is left
            // untouched.
            bubbles[i]
                |= (byte) randomRange(0, 88) & 255;
            bubbles[i]
                |= ((byte) randomRange(0, 104) & 255) << 8;
            bubbles[i]
                |= ((byte) randomRange(1, 5) & 255) << 16;
        }

        arrowOffset = 15;
    }

    private static void clearBubbles() {
        bubbles = null;
    }

    private void updateBubbles() {
        if (bubbles == null) {
            initBubbles();
        } else {
            for (int i = 0; i < bubbles.length; i++) {
                // The third byte is the sparkle size, cycling from 0 to 4.
                bubbles[i] = bubbles[i] & ~0xff0000
                    | ((((bubbles[i] & 0xff0000) >> 16) + 1) % 5 & 255) << 16;
            }
            drawBubbles();
        }
    }

    private void drawBubbles() {
        screenGraphics.setColor(16777215);

        for (int i = 0; i < bubbles.length; i++) {
            screenGraphics.drawLine(
                (bubbles[i] & 255) - ((bubbles[i] & 0xff0000) >> 16 >> 1) + 44,
                ((bubbles[i] & 0xff00) >> 8) + 52,
                (bubbles[i] & 255) + ((bubbles[i] & 0xff0000) >> 16 >> 1) + 44,
                ((bubbles[i] & 0xff00) >> 8) + 52
            );
            screenGraphics.drawLine(
                (bubbles[i] & 255) + 44,
                ((bubbles[i] & 0xff00) >> 8) - ((bubbles[i] & 0xff0000) >> 16 >> 1) + 52,
                (bubbles[i] & 255) + 44,
                ((bubbles[i] & 0xff00) >> 8) + ((bubbles[i] & 0xff0000) >> 16 >> 1) + 52
            );
        }

        // Star positions are rerolled every 15 draws.
        arrowOffset--;

        if (arrowOffset <= 0) {
            respawnBubbles();
        }
    }

    private void resetGame() {
        characterAnimation = null;
        allLevelsCleared = false;
        clearParticles();
    }

    private void updateEndPhase() {
        drawScore();
        if (endingDone == 0) {
            updateParticles();
            endingTime += frameDelta;
            // Runs once: after frameDelta adds up to 3000, endingDone stops further updates.
            if (endingTime >= 3000) {
                endingDone = 1;
                setSoftKeyMode(0);
            }
        }
    }

    private void drawScore() {
        characterSprites[character].drawFrame(
            0,
            58,
            layout.getFrameHeight(0),
            0
        );

        characterAnimation.drawAnimFrame(
            7,
            animationFrame,
            118 + (characterAnimation.getFrameWidth(0) >> 1),
            layout.getFrameHeight(0) + characterAnimation.getFrameHeight(0) - 6,
            0
        );

        // Advances one frame only when bit 0 of frameCount is set. It holds on the last frame
        // of animation 7 instead of looping.
        animationFrame += frameCount & 1;
        if (characterAnimation.animLength(7) <= animationFrame) {
            animationFrame = characterAnimation.animLength(7) - 1;
        }
    }

    private void startLevel() {
        promptState = 5;
        panelHeight = 46;
        drawPanel(100, true);
        // The start prompt blinks with blinkPhase.
        if (blinkPhase == 0) {
            drawText(0, getText(436), 88, 164, 3);
        }
    }

    private static void loadTrack(int trackId) {
        // A track that is already loaded keeps its stream.
        if (sampleStreams[trackId] != null) {
            return;
        }

        int group = 0;

        int startIndex = 0;

        // Maps a global track id to its sound pack and its index in that pack. Track 6 passes 3 +
        // 2 = 5 tracks, so it is index 1 of "/s3".
        while (group < segmentCounts.length) {
            if (trackId < startIndex + segmentCounts[group]) {
                break;
            }

            startIndex += segmentCounts[group];

            group++;
        }

        loadResource("/s" + (group + 1));

        // The track bytes must be taken before the pack is unloaded.
        byte[] trackData = takeResource(trackId - startIndex);

        unloadResource();

        try {
            sampleStreams[trackId] = new ByteArrayInputStream(trackData);

            setVolume(75);

            switchTrack(trackId);

        } catch (Exception e) {
        }

        System.gc();
    }

    private static void switchTrack(int trackId) {
        if (currentPlayer != null) {
            currentPlayer.close();
        }
        currentPlayer = createPlayer(trackId);
        currentTrack = trackId;
    }

    private static void releaseAllTracks() {
        for (int i = 0; i < 11; i++) {
            releaseTrack(i);
        }
    }

    private static void releaseTrack(int trackId) {
        if (trackId < 0) {
            return;
        }

        if (sampleStreams != null) {
            sampleStreams[trackId] = null;
        }

        // The player is closed only when it belongs to the released track.
        if (trackId == currentTrack) {
            currentTrack = -1;

            if (currentPlayer != null) {
                currentPlayer.close();
            }

            currentPlayer = null;
        }

        System.gc();
    }

    private static boolean isMusicPlaying() {
        if (currentTrack < 0) {
            return false;
        }

        try {
            // Prefetched or stopped players do not count as playing.
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    private static void queuePlay(int loop, int trackId) {
        if (trackId < 0 || !musicOn) {
            return;
        }

        // While a request with a track is pending, later requests are dropped, so the first one
        // wins.
        if (pendingPlay && queuedTrack != -1) {
            return;
        }

        queuedTrack = trackId;
        pendingLoop = loop;
        pendingPlay = true;
    }

    private static Player createPlayer(int trackId) {
        Player player = null;

        try {
            if (sampleStreams[trackId] == null) {
                loadTrack(trackId);
                // loadTrack has made the track's player already.
                return currentPlayer;
            }

            // Rewinds the shared stream, so a player created again starts from the beginning.
            sampleStreams[trackId].reset();

            player = Manager.createPlayer(
                sampleStreams[trackId],
                mimeTypes[mimeIndex[trackId]]
            );

            player.prefetch();
        } catch (Exception e) {
        }

        return player;
    }

    private static void startPendingTrack() {
        if (!musicOn || queuedTrack < 0) {
            return;
        }

        stopTrack();

        // Only a different track closes the player. The same track reuses the stopped one.
        if (currentTrack != queuedTrack) {
            closeTrack();
        }

        // Cleared before the attempt, so a failed start is not tried again.
        pendingPlay = false;

        try {
            if (currentPlayer == null) {
                currentPlayer = createPlayer(queuedTrack);
            }

            if (currentPlayer != null) {
                currentPlayer.start();

                volume = 75;

                currentTrack = queuedTrack;

                if (gameOver && (state == 6 || state == 10)) {
                    gameOver = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopTrack() {
        if (currentTrack < 0) {
            return;
        }

        try {
            if (currentPlayer != null) {
                volume = 75;

                // stop is called only on a started player.
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void closeTrack() {
        if (currentPlayer != null) {
            currentPlayer.close();
        }

        currentPlayer = null;
        currentTrack = -1;
    }

    private static void stopMusic() {
        stopTrack();
    }

    private static void setVolume(int percent) {
        try {
            // The level is recorded even when there is no player to apply it to. VolumeControl
            // takes 0 to 100.
            volume = percent;

            if (currentPlayer != null) {
                ((VolumeControl)
                    currentPlayer.getControl("VolumeControl"))
                    .setLevel(percent);
            }
        } catch (Exception e) {

        }
    }

    private static void seekTrack(long mediaTime) {
        if (currentTrack < 0) {
            return;
        }

        try {
            if (currentPlayer != null) {
                currentPlayer.setMediaTime(mediaTime);
            }
        } catch (Exception e) {
        }
    }

    private static boolean sendMidiControl(int channel, int value) {
        if (currentTrack < 0) {
            return false;
        }

        MIDIControl midiControl;

        if (currentPlayer != null &&
            (midiControl = (MIDIControl)
                currentPlayer.getControl("MIDIControl")) != null) {

            // 176 is a control change, with the channel (0 to 15) in the low nibble, so channel 2
            // gives 178. Controller 7 is channel volume, and value is 0 to 127.
            midiControl.shortMidiEvent(
                176 | channel,
                7,
                value
            );

            return true;
        }

        return false;
    }

    private static void initAudio() {
        // Releases first so earlier players are closed before the slots are replaced.
        releaseAudio();

        volume = 0;

        sampleStreams = new ByteArrayInputStream[15];
    }

    private static void releaseAudio() {
        releaseAllTracks();

        currentPlayer = null;

        sampleStreams = null;
    }

    private static void shutdownAudio() {
        releaseAudio();
    }

    private static void updateFade() {
        if (volumeDelay > 0) {
            // volumeDelay counts down by frameDelta. When it reaches 0 the volume jumps to
            // fadeTarget once instead of ramping.
            volumeDelay = (int) (volumeDelay - frameDelta);

            if (volumeDelay <= 0) {
                setVolume(fadeTarget);
            }
        }
    }

    private void drawTopBar() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_W, sprites[8].getFrameHeight(0));
        screenGraphics.setColor(0xd56a00);
        screenGraphics.drawLine(0, sprites[8].getFrameHeight(0), SCREEN_W, sprites[8].getFrameHeight(0));
        drawTextWith(0, sprites[1], "$" + score, 174, 0, 24);
        drawTextWith(0, sprites[1], "" + accuracyCount, 110 - (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1), 0, 17);
        sprites[8].drawFrame(0, 0, 0, 0);

        if (life <= 3 && lifeSteps > life) {
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawRoundRect(0, 0, sprites[8].getFrameWidth(0) - 2, sprites[8].getFrameHeight(0) - 2, 2, 2);
        }

        int energyWidth;
        if (life > 3) {
            energyWidth = 3 + lifeBarUnit * (life - 3);
        } else {
            energyWidth = 3 + (lifeBarUnit * life) / 4;
        }
        energyWidth = energyWidth * sprites[8].getFrameWidth(0) / 96;

        int barX = energyWidth;
        int shakeX = beatPhase > 1 ? 0 : 1;
        sprites[8].drawFrame(1, barX - shakeX, 0, 0);

        if (life <= 3 && lifeSteps > life) {
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawRect(0, 0, 175, 207);
        }
    }

    private void updateProgressBar() {
        int barY;
        if (songTime < 0L) {
            barY = 69 + (sprites[8].getFrameHeight(2) - 4);
        } else if (campaignMode) {
            barY = 69 + (sprites[8].getFrameHeight(2) - 4) - fromFixedRound(toFixedPoint((int) songTime) / levelConfig[stage * 6 + 2] * (sprites[8].getFrameHeight(2) - 4));
        } else {
            barY = 69 + (sprites[8].getFrameHeight(2) - 4) - fromFixedRound(toFixedPoint((int) songTime) / songLengths[tier] * (sprites[8].getFrameHeight(2) - 4));
        }
        if (barY < 69) {
            barY = 69;
        }
        sprites[8].drawFrame(2, sprites[8].getFrameWidth(3), 69, 0);
        sprites[8].drawFrame(3, sprites[8].getFrameWidth(3) - 1, barY + 2, 0);
    }
    
    private void drawTitleMenu() {
        int gaugeX = 154;
        if (energy == 6000 || feverActive) {
            gaugeX = 154 + (beatPhase > 1 ? -beatPhase + 1 : beatPhase);
        }
        barSprites[0].drawFrame(0, gaugeX, 104, 0);
        int energyHeight = barSprites[1].getFrameHeight(0);
        int filledHeight = energy * energyHeight / 6000;
        screenGraphics.setClip(0, 104 + (energyHeight >> 1) - filledHeight, SCREEN_W, filledHeight);
        if (energy == 6000) {
            // shake the filled gauge against the frame
            gaugeX -= (beatPhase > 1 ? -beatPhase + 1 : beatPhase) << 1;
        }
        barSprites[1].drawFrame(0, gaugeX, 104, 0);
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        if (gameState != 2) return;

        if (energy == 6000) {
            if (gaugeMessageTimer == -1) {
                gaugeMessageTimer = 40;
            }
            if (gaugeMessageTimer > 0) {
                gaugeMessageTimer--;
                drawWrappedText(0, sprites[2], getText(55), 88, 52, 3);
            } else {
                drawWrappedText(0, sprites[2], getText(56), 88, 52 - (sprites[2].getFontHeight() << 1) + 10, 3);
            }
        } else {
            gaugeMessageTimer = -1;
        }
    }

    private void drawComboMeter() {
        int split = streak / 8;
        int step = 8 - (streak - (split * 8));
        noteDrawY = 115;
        int basePalette = (split > 0) ? (split - 1) : split;
        for (int i = 0; i < 3; i++) {
            noteDrawY -= sprites[7].getFrameHeight(i) >> 1;
        }
        for (int i = 0; i < 8; i++) {
            int palette = (i < step || basePalette + 1 >= sprites[7].paletteCount || streak <= 8) ? basePalette : basePalette + 1;
            if (palette >= sprites[7].paletteCount) {
                palette = sprites[7].paletteCount - 1;
            }
            if ((i & 1) != 0) {
                if (i == 7 || streak < 8 && i < step) {
                    sprites[7].setPalette(0);
                    sprites[7].drawFrame(i >> 1, 0, SCREEN_H, 1);
                }
                if (streak >= 8 || i >= step) {
                    sprites[7].setPalette(palette);
                    sprites[7].drawFrame((i + 8) >> 1, 0, SCREEN_H, 1);
                }
            } else {
                if (i == 6 || streak < 8 && i < step) {
                    sprites[7].setPalette(0);
                    sprites[7].drawFrame(i >> 1, SCREEN_W, SCREEN_H, 0);
                }
                if (streak >= 8 || i >= step) {
                    sprites[7].setPalette(palette);
                    sprites[7].drawFrame((i + 8) >> 1, SCREEN_W, SCREEN_H, 0);
                }
            }
        }
    }

    private void drawAnnouncement() {
        if (gameState == 3) return;

        if (announceTimer > 0) {
            int frameIdx = announceTimer % sprites[5].animLength(2);
            if (feverActive) {
                // one marker per tick at first, then only the middle one
                for (int i = 0; i < 5; i++) {
                    if ((40 - announceTimer < 5 || i == 2)
                            && (40 - announceTimer == i || 40 - announceTimer >= 5)
                            && announceTimer > 30) {
                        layoutItem(i, 101);
                        sprites[5].setPalette(i);
                        sprites[5].drawAnimFrame(2, frameIdx, itemX, noteDrawY, 0);
                    }
                }
            } else {
                if (cooldownTimers[announceSlot << 1] != -1 && announceTimer > 30) {
                    layoutItem(announceSlot, 101);
                    sprites[5].setPalette(announceSlot);
                    sprites[5].drawAnimFrame(2, frameIdx, itemX, noteDrawY, 0);
                }
                int textId = 40 + (streak / 8 - 1);
                if (textId > 43) {
                    textId = 43;
                }
                if (textId < 40) {
                    textId = 40;
                }
                if (energy == 6000) {
                    drawTextWith(0, sprites[1], getText(textId), 88,
                        sprites[8].getFrameHeight(0) + (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1), 3);
                } else {
                    drawTextWith(0, sprites[1], getText(textId), 88, 52, 3);
                }
            }
            announceTimer--;
        } else {
            announceSlot = -1;
        }
    }

    private void handleMenuInput() {
        if (isJustPressed(32768)) {
            menuState = 0;
        } else if (isJustPressed(65536) || isJustReleased(16416)) {
            if (selection == 2) {
                keyLayout = keyLayout + 1 & 1;
            } else if (selection == 3) {
                language++;
                if (language >= 7) {
                    language = 0;
                }
                // reload the text tables for the new selection
                loadResourceMasked("/str", 1 << (0 + (language << 1)) | 1 << (1 + (language << 1)));
                loadTextTable(0, takeResource(0 + (language << 1)), takeResource(1 + (language << 1)));
                unloadResource();
                renderFrame();
            } else if (selection == 0) {
                musicOn = !musicOn;
                if (musicOn) {
                    trackDelay = 1500;
                }
            } else if (selection == 1) {
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    vibrate(100);
                }
            }
        }

        if (isJustPressed(2304)) { // down
            selection++;
            // entry 4 is skipped
            if (selection == 4) {
                selection++;
            }
            if (selection >= 5) {
                selection = 0;
            }
        } else if (isJustPressed(1028)) { // up
            selection--;
            if (selection == 4) {
                selection--;
            }
            if (selection < 0) {
                selection = 3;
            }
        }
    }

    private void drawOptionsMenu() {
        drawPanel();

        int selected = 0;
        String text = "";

        selected = (selection == 0) ? 1 : 0;
        if (musicOn) {
            text = getText(33) + " " + getText(29);
        } else {
            text = getText(33) + " " + getText(30);
        }
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), 69, 20);

        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        int y = 69 + itemH;

        selected = (selection == 1) ? 1 : 0;
        if (vibrationOn) {
            text = getText(34) + " " + getText(29);
        } else {
            text = getText(34) + " " + getText(30);
        }
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;

        selected = (selection == 2) ? 1 : 0;
        text = getText(32) + " " + (keyLayout + 1);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        selected = (selection == 3) ? 1 : 0;
        text = getText(9 + language);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        sprites[3].drawFrame(3 + blinkPhase, 44, 69 + selection * itemH + (sprites[3].getFrameHeight(3) >> 1), 0);
    }

    private void handleMainInput() {
        if (isJustPressed(32768) || (isJustPressed(65536) || isJustReleased(16416)) && menuSelection == 0) {
            resetLevel();
        } else if (isJustPressed(65536) || isJustReleased(16416)) {
            if (menuSelection == 5) {
                menuState = 3;
                openPrompt(2);
            } else if (menuSelection == 3) {
                openPrompt(2);
                menuState = 4;
            } else if (menuSelection == 4) {
                menuState = 2;
                openPrompt(2);
            } else if (menuSelection == 2) {
                menuState = 5;
                selection = 0;
            } else if (menuSelection == 1) {
                setSoftKeyMode(3);
                drawPanel();
                selection = 0;
                loadingStep = 0;
                System.gc();
                returnState = softKeyMode;
                menuState = 1;
            }
        }

        if (isJustPressed(1028)) { // up
            menuSelection = menuSelection == 0 ? 5 : menuSelection - 1;
        } else if (isJustPressed(2304)) { // down
            menuSelection = menuSelection == 5 ? 0 : menuSelection + 1;
        }
    }

    private void drawPanel() {
        renderFrame();
        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        int topY = 69 - itemH;
        screenGraphics.setColor(0x580000);
        screenGraphics.fillRect(0, topY, SCREEN_W, 8 * itemH);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(0, topY, 175, 8 * itemH);
    }

    private void drawMainMenu() {
        if (menuState == 1 || menuState == 5) return;

        drawPanel();

        int selected;
        String text;
        int y;

        selected = (menuSelection == 0) ? 1 : 0;
        text = getText(35);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), 69, 20);

        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        y = 69 + itemH;
        selected = (menuSelection == 1) ? 1 : 0;
        text = getText(39);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 2) ? 1 : 0;
        text = getText(31);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 3) ? 1 : 0;
        text = getText(36);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 4) ? 1 : 0;
        text = getText(37);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 5) ? 1 : 0;
        text = getText(38);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getFrameWidth(3), y, 20);

        sprites[3].drawFrame(3 + blinkPhase, 44, 69 + menuSelection * itemH + (sprites[3].getFrameHeight(3) >> 1), 0);
    }

    private void showPopup(int textId) {
        popupTimer = 60;
        popupTextId = textId;
    }

    private void drawPopup() {
        if (gameState == 3) return;
        if (popupTimer <= 0) return;

        layoutItem(2, 102);
        int offset = popupTimer;
        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        drawTextWith(0, sprites[1], getText(popupTextId), itemX, noteDrawY - itemH - (30 - offset), 3);
        popupTimer -= 2;
    }

    private void drawHint() {
        if (effectId == -1) return;

        int y;
        if (roundPhase == 5 && gameState == 4) {
            y = 139;
        } else {
            y = 69;
        }
        drawTextWith(0, sprites[2], getText(effectId), 88, y, 3);
    }

    private static void drawResultsText() {
        if (-songTime > 300L) {
            int y = 41;
            sprites[2].drawString(getText(48), 88, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].spacing) << 1;
            sprites[2].drawString(getText(47), 88, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].spacing) << 1;
            sprites[2].drawString(getText(46), 88, y, 3);
        } else {
            sprites[2].drawString(getText(49), 88, 69, 3);
        }
    }

    private void updateHint() {
        if (flashTimer > 0 && effectId != -1) {
            sprites[1].setPalette(0);
            sprites[1].drawString(getText(effectId), 175, 104 + (barSprites[0].getFrameHeight(0) >> 1), 9);
            flashTimer--;
        } else if (failedAt == -1L && gameState != 4) {
            effectId = -1;
        }

        comboMultiplier = streak / 8 + 1;
        comboMultiplier = Math.min(comboMultiplier, 5);

        if (comboMultiplier > 1) {
            drawTextWith(0, sprites[1], "X" + comboMultiplier,
                175,
                104 + (barSprites[0].getFrameHeight(0) >> 1) + (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1),
                9);
        }
    }

    private void drawLoadingScreen() {
        if (loadingStep + 103 < 110) {
            drawText(1, getText(102), 88, 69, 3);
        } else {
            drawText(1, getText(109), 88, 69, 3);
        }
        drawTextLine(0, getText(loadingStep + 103), 88, 104, SCREEN_W, (sprites[0].getFontHeight() + sprites[0].spacing) << 1, 0);
        drawSideBars();
    }

    private static void drawSideBars() {
        sprites[3].drawFrame(3 + blinkPhase, SCREEN_W - sprites[3].getFrameWidth(3), 69, 0);
        sprites[3].drawFrame(5 + blinkPhase, sprites[3].getFrameWidth(5), 69, 0);
    }
    
    private void initSprites() {
        if (sprites[0] != null) return;
        sprites[0] = new Sprite();
        loadResourceMasked("/d0", 3L);
        spriteData = takeResource(0);
        sprites[0].load(takeResource(1), 0);
        unloadResource();
        Sprite.loadFont(spriteData);
        sprites[0].prepare(0, 0, -1, -1);
        sprites[0].spacing = 3;
        Sprite.measuredWidth = 88;
    }

    public static void drawText(int layer, String text, int x, int y, int flags) {
        if (text.startsWith("\\n")) return;
        if (text.startsWith("\u0001")) {
            sprites[0].setPalette(1);
            text = text.substring(1);
        } else {
            sprites[0].setPalette(layer);
        }
        sprites[0].drawString(text, x, y, flags);
    }

    private void drawCenteredText(int layer, String text, int x, int y, int boxWidth, int boxHeight, int firstLine, int anchor) {
        sprites[0].setPalette(layer);
        short[] lines = sprites[0].layoutString(text, boxWidth, boxHeight);
        sprites[0].drawLayout(text, lines, x, y, firstLine,
            currentScreen == 11 ? (SCREEN_H - layout.getFrameHeight(1) - sprites[3].getFrameHeight(15) - layout.getFrameHeight(0) - 2) / (sprites[0].getFontHeight() + sprites[0].spacing) : 4,
            anchor);
    }

    private static int measureText(String text, Sprite sprite) {
        int result = Sprite.loadFontData(text);
        sprite.getWidth(result);
        return Sprite.measuredWidth;
    }

    private static void drawTextWith(int layer, Sprite sprite, String text, int x, int y, int flags) {
        if (sprite == null) return;
        sprite.setPalette(layer);
        sprite.drawLayout(text, sprite.layoutString(text, SCREEN_W, SCREEN_H), x, y, 0, 4, flags);
    }

    private void drawWrappedText(int layer, Sprite sprite, String text, int x, int y, int flags) {
        int pos = 0;
        if (sprite == null) return;
        int len = text.indexOf(' ', 0);
        while (len != -1) {
            drawTextWith(layer, sprite, text.substring(pos, len), x, y, flags);
            pos = len + 1;
            y += (sprite.getFontHeight() + sprite.spacing) << 1;
            len = text.indexOf(' ', pos);
        }
        drawTextWith(layer, sprite, text.substring(pos), x, y, flags);
    }

    private static void drawSpriteText(int layer, String text, int x, int y, int boxWidth, int boxHeight, int firstLine, int anchor) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] lines = sprites[2].layoutString(text, boxWidth, boxHeight);
        sprites[2].setPalette(layer);
        sprites[2].drawLayout(text, lines, x, y, firstLine, 4, anchor);
    }

    private void drawTextLine(int layer, String text, int x, int y, int boxWidth, int boxHeight, int firstLine) {
        short[] lines = sprites[0].layoutString(text, boxWidth, boxHeight);
        int lineCount = lines[0];
        int shownLines = 4;
        if (lineCount - firstLine < 4) {
            lineCount -= firstLine;
        }
        if (4 > lineCount) {
            shownLines = lineCount;
        }
        // center the visible lines vertically around y
        drawCenteredText(layer, text, x, y - (((sprites[0].getFontHeight() + sprites[0].spacing) * shownLines) >> 1), boxWidth, boxHeight, firstLine, 17);
    }

    private static String buildAppText(int index) {
        String result = null;
        String text = getText(index);
        int len = text.indexOf("NAME");
        while (len != -1) {
            if (result == null) {
                result = getText(89 + character);
            }
            text = text.substring(0, len) + result + text.substring(len + "NAME".length());
            len = text.indexOf("NAME");
        }
        len = text.indexOf("VERSION");
        while (len != -1) {
            text = text.substring(0, len) + ((MIDlet) GloftGILG.instance).getAppProperty("MIDlet-Version") + text.substring(len + "VERSION".length());
            len = text.indexOf("VERSION");
        }
        return text;
    }

    private static String formatCurrency(int value) {
        String result = "";
        int digitCount = 1;
        if (value == 0) {
            result = "" + value;
        }
        while (value >= 1) {
            int digit = value % 10;
            // thousands separator in front of every third digit that has more digits before it
            if (digitCount % 3 == 0 && value >= 10) {
                result = "" + ',' + digit + result;
            } else {
                result = "" + digit + result;
            }
            value = (value - digit) / 10;
            digitCount++;
        }
        return "$" + result;
    }

    private static void clearDialog() {
        dialogSprite = null;
        activeItem = -1;
    }

    private static void startDialogSlide() {
        if (dialogSprite != null) {
            dialogSlideX = -dialogSprite.getFrameWidth(0);
        }
        panelHeight = 2;
    }

    private void showDialog(int textId) {
        openDialog(textId, false);
    }

    private void openDialog(int textId, boolean fullWidth) {
        activeItem = textId;
        dialogLine = 0;
        dialogTime = 0;
        dialogWidth = fullWidth ? 172 : 84;
        dialogScroll = 0;
        dialogTextX = fullWidth ? 88 : dialogSprite.getFrameWidth(0) + 44;

        if (activeItem != -1 && screenTable[currentScreen][2] != 2) {
            short[] lines = sprites[0].layoutString(buildAppText(activeItem), dialogWidth, 42);
            dialogLineCount = lines[0];
            return;
        }
        dialogLineCount = 0;
    }

    private void updateDialogPaging() {
        dialogTime += frameDelta;
        if ((dialogTime > 500 || dialogLineCount <= 4) &&
            (isJustReleased(16416) || isJustPressed(65536))) {
            if (4 >= dialogLineCount - dialogLine) {
                handleNavigation();
                return;
            }
            // next page of four lines
            dialogLine += 4;
            dialogTime = 0;
        }
    }

    private static void animateDialog() {
        if (panelHeight < 46) {
            panelHeight += 9;
            if (panelHeight > 46) {
                panelHeight = 46;
                return;
            }
        } else if (dialogSlideX < 0) {
            if (dialogSprite != null) {
                dialogSlideX += dialogSprite.getFrameWidth(0) / 5;
                if (dialogSlideX <= 0) {
                    return;
                }
            }
            dialogSlideX = 0;
        }
    } 

    /**
     * The level loader: one slice per call, like the menu loader, returning the next step. At 52 the
     * song is ready and further calls change nothing.
     */
    private int loadLevelStep(int step)
    {
        if (step >= 52)
            return step;
        int song = campaignMode ? levelConfig[stage * 6 + 0] : tier;
        switch (step)
        {
            case 1:
            case 2:
                // the fonts the menu released: menu loader steps 4 and 5
                runLoadStep(step + 3);
                break;
            case 3:
                sprites[1].prepare(0, 0, -1, -1);
                sprites[1].prepare(1, 0, -1, -1);
                break;
            case 5:
                loadResource("/d3");
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // sprites[5] notes and keys, [6] hold bodies, [7] combo meter, [8] top bar
                sprites[step - 1] = new Sprite();
                sprites[step - 1].load(takeResource(step - 6), 0);
                sprites[step - 1].prepare(0, 0, -1, -1);
                break;
            case 10:
                barSprites = new Sprite[2];
                barSprites[0] = new Sprite();
                barSprites[0].load(takeResource(4), 0);
                barSprites[1] = new Sprite();
                barSprites[1].load(takeResource(5), 0);
                break;
            case 11:
                bottomBarSprite = new Sprite();
                bottomBarSprite.load(takeResource(6), 0);
                unloadResource();
                break;
            case 13:
                loadResource("/d2");
                break;
            case 14:
            case 15:
            case 16:
                sceneData[step - 14] = takeResource(step - 14);
                break;
            case 17:
                unloadResource();
                break;
            case 20:
                loadResource("/d4");
                break;
            case 21:
                // the song's notes, (start, lane, length) triples, up to the stage's time limit
                int[] notes = decodeIntArray(song * 2, true);
                int limit = campaignMode ? levelConfig[stage * 6 + 2] : songLengths[tier];
                noteCount = 0;
                while (noteCount < notes.length / 3 && notes[noteCount * 3] + notes[noteCount * 3 + 2] < limit)
                    noteCount++;
                noteStart = new int[noteCount];
                noteLane = new int[noteCount];
                noteLength = new int[noteCount];
                for (int i = 0; i < noteCount; i++)
                {
                    noteStart[i] = notes[i * 3];
                    noteLane[i] = notes[i * 3 + 1];
                    noteLength[i] = notes[i * 3 + 2];
                }
                break;
            case 22:
                chartEvents = decodeIntArray(song * 2 + 1, true);
                unloadResource();
                break;
            case 25:
                loadTrack(song);
                switchTrack(song);
                break;
            case 30:
                setParticleLife();
                initParticles();
                break;
            case 40:
                initResources();
                break;
        }
        return step + 1;
    }

    /** The song scene: background, track and notes, the announcements, then the HUD. */
    private void renderFrame()
    {
        adjustTrackPos();
        clearScreen();
        playSceneSequence();
        applyShake();
        drawTrack();
        drawAnnouncement();
        drawPopup();
        undoShake();
        drawBottomBar();
        drawComboMeter();
        drawTopBar();
        updateProgressBar();
        drawTitleMenu();
        updateHint();
    }

    /**
     * The scene's intro, clear and fail sequences last 1500 ms; the intro or round phase that waits
     * for one (phase 3) goes on to phase 4 when it ends.
     */
    private void playSceneSequence()
    {
        if (introPhase != 3 && roundPhase != 3 || gameState == 3)
        {
            sceneTime = 0;
            return;
        }
        sceneTime += frameDelta;
        if (sceneTime < 1500)
            return;
        if (introPhase == 3)
            introPhase = 4;
        if (roundPhase == 3)
            roundPhase = 4;
    }

    /** Results: after a failure up and down choose retry or the menu; after a clear the coins count up. */
    private void updateMenuState()
    {
        if (failedAt != -1L)
        {
            if (isJustPressed(3332))
                selection ^= 1;
            return;
        }
        if (coinCountState > 1)
            return;
        coinCountState = 1;
        int step = coinsToAdd < 25 ? coinsToAdd : 25;
        coinsToAdd -= step;
        coins += step;
        if (coinsToAdd == 0)
            coinCountState = 2;
    }

    private void drawStatistics()
    {
        int rowHeight = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        int y = layout.getFrameHeight(0) + 8;
        if (failedAt != -1L)
        {
            drawText(0, getText(50), 88, y, 17);
            drawTextWith(selection == 0 ? 1 : 0, sprites[1], getText(313), 88, 104 - rowHeight, 17);
            drawTextWith(selection == 1 ? 1 : 0, sprites[1], getText(314), 88, 104, 17);
            return;
        }
        for (int star = 0; star < starCount; star++)
            sprites[3].drawFrame(11, 88 + (2 * star - starCount + 1) * sprites[3].getFrameWidth(11), y + 4, 0);
        y += sprites[3].getFrameHeight(11) + rowHeight;
        drawTextWith(0, sprites[1], getText(311) + " " + formatCurrency(coinsToAdd), 88, y, 17);
        drawTextWith(0, sprites[1], getText(312) + " " + accuracyCount * 100 / totalNotes + "%", 88, y + rowHeight, 17);
    }

    private void drawResultsMarker()
    {
        if (failedAt == -1L)
            return;
        int rowHeight = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        drawRowMarker(getText(313 + selection), 104 - rowHeight + selection * rowHeight);
    }

    /** Options: music, vibration, key layout, language and reset progress, moved with up and down. */
    private void moveMenuCursor()
    {
        if (isJustPressed(2304))
            selection = (selection + 1) % 5;
        else if (isJustPressed(1028))
            selection = (selection + 4) % 5;
    }

    private void drawOptionItems()
    {
        int rowHeight = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        String[] items = {getText(33) + " " + getText(musicOn ? 29 : 30), getText(34) + " " + getText(vibrationOn ? 29 : 30),
                getText(32) + " " + (keyLayout + 1), getText(9 + language), getText(16)};
        for (int i = 0; i < items.length; i++)
            drawTextWith(i == selection ? 1 : 0, sprites[1], items[i], 88, layout.getFrameHeight(0) + 8 + i * rowHeight, 17);
        drawRowMarker(items[selection], layout.getFrameHeight(0) + 8 + selection * rowHeight);
    }

    private void handleMenuFire()
    {
        switch (selection)
        {
            case 0:
                musicOn = !musicOn;
                if (musicOn)
                    trackDelay = 1500;
                else
                    stopMusic();
                break;
            case 1:
                vibrationOn = !vibrationOn;
                if (vibrationOn)
                    vibrate(100);
                break;
            case 2:
                keyLayout = keyLayout + 1 & 1;
                break;
            case 3:
                language = (language + 1) % 7;
                loadResourceMasked("/str", 1 << (0 + (language << 1)) | 1 << (1 + (language << 1)));
                loadTextTable(0, takeResource(0 + (language << 1)), takeResource(1 + (language << 1)));
                unloadResource();
                break;
            case 4:
                openPrompt(2);
                return;
        }
        saveGame();
    }

    /** The how-to-play pages 103-108 under title 102 and 110-115 under title 109, turned with left and right. */
    private void resetSelection()
    {
        loadingStep = 0;
    }

    private void moveSelectionByKey()
    {
        if (isJustPressed(8256) && loadingStep < 12)
        {
            loadingStep++;
            if (loadingStep == 6)
                loadingStep++;
        }
        else if (isJustPressed(4112) && loadingStep > 0)
        {
            loadingStep--;
            if (loadingStep == 6)
                loadingStep--;
        }
    }

    /** Marks a centred row of font 1 at y with the blinking arrows on both sides of its text. */
    private void drawRowMarker(String text, int y)
    {
        int width = measureText(text, sprites[1]) + sprites[3].getFrameWidth(3);
        y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1 >> 1;
        sprites[3].drawFrame(3 + blinkPhase, SCREEN_W - width >> 1, y, 0);
        sprites[3].drawFrame(5 + blinkPhase, SCREEN_W - (SCREEN_W - width >> 1), y, 0);
    }
}
