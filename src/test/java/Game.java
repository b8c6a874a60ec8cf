import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game the way the README starts it, in MicroEmulator's headless mode with the game
 * loaded through MicroEmulator's class loader, and drives it through the canvas's key methods.
 * Fields are read from the GameCanvas class that the emulator loaded.
 */
final class Game
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    final MIDlet midlet;
    final Object canvas;
    final Class<?> type;

    private Game(MIDlet midlet, Object canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
        this.type = canvas.getClass();
    }

    static Game start() throws Exception
    {
        return start(null);
    }

    /** Starts the MIDlet; with a record store manager from an earlier run, its saved data is there. */
    static Game start(RecordStoreManager store) throws Exception
    {
        Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "GloftGILG.jad",
                "--resizableDevice", "352", "416", "GloftGILG"});
        if (store != null)
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current != null && current.getClass().getName().equals("GameCanvas"))
                return new Game(midlet, current);
            Thread.sleep(20);
        }
        throw new AssertionError("the game canvas never became current");
    }

    static RecordStoreManager store()
    {
        return MIDletBridge.getRecordStoreManager();
    }

    Object get(String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int i(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) throws Exception
    {
        return (Boolean) get(name);
    }

    void set(String name, Object value) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    Object call(String name, Object... args) throws Exception
    {
        for (Method m : type.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        throw new NoSuchMethodException(name);
    }

    String text(int id) throws Exception
    {
        return (String) call("getText", id);
    }

    /** Waits for n painted frames. */
    void frames(int n) throws Exception
    {
        int start = i("frameCount");
        long end = System.currentTimeMillis() + 2000 + n * 500L;
        while (i("frameCount") - start < n && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    /** Presses and releases a key, then lets the game see both. */
    void press(int key) throws Exception
    {
        type.getMethod("keyPressed", int.class).invoke(canvas, key);
        frames(1);
        type.getMethod("keyReleased", int.class).invoke(canvas, key);
        frames(2);
    }

    void press(int... keys) throws Exception
    {
        for (int key : keys)
            press(key);
    }

    void hold(int key) throws Exception
    {
        type.getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    void release(int key) throws Exception
    {
        type.getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** Waits until the int field has the value. */
    void await(String field, int value, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (i(field) != value)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(field + " stayed " + i(field) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    /** First run: language list, sound on, loading, title, then 5 to the main menu. */
    Game toMenu() throws Exception
    {
        await("state", 2, 15000);
        press(LEFT_SOFT);
        await("state", 12, 3000);
        press(LEFT_SOFT);
        await("state", 10, 15000);
        press('5');
        await("state", 6, 3000);
        return this;
    }

    /** From the main menu: career, first character, tour 1, first stage, loaded, started with 5, hints skipped. */
    Game toSong() throws Exception
    {
        toLevelList();
        press('5');
        await("state", 7, 8000);
        return startLoadedSong();
    }

    /** From the main menu: career, first character, the tour screen, then tour 1's level list. */
    Game toLevelList() throws Exception
    {
        press('5');
        await("currentScreen", 1, 3000);
        frames(12);
        press('5');
        await("currentScreen", 4, 3000);
        frames(12);
        press('5');
        await("currentScreen", 2, 3000);
        return this;
    }

    /** From the main menu: free play, the second difficulty, the first character, then the song list. */
    Game toFreePlaySongs() throws Exception
    {
        press(DOWN, '5');
        await("currentScreen", 8, 3000);
        press(DOWN, '5');
        await("currentScreen", 1, 3000);
        press('5');
        await("currentScreen", 7, 3000);
        return this;
    }

    /** Waits for the level loader, starts the song with 5 and skips the first-time hints. */
    Game startLoadedSong() throws Exception
    {
        await("subState", 52, 15000);
        press('5');
        await("state", 8, 3000);
        frames(2);
        press('5');
        await("gameState", 2, 15000);
        return this;
    }

    static final int[][] LANE_KEYS = {{'1', '4', '5', '6', '3'}, {'4', '1', '5', '3', '6'}};

    /**
     * Plays the song for the given time, pressing each note's lane key just before the frame in
     * which the note reaches the keys; with hit false it only watches. Returns the notes pressed.
     */
    int play(long millis, boolean hit) throws Exception
    {
        int[] start = (int[]) get("noteStart");
        int[] lane = (int[]) get("noteLane");
        int count = i("noteCount");
        int layout = i("keyLayout");
        int next = 0, pressed = 0;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && i("gameState") == 2)
        {
            long now = ((Number) get("songTime")).longValue();
            while (next < count && (lane[next] > 4 || start[next] < now))
                next++;
            if (hit && next < count && start[next] - now <= 90)
            {
                int key = LANE_KEYS[layout][lane[next] < 3 ? lane[next] + 1 : lane[next] == 3 ? 0 : 4];
                type.getMethod("keyPressed", int.class).invoke(canvas, key);
                type.getMethod("keyReleased", int.class).invoke(canvas, key);
                pressed++;
                next++;
            }
            Thread.sleep(5);
        }
        return pressed;
    }

    /** Plays a little, then jumps to the time limit (cheat 77997) and waits for the results screen. */
    Game clearSong() throws Exception
    {
        play(2000, true);
        press('7', '7', '9', '9', '7', STAR);
        await("state", 6, 40000);
        await("currentScreen", 3, 3000);
        return this;
    }

    /** From the results of a first clear that unlocks an item: the item screen, then the level list. */
    void leaveUnlockedItem() throws Exception
    {
        press('5');
        await("currentScreen", 6, 3000);
        frames(12);
        press('5');
        await("currentScreen", 2, 3000);
    }

    int[] bestScores() throws Exception
    {
        return (int[]) get("bestScores");
    }

    /** Ends the game thread, so the next start gets the emulator to itself. */
    void stop() throws Exception
    {
        set("state", -1);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(200);
    }
}
