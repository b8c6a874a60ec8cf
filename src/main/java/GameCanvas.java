import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static String[] audioMimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] stageLevels = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] laneCounts = {3, 2, 3, 3, 4};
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
    public static int selectedSong = 0;
    public static final int[] groupRanges = {0, 4, 295, 5, 9, 296, 10, 14, 297, 15, 19, 298, 20, 24, 299, 25, 29, 300, 30, 34,
            301, 35, 39, 302, 40, 44, 303};
    public static final int[] frequencies = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] levelStarts = {0, 2, 10, 16, 29};
    public static final int[][] keyMappings = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] animFrames = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] laneOffsets = {0, 9, 18, 29};
    public static int scrollSpeed = 20;
    public static int scrollPos = 0;
    public static int scrollTarget = 0;
    public static final int[][] menuLayouts = new int[][]{{-1, 116, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
            {0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 310, 3}, {0, 326, 4}, {0, 328, 5},
            {-1, 323, 6}, {1, 82, 7}, {0, 82, 0, 395, 1, 396, 1, 397, 1},
            {7, 82, 0, 304, -1, 305, -1, 306, -1, 307, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 437, 13},
            {-1, 437, 14}};
    public static Graphics screenGraphics = null;
    public static boolean wasHidden;
    public static int state;
    public static boolean forceRedraw;
    public static Image scratchFrame;
    public static Graphics graphics1;
    public static Graphics realScreen = null; // graphics of the device
    public static int[] scaledPixels = new int[352*416]; // frame scaled up 2x
    public static int[] rgb = new int[176*208]; // pixels read back from the backbuffer
    public static int timer = 0;
    public static boolean suspended;
    public static int time;
    public static long startTime;
    public static long frameDelta;
    public static boolean campaignMode = false;
    public int difficulty2 = 0;
    public static int charCount = 0;
    public static byte[][] soundData = new byte[3][];
    public static Tileset[] spriteSheets = new Tileset[40];
    public static int menuIndex2;
    public Sprite cursorSprite;
    public static int animTrack;
    public static int cursorPos;
    public static int beatInterval;
    private static boolean vibrationEnabled = true;
    public long elapsed;
    public Sprite helpLayer;
    public int helpPage;
    public static boolean soundEnabled = true;
    public Image splashImage;
    public int helpScroll;
    public String pageTitle;
    public String page2Title;
    public String page3Title;
    public static int playState = 0;
    public static int playStep = 0;
    public int menuSelection;
    public static boolean loaded = false;
    public int nextState2;
    public byte[] levelData;
    public Sprite[] noteSprites;
    public Sprite backgroundSprite;
    public static int cursorX;
    public static int cursorY;
    public static int cursorY2;
    public static int cursorY3;
    public static int actionTimer2 = -1;
    public static int cursorFrame = 0;
    public static int scrollOffset;
    public static int commandCode = 0;
    public static Sprite cursor = null;
    public static int scrollTop;
    public boolean paused;
    public static int advanceScreen;
    public static boolean newUnlock = false;
    public static final int[] helpStarts = {242, 245, 249, 253, 258, 262, 265, 270, 273, 276};
    public static final int[] helpTitleIds = {277, 277, 278, 279, 280, 281, 282, 283, 284, 285};
    public static int[] pageStarts;
    public static int groupIndex;
    public static int bonusCount;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int loopEnabled;
    public static int bonusState;
    public static int cursorPos2;
    public static Sprite[] sprites = new Sprite[27];
    public Sprite[] laneSprites;
    public int restoreX;
    public int restoreY;
    public int remainingCredits;
    public int noteCounter;
    public long noteTime;
    public int levelLimit;
    public int[] chartEvents;
    public static boolean tracksReady = false;
    public static boolean beatChanged = false;
    public int[] laneX;
    public int[] laneY;
    public int[] laneState;
    public int[] laneTimer;
    public int[] laneHits;
    public int levelID;
    public static int screenCode;
    public int scoreValue;
    public int comboValue;
    public int maxCombo;
    public int hitCount;
    public static int bonusTimer = 0;
    public static int flashTimer;
    public int missCount;
    public static int subState;
    public int perfectCount;
    public int goodCount;
    public int badCount;
    public int lifeValue;
    public int lifeMax;
    public int scoreTarget;
    public int starCount;
    public int rankValue;
    public int barValue;
    public int barTarget;
    public static long sessionStart;
    public long pauseTime;
    public boolean ended;
    public static boolean blinkOn;
    public int chartLength;
    public short[] noteTimes;
    public int[] noteValues;
    public byte[] noteLanes;
    public byte[] noteTypes;
    public byte[] noteLengths;
    public byte[] noteFlags;
    public byte[] noteStates;
    public int readIndex;
    public int drawIndex;
    public int lastNote;
    public static int currentBeat;
    public int beatOffset;
    public int beatStep;
    public int songTime;
    public int songStart;
    public int songEnd;
    public static int lastBeat;
    public int trackLength;
    public int trackPos = 0;
    public int hitX;
    public int hitY;
    public int hitTimer;
    public static int comboCount;
    public int scoreX;
    public int scoreY;
    public int scoreTimer;
    public static int currentColor;
    public static int highlightColor;
    public int levelCode;
    public long lastHitTime;
    public static int animIndex;
    public int frameCount;
    public static boolean menuVisible;
    public static int bonusIndex;
    public int nextNote;
    public static int[] beatTimes;
    public int currentNote;
    public int keyState;
    public static boolean pauseRequested = false;
    public static int levelMode;
    public static int triggerMode = -1;
    public static int triggerModeRepeat = 0;
    public boolean stuckMode;
    public int unlockedLevels;
    public int unlockedSongs;
    public int resultScore;
    public int resultRank;
    public int resultCombo;
    public int resultAccuracy;
    public static int counter = 0;
    public static int sessionTime = 0;
    public byte[] saveData;
    public static int originX;
    public static int originY;
    public static Sprite fontSprite;
    public static int stepCounter;
    public static int scrollA;
    public static int fadeTarget;
    public static int fadeDirection;
    public static int pendingLoop;
    public static int initialCount;
    public static int bannerTimer;
    public boolean loading;
    public boolean gameInit;
    public int elapsed2;
    public int nextCell = 1;
    public int menuCount;
    public int menuTop;
    public int menuScroll;
    public int menuIndex;
    public static int[] unlockFlags;
    public static int unlockCount;
    public static Sprite[] menuSprites;
    public static int flashCounter = 0;
    private static RecordStore recordStore;
    public static boolean hasSave = false;
    public static int highScore = 0;
    public static int totalScore = 0;
    public static int playCount = 0;
    public static boolean firstRun = true;
    public static int saveVersion = 0;
    public static Random random = new Random(System.currentTimeMillis());
    public static String statusText;
    public static int textIndex;
    public static byte[][] textData;
    public static byte[][] fontData = new byte[1][];
    public static short[][] fontOffsets = new short[1][];
    public static int textX;
    public static int textY;
    public static int textWidth;
    private static int textLineCount;
    private static int textLineHeight;
    public int popupX;
    public int popupY;
    public static int popupTimer;
    public int popupIndex;
    public static int keyRepeat = 0;
    public int[] keyQueue;
    public int keyHead;
    public int keyTail;
    public static int[] keyCodes;
    public int keyCount;
    public static boolean keyLocked = false;
    public static int lastKey;
    public int keyTimer;
    public static boolean musicOn = true;
    public static boolean pendingPlay = false;
    public static int bannerTimer2 = -2;
    public static int volume;
    public static int pendingTrack;
    public static Player currentPlayer;
    public static int currentTrack = -1;
    public static ByteArrayInputStream[] sampleStreams = null;
    public static int trackLoopCount;
    public static int trackStartTime;

    static
    {
        // table kept from the original build; not referenced
        int[] layoutTable = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
    }

    public final void paint(Graphics g)
    {
        // timer is a one-shot flag: the 176x208 backbuffer is created on the first paint only.
        if (timer == 0)
        {
            scratchFrame = Image.createImage(176, 208);
            graphics1 = scratchFrame.getGraphics();
            timer = 1;
        }
        // All game drawing goes to the 176x208 backbuffer. The device Graphics is kept in
        // realScreen until the scaled copy is drawn.
        if (scratchFrame != null)
        {
            graphics1 = scratchFrame.getGraphics();
            realScreen = g;
            g = graphics1;
        }

        // time counts painted frames and is reset to 0 when run() starts.
        time++;
        handleKeys();

        screenGraphics = g;
        Sprite.setGraphics(screenGraphics);

        // Exceptions from the state update are discarded, so the frame is still scaled to the
        // screen.
        try
        {
            updateState2();
        }
        catch (Exception e) {}

        if (graphics1 != null)
        {
            g = realScreen;
            // scale the 176x208 backbuffer up 2x onto the device screen
            try
            {
                int sp = 0;
                int src = 0;

                // The whole 176x208 backbuffer is read with scanlength 176, so rgb must hold at
                // least 176*208 ints.
                scratchFrame.getRGB(rgb, 0, 176, 0, 0, 176, 208);
                for (int y = 0; y < 208; y++)
                {
                    // Each source pixel is written twice side by side, so one 176-pixel row
                    // becomes 352 pixels starting at sp.
                    int dst = sp;
                    for (int x = 0; x < 176; x++)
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
                    src += 176;
                }

                // Scanlength 352 matches the doubled row width. The 352x416 image is drawn without
                // alpha from the device origin.
                g.drawRGB(scaledPixels, 0, 176*2, 0, 0, 176*2, 208*2, false);
            }
            catch (Throwable t)
            {
                (new Thread(this)).start();
            }
        }
        // Same as !musicOn || (state != 6 && state != 10). A forced redraw stays pending only
        // while music is on in state 6 or 10.
        if (!musicOn || musicOn && state != 6 && state != 10)
            forceRedraw = false;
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

    public static void beginMenu()
    {
        suspended = true;
    }

    public final void resetState2()
    {
        stopMusic();
        shutdownAudio();
    }

    public final void hideNotify()
    {
        Thread.yield();
        isMusicPlaying();
        stopTrack();
        // Keys are reset so a key held while hidden is not seen as pressed on return.
        resetKeys();
        if(playState == 2)
            playStep = 0;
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
            forceRedraw = true;
        }
    }

    public final void run()
    {
        state = 0;
        time = 0;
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

    private void updateState2()
    {
        handleDigitKeys();
        switch(state)
        {
        case -1:
            stopMusic();
            closeAudio();
            break;

        case 0:
            // For the first paints (time 0 and 1) only a black screen is drawn before the splash
            // resources load.
            if (time <= 1)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                break;
            }
            state = 11;
            resetKeys2();
            loadResource("/d1");
            sprites[3] = new Sprite();
            // The sprite is built from resource 1 before unloadResource below discards the loaded
            // data.
            sprites[3].load(takeResource(1), 0);
            nextState2 = -1;
            unloadResource();
            sprites[3].prepare(0, 0, -1, -1);
            handleScreenEvent();
            break;
        case 1:
            initLevelStatus();
            resetCodeEntry();
            loadGame();
            if(!hasSave)
            {
                difficulty2 = detectLocale();
                state = 2;
            } else
            {
                state = 12;
            }
            resetTimers();
            initAudio();
            loadHelpLayer();
            // + binds tighter than <<, so this is (1 << 2d) | (1 << 2d+1). For language 3 that is
            // bit 6 | bit 7 = 192, matching the two takeResource calls below.
            loadResourceMasked("/str", 1 << 0 + 2 * difficulty2 | 1 << 1 + 2 * difficulty2);
            // Both string resources must be taken before unloadResource releases the loaded set.
            drawTextWith(0, takeResource(0 + 2 * difficulty2), takeResource(1 + 2 * difficulty2));
            unloadResource();
            cursorPos2 = -1;
            break;

        case 2:
            // language selection
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            screenGraphics.setColor(16711680);
            drawText(0, getText(3), 88, sprites[0].getCharHeight() + sprites[0].lineSpacing, 17);
            drawText(0, getText(1), 0, 205, 36);
            for (int i = 0; i < 7; i++)
            {
                drawText(0, getText(9 + i), 88, 69 + i * (sprites[0].getCharHeight() + sprites[0].lineSpacing), 3);
                if (i == difficulty2)
                {
                    // The cursor sits a quarter line height left of the centred text. For a text
                    // width of 100 that is 38 minus the quarter.
                    sprites[3].drawFrame(3 + cursorFrame, (176 - getTextWidth(getText(9 + i), sprites[0]) >> 1) - (sprites[0].getCharHeight() + sprites[0].lineSpacing >> 2),
                            69 + i * (sprites[0].getCharHeight() + sprites[0].lineSpacing), 0);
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
                    difficulty2 = (difficulty2 + 1) % 7;
                    break;
                }
                if (isJustPressed(1028))
                {
                    difficulty2 = (difficulty2 + 7 - 1) % 7;
                }
                break;
            }
            loadResourceMasked("/str", 1 << 0 + 2 * difficulty2 | 1 << 1 + 2 * difficulty2);
            drawTextWith(0, takeResource(0 + 2 * difficulty2), takeResource(1 + 2 * difficulty2));
            unloadResource();
            state = 12;
            break;

        case 5:
            setScreenState(-1);
            // A negative charCount ends the game instead of advancing.
            if (charCount < 0)
            {
                finishGame();
                clearPanel();
                resetLevelState();
                return;
            }
            updateTimers();
            charCount = advanceIndex(charCount);
            // At 35 the first completion goes to state 10 and sets loaded. Every later completion
            // goes to state 6.
            if (charCount >= 35)
            {
                if (!loaded)
                {
                    state = 10;
                    loaded = true;
                    setScreenState(20);
                    break;
                }
                state = 6;
                setScreenState(-1);
            }
            break;

        case 7:
            if (charCount < 0)
            {
                releaseResources();
                clearPanel();
                playSound(5, 0);
                return;
            }
            updateTimers();
            charCount = runLoadStep(charCount);
            break;

        case 8:
            runFrame();
            break;

        case 6:
            handleLoadingScreen();
            break;

        case 9:
            handleResults();
            break;

        case 10:
            handleTitle();
            break;

        case 11:
            handleSplash();
            break;
        case 12:
            handleOptions();
            break;
        case 13:
            handleKeys2();
            break;
        }
        paintScreenHeader();
        cancelPurchase();
    }

    private static void initLayers()
    {
        // Releases tracks 0 through 10.
        for(int i = 0; i < 11; i++)
            releaseTrack(i);
    }

    private void handleKeys2()
    {
        int _fire = 0;
        // Only the first just-pressed mask in this order is reported. Two masks map to 25, and no
        // press reports 0.
        if(isJustPressed(1024))
            _fire = 21;
        else
        if(isJustPressed(2048))
            _fire = 32;
        else
        if(isJustPressed(4112))
            _fire = 23;
        else
        if(isJustPressed(8192))
            _fire = 24;
        else
        if(isJustPressed(0x10000))
            _fire = 25;
        else
        if(isJustPressed(16416))
            _fire = 25;
        else
        if(isJustPressed(32768))
            _fire = 26;
        else
        if(isJustPressed(1))
            _fire = 1;
        else
        if(isJustPressed(2))
            _fire = 2;
        else
        if(isJustPressed(4))
            _fire = 3;
        else
        if(isJustPressed(8))
            _fire = 4;
        else
        if(isJustPressed(16))
            _fire = 5;
        else
        if(isJustPressed(32))
            _fire = 6;
        else
        if(isJustPressed(64))
            _fire = 7;
        else
        if(isJustPressed(128))
            _fire = 8;
        else
        if(isJustPressed(256))
            _fire = 9;
        else
        if(isJustPressed(512))
            _fire = 10;
        else
        if(isJustPressed(0x80000))
            _fire = 11;
        boolean clearedLineWeird = GameState.handleKey(_fire);
        GameState.draw(screenGraphics);
        if(clearedLineWeird)
            playSound(5, 0);
    }

    private static void loadTracks(byte data[])
    {
        short s2[] = new short[20];
        int pos = 0;
        clearTracks();
        for(menuIndex2 = 0; pos < data.length;)
        {
            int count;
            // A record is a count byte followed by that many little-endian 16-bit values. A zero
            // count is skipped without creating a Tileset.
            if((count = data[pos++] & 0xff) == 0)
                continue;
            // count must not exceed 20, the size of s2. The same s2 array is passed to every
            // Tileset constructed here.
            for(int i = 0; i < count; i++)
            {
                // Low byte first: bytes 0x34, 0x12 give 0x1234. Masking with 0xff keeps bytes
                // above 127 from sign-extending.
                short low = (short)(data[pos++] & 0xff);
                short high = (short)(data[pos++] & 0xff);
                s2[i] = (short)(low | high << 8);
            }

            // menuIndex2 counts the sheets loaded, at most the 40 slots of spriteSheets.
            spriteSheets[menuIndex2++] = new Tileset(s2);
        }

    }

    private static void clearTracks()
    {
        // Nulls every loaded sheet from the top down and leaves menuIndex2 at 0.
        while(menuIndex2 > 0)
            spriteSheets[--menuIndex2] = null;
    }

    private static void startTracks()
    {
        for(int i = 0; i < menuIndex2; i++)
            spriteSheets[i].activate();

    }

    private static void stopTracks()
    {
        for(int i = 0; i < menuIndex2; i++)
            spriteSheets[i].deactivate();

    }

    private void releaseResources3()
    {
        sprites[11] = null;
        sprites[14] = null;
        sprites[12] = null;
        sprites[10] = null;
        cursorSprite = null;
        clearTracks();
        for(int i = 0; i < 3; i++)
            soundData[i] = null;

        for(int i = 10; i < 27; i++)
            sprites[i] = null;

    }

    private void updateVolume()
    {
        // Entry 5 of the stage's six values is the divisor. For stage 0 that is 150, and every
        // table entry in that slot is nonzero.
        beatInterval = toFixedPoint(scaleValue(8000) / levelConfig[stage * 6 + 5]);
    }

    private void loadTrack()
    {
        if(screenCode != 4 && screenCode != 1)
        {
            if(levelMode == 6)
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
            loadTrack();
            return;
        } else
        {
            cursorPos = 0;
            // animIndex / 2 selects one of the three soundData buffers.
            loadTracks(soundData[animIndex >> 1]);
            return;
        }
    }

    private void adjustTrackPos()
    {
        if(screenCode == 3)
            return;
        // Mode comes from entry 3 of the stage's six levelConfig values in campaign play and from
        // menuIndex otherwise. Mode 0 leaves the position alone.
        if(campaignMode && levelConfig[stage * 6 + 3] == 0 || !campaignMode && menuIndex == 0)
            return;
        if(animTrack == 2 && (noteCounter & 1) == 0)
        {
            cursorPos--;
            // In mode 3 the step back is undone once noteCounter exceeds 1, so only the first even
            // count (0) moves the cursor.
            if((campaignMode && levelConfig[stage * 6 + 3] == 3 || !campaignMode && menuIndex == 3) && noteCounter > 1)
                cursorPos++;
        }
    }

    private void drawMenuBar()
    {
        cursorSprite.drawFrame(0, 88, 208, 0);
    }

    private static void setModeFive()
    {
        screenCode = 5;
    }

    private static void clearScreen()
    {
        if(screenCode != 3)
            startTracks();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        stopTracks();
    }

    private void vibrate2(int duration)
    {
        // Vibration is rate-limited: a 100 ms buzz blocks another for 200 ms after it starts.
        if(vibrationEnabled && elapsed < System.currentTimeMillis())
            try
            {
                Display.getDisplay(GloftGILG.instance).vibrate(duration);
                elapsed = System.currentTimeMillis() + (duration << 1);
            }
            catch(Exception e) { }
    }

    private void loadHelpLayer()
    {
        // Mask 2 loads only resource 1, the one taken below.
        loadResourceMasked("/d5", 2L);
        helpLayer = new Sprite();
        helpLayer.load(takeResource(1), 0);
        unloadResource();
        helpLayer.prepare(0, 0, -1, -1);
        helpLayer.commit();
        GameState.init();
    }

    private void clearHelpLayer()
    {
        helpLayer = null;
    }
}
