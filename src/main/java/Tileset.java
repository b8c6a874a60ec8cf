/**
 * One element of a song's background scene, built from one record of a scene blob: {kind, x, y,
 * width, height, red, green-blue, step}. Kind 1 is a box that moves step pixels to the right each
 * frame and wraps around the screen.
 */
final class Tileset
{
    private final short[] record;

    Tileset(short[] record)
    {
        this.record = new short[record.length];
        System.arraycopy(record, 0, this.record, 0, record.length);
    }

    /** Moves the element; GameCanvas skips this while the song is paused. */
    void move()
    {
        record[1] = (short) ((record[1] + record[7] + 176) % 176);
    }

    /** Paints the element onto the freshly cleared screen. */
    void paint()
    {
        if (record[0] != 1)
            return;
        GameCanvas.screenGraphics.setColor((record[5] & 0xff) << 16 | record[6] & 0xffff);
        GameCanvas.screenGraphics.fillRect(record[1], record[2], record[3], record[4]);
        GameCanvas.screenGraphics.fillRect(record[1] - 176, record[2], record[3], record[4]);
    }
}
