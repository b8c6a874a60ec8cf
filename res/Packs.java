import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from readable sources: java Packs.java RES_DIR OUT_DIR.
 *
 * Pack: u16 LE entry count + 1, then that many u32 LE offsets (entry i is the bytes between
 * offsets i and i + 1), then the entries back to back. Art is placeholder boxes in the sprite
 * format that Sprite.load reads; the fonts use the system font. Texts come from text_en.txt (one
 * line per text id), charts and tracks are made from each song's tempo.
 */
public class Packs
{
    // Tempo of each song id 0..10: that of the first stage that plays it.
    static final int[] SONG_BPM = {150, 116, 150, 123, 150, 120, 140, 100, 122, 145, 120};
    // Longest time a song is played for (stage time limit or free-play length), in ms.
    static final int[] SONG_MS = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000, 187000, 120000, 180000};

    static final int BLACK = 0xff000000, WHITE = 0xffffffff, NONE = 0;

    public static void main(String[] args) throws Exception
    {
        File out = new File(args[1]);
        out.mkdirs();
        write(out, "d0", font(), font(9, 3, 0xffffffff, 0xffffff00), font(11, 1, 0xffffffff, 0xffffff00, 0xff808080), font(11, 2, 0xffffc000));
        byte[][] d1 = new byte[12][];
        d1[1] = ui();
        for (int i = 0; i < 5; i++)
            d1[7 + i] = character(i);
        write(out, "d1", d1);
        byte[][] d5 = new byte[10][];
        d5[0] = sprite(new int[][] {{0xff101040, 0xff303080}}, box(176, 208, -88, -104));
        d5[1] = sprite(new int[][] {{0xff200808, 0xffc04040}}, box(120, 60, -60, -50));
        d5[2] = png();
        for (int i = 0; i < 5; i++)
            d5[3 + i] = sprite(new int[][] {{HUE[i], WHITE}}, box(40, 60, -20, 0));
        d5[8] = sprite(new int[][] {{0xff302060, 0xff8070c0}}, box(176, 18, -88, 0), box(176, 18, 0, -18));
        d5[9] = sprite(new int[][] {{0xff606060, WHITE}}, box(40, 46, 0, -46));
        write(out, "d5", d5);
        byte[][] d7 = new byte[23][];
        for (int i = 0; i < 23; i++)
            d7[i] = sprite(new int[][] {{HUE[i % 5], WHITE}, {0xff404040, 0xff808080}}, box(32, 32, -16, -16));
        write(out, "d7", d7);
        write(out, "d2", scene(0x20, 1), scene(0x40, 2), scene(0x60, -1), words(200, 10, 2, -1, 4, 20, 7, 14));
        write(out, "d3", notes(), holds(), sides(), hud(), gauge(0xff404040), gauge(0xff30c0ff),
                sprite(new int[][] {{NONE, 0xff8070c0}}, box(176, 3, -88, -3)));
        byte[][] charts = new byte[22][];
        for (int song = 0; song < 11; song++)
        {
            charts[2 * song] = chartNotes(song);
            charts[2 * song + 1] = chartEvents(song);
        }
        write(out, "d4", charts);
        write(out, "str", texts(new File(args[0], "text_en.txt")));
        int[] packSizes = {3, 2, 3, 3};
        for (int pack = 0, song = 0; pack < packSizes.length; pack++)
        {
            byte[][] tracks = new byte[packSizes[pack]][];
            for (int i = 0; i < tracks.length; i++, song++)
                tracks[i] = midi(song);
            write(out, "s" + (pack + 1), tracks);
        }
    }

    static final int[] HUE = {0xffe04040, 0xff40c040, 0xff4080ff, 0xffe0c020, 0xffc040e0};

    static void write(File dir, String name, byte[]... entries) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = entries.length + 1;
        b.write(n);
        b.write(n >> 8);
        int offset = 0;
        for (int i = 0; i < n; i++)
        {
            for (int s = 0; s < 32; s += 8)
                b.write(offset >> s);
            if (i < entries.length && entries[i] != null)
                offset += entries[i].length;
        }
        for (byte[] e : entries)
            if (e != null)
                b.write(e);
        try (FileOutputStream f = new FileOutputStream(new File(dir, name)))
        {
            b.writeTo(f);
        }
    }

    // frame {w, h, offX, offY, kind}
    static int[] box(int w, int h, int x, int y)
    {
        return new int[] {w, h, x, y, 1};
    }

    static byte[] sprite(int[][] palettes, int[]... frames)
    {
        return sprite(0, 0, 0, palettes, frames, new int[0][]);
    }

    /** palettes: per palette {fill, outline}; colour 0 of each is transparent. */
    static byte[] sprite(int flags, int fontHeight, int spacing, int[][] palettes, int[][] frames, int[][] anims)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(flags);
        b.write(fontHeight);
        b.write(spacing);
        b.write(0);
        b.write(palettes.length);
        b.write(3);
        for (int[] p : palettes)
            for (int c : new int[] {NONE, p[0], p.length > 1 ? p[1] : NONE})
                for (int s = 0; s < 32; s += 8)
                    b.write(c >> s);
        b.write(frames.length);
        b.write(frames.length >> 8);
        for (int[] f : frames)
            for (int v : f)
                b.write(v);
        b.write(anims.length);
        b.write(anims.length >> 8);
        for (int[] a : anims)
        {
            b.write(a.length / 2);
            for (int v : a)
                b.write(v);
        }
        return b.toByteArray();
    }

    /** Glyph map of the three fonts; the system font needs none, so every character maps to no glyph. */
    static byte[] font()
    {
        byte[] map = new byte[256];
        java.util.Arrays.fill(map, (byte) 0xff);
        return map;
    }

    /** A system-font sprite whose palettes give the text colour (colour 1). */
    static byte[] font(int height, int spacing, int... textColours)
    {
        int[][] p = new int[textColours.length][];
        for (int i = 0; i < p.length; i++)
            p[i] = new int[] {textColours[i]};
        return sprite(1, height, spacing, p, new int[0][], new int[0][]);
    }

    /** sprites[3]: soft keys 0-2, arrows 3-6, page arrows 7-10, star 11, 12 unused, scroll arrows 13-16. */
    static byte[] ui()
    {
        int[] arrow = box(7, 9, -3, -4);
        return sprite(new int[][] {{0xffffffff, 0xff000000}}, box(16, 3, -8, -3), box(16, 10, -8, -10), box(16, 10, -8, -10),
                arrow, box(5, 7, -2, -3), arrow, box(5, 7, -2, -3), box(7, 11, -7, -5), box(5, 9, -6, -4), box(7, 11, 0, -5),
                box(5, 9, 1, -4), box(9, 9, -4, -4), box(1, 1, 0, 0), box(9, 6, -4, 0), box(7, 4, -3, 1), box(9, 6, -4, 0),
                box(7, 4, -3, 1));
    }

    /** A band member's animation sprite: idle (0), six more, and the ending (7), which holds its last frame. */
    static byte[] character(int i)
    {
        int[][] anims = new int[8][];
        for (int a = 0; a < 8; a++)
            anims[a] = new int[] {0, 4, 1, 4};
        return sprite(0, 0, 0, new int[][] {{HUE[i], WHITE}}, new int[][] {box(40, 60, -20, -60), box(40, 56, -20, -56)}, anims);
    }

    static byte[] png() throws Exception
    {
        BufferedImage image = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 208; y++)
            for (int x = 0; x < 176; x++)
                image.setRGB(x, y, 0x202040);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /** sprites[5]: note heads 0-13 by size, keys 14 (held) and 23 (idle), fever heads 33-46; anims hit, hold, bonus. */
    static byte[] notes()
    {
        int[][] frames = new int[47][];
        for (int f = 0; f < 47; f++)
            frames[f] = new int[] {1, 1, 0, 0, 0};
        for (int s = 0; s < 14; s++)
        {
            frames[s] = box(8 + 2 * s, 4 + s / 2, -(4 + s), -(2 + s / 4));
            frames[33 + s] = box(10 + 2 * s, 5 + s / 2, -(5 + s), -(2 + s / 4));
        }
        frames[14] = box(30, 12, -15, -6);
        frames[23] = box(26, 8, -13, -4);
        frames[15] = box(30, 16, -15, -8);
        frames[16] = box(34, 20, -17, -10);
        int[][] palettes = new int[7][];
        for (int l = 0; l < 5; l++)
            palettes[l] = new int[] {HUE[l], WHITE};
        palettes[5] = new int[] {0xff404040, 0xff808080};
        palettes[6] = new int[] {0xff808080, WHITE};
        return sprite(0, 0, 0, palettes, frames, new int[][] {{15, 2, 16, 2}, {15, 3, 16, 3}, {16, 2, 15, 2, 14, 2}});
    }

    /** sprites[6]: hold bodies 0-4 per lane and 5 + 2 lane, 6 + 2 lane while held, drawn at (88, 93). */
    static byte[] holds()
    {
        int[][] frames = new int[15][];
        for (int l = 0; l < 5; l++)
        {
            int x = (l - 2) * 26 - 4;
            frames[l] = box(8, 115, x, 0);
            frames[5 + 2 * l] = box(10, 115, x - 1, 0);
            frames[6 + 2 * l] = box(6, 115, x + 1, 0);
        }
        int[][] palettes = new int[6][];
        for (int l = 0; l < 5; l++)
            palettes[l] = new int[] {HUE[l], WHITE};
        palettes[5] = new int[] {0xff606060, 0xffa0a0a0};
        return sprite(0, 0, 0, palettes, frames, new int[0][]);
    }

    /** sprites[7]: the combo meter's side tiles, drawn at (176, 208) and mirrored at (0, 208). */
    static byte[] sides()
    {
        int[][] frames = new int[8][];
        for (int i = 0; i < 8; i++)
            frames[i] = box(8, 10, -10 + (i >> 2) * 2, -12 * (i % 4 + 1) - 20);
        return sprite(new int[][] {{0xff303030, 0xff606060}, {0xff40c040, WHITE}, {0xffe0c020, WHITE}, {0xffe04040, WHITE}}, frames);
    }

    /** sprites[8]: top bar, life needle, song progress bar and its marker. */
    static byte[] hud()
    {
        return sprite(new int[][] {{0xff202020, 0xffd56a00}}, box(176, 14, 0, 0), box(4, 14, 0, 0), box(6, 60, 0, 0), box(8, 4, 0, 0));
    }

    static byte[] gauge(int colour)
    {
        return sprite(new int[][] {{colour, WHITE}}, box(12, 80, -6, -40));
    }

    /** A background scene: records {kind, x, y, w, h, red, green-blue, step}. */
    static byte[] scene(int shade, int step)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++)
            record(b, 1, i * 44, 18 + i * 9, 24, 6, shade, shade << 8 | 0x80, step * (i + 1));
        return b.toByteArray();
    }

    static void record(ByteArrayOutputStream b, int... values)
    {
        b.write(values.length);
        for (int v : values)
        {
            b.write(v);
            b.write(v >> 8);
        }
    }

    static byte[] words(int... values)
    {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++)
        {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    /**
     * Notes as (start ms, lane code, length ms) triples on the song's beat: lane codes 0-2 are the
     * middle lanes, 3 and 4 the outer ones, 6 a bonus marker. Every eighth note is held for a beat.
     */
    static byte[] chartNotes(int song)
    {
        int beat = 60000 / SONG_BPM[song];
        int[] pattern = {1, 0, 2, 1, 3, 1, 4, 2};
        List<Integer> v = new ArrayList<>();
        for (int n = 0, t = 2 * beat; t < SONG_MS[song]; n++, t += beat)
        {
            v.add(t);
            v.add(pattern[n % 8]);
            v.add(n % 8 == 7 ? beat : 0);
            if (n % 16 == 15)
            {
                v.add(t);
                v.add(6);
                v.add(0);
            }
        }
        return encode(v);
    }

    /** Events as (time, type, length): a beat line (5) every beat and a background change every 16 beats. */
    static byte[] chartEvents(int song)
    {
        int beat = 60000 / SONG_BPM[song];
        List<Integer> v = new ArrayList<>();
        for (int n = 0, t = 0; t < SONG_MS[song]; n++, t += beat)
        {
            v.add(t);
            v.add(5);
            v.add(0);
            if (n % 16 == 8)
            {
                v.add(t);
                v.add(1 + n / 16 % 2);
                v.add(0);
            }
        }
        return encode(v);
    }

    /** u16 LE count, then each value in 7-bit groups, most significant first; first fields as deltas. */
    static byte[] encode(List<Integer> v)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(v.size());
        b.write(v.size() >> 8);
        for (int i = 0; i < v.size(); i++)
        {
            int x = i > 0 && i % 3 == 0 ? v.get(i) - v.get(i - 3) : v.get(i);
            int shift = 28;
            while (shift > 0 && (x >> shift) == 0)
                shift -= 7;
            for (; shift > 0; shift -= 7)
                b.write(0x80 | x >> shift & 0x7f);
            b.write(x & 0x7f);
        }
        return b.toByteArray();
    }

    /** Language L takes entries 2L (texts, each ended by a zero) and 2L + 1 (offsets); English fills all seven. */
    static byte[][] texts(File source) throws Exception
    {
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] offsets = new byte[2 + 2 * lines.size()];
        offsets[0] = (byte) lines.size();
        offsets[1] = (byte) (lines.size() >> 8);
        for (int i = 0; i < lines.size(); i++)
        {
            text.write(lines.get(i).getBytes(StandardCharsets.ISO_8859_1));
            text.write(0);
            offsets[2 + 2 * i] = (byte) text.size();
            offsets[3 + 2 * i] = (byte) (text.size() >> 8);
        }
        byte[][] entries = new byte[14][];
        for (int l = 0; l < 7; l++)
        {
            entries[2 * l] = text.toByteArray();
            entries[2 * l + 1] = offsets;
        }
        return entries;
    }

    /** A short MIDI file: eight bars of quarter notes at the song's tempo, a different scale per song. */
    static byte[] midi(int song) throws Exception
    {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int tempo = 60000000 / SONG_BPM[song];
        t.write(new byte[] {0, (byte) 0xff, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        t.write(new byte[] {0, (byte) 0xc0, (byte) (song * 3)});
        int[] scale = {0, 2, 4, 7, 9, 7, 4, 2};
        for (int i = 0; i < 32; i++)
        {
            int note = 48 + song + scale[i % 8];
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0});
        }
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("MThd".getBytes(StandardCharsets.US_ASCII));
        b.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xe0});
        b.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        int n = t.size();
        b.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        t.writeTo(b);
        return b.toByteArray();
    }
}
