import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's sprite: frames, palettes and animations read from a pack entry, and the fonts. The
 * art is placeholder boxes in the palette's colours, and the fonts draw with the MIDP system font
 * in the palette's text colour.
 *
 * Entry layout (little-endian): u8 version, u8 flags (bit 0 system font, bits 1-2 font size),
 * u8 font height (0 = the font's own), u8 spacing, u8 gap between glyphs, u8 palettes, u8 colours
 * per palette, palettes x colours u32 ARGB, u16 frames, per frame {u8 w, u8 h, s8 offX, s8 offY,
 * u8 kind (0 empty, 1 box: fill with colour 1, outline with colour 2)}, u16 animations, per
 * animation {u8 count, count x {u8 frame, u8 ticks}}.
 */
public final class Sprite
{
    static Graphics graphics;
    static byte[] glyphMap;
    static int measuredWidth;
    static String measuredText = "";

    int spacing;
    int paletteCount = 1;
    Object imageData;

    private Font font;
    private int fontHeight;
    private int charGap;
    private int colours = 1;
    private int[] palettes = new int[1];
    private int palette;
    private int[] frameW = new int[0];
    private int[] frameH;
    private int[] frameX;
    private int[] frameY;
    private int[] frameKind;
    private int[][] animFrames = new int[0][];
    private int[][] animTicks;
    private short[] lastLines;

    static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    static void loadFont(byte[] map)
    {
        glyphMap = map;
    }

    /** Keeps the text that the next getWidth call measures and returns its length. */
    static int loadFontData(String text)
    {
        measuredText = text;
        return text.length();
    }

    /** Puts the width of the first count characters of the text kept by loadFontData in measuredWidth. */
    void getWidth(int count)
    {
        measuredWidth = stringWidth(measuredText.substring(0, count));
    }

    void load(byte[] data, int offset)
    {
        if (data == null || data.length < offset + 7)
            return;
        int p = offset + 1;
        int flags = data[p++] & 0xff;
        fontHeight = data[p++] & 0xff;
        spacing = data[p++] & 0xff;
        charGap = data[p++] & 0xff;
        paletteCount = data[p++] & 0xff;
        colours = data[p++] & 0xff;
        palettes = new int[paletteCount * colours];
        for (int i = 0; i < palettes.length; i++, p += 4)
            palettes[i] = data[p] & 0xff | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
        int count = data[p++] & 0xff | (data[p++] & 0xff) << 8;
        frameW = new int[count];
        frameH = new int[count];
        frameX = new int[count];
        frameY = new int[count];
        frameKind = new int[count];
        for (int i = 0; i < count; i++)
        {
            frameW[i] = data[p++] & 0xff;
            frameH[i] = data[p++] & 0xff;
            frameX[i] = data[p++];
            frameY[i] = data[p++];
            frameKind[i] = data[p++] & 0xff;
        }
        count = data[p++] & 0xff | (data[p++] & 0xff) << 8;
        animFrames = new int[count][];
        animTicks = new int[count][];
        for (int i = 0; i < count; i++)
        {
            int n = data[p++] & 0xff;
            animFrames[i] = new int[n];
            animTicks[i] = new int[n];
            for (int j = 0; j < n; j++)
            {
                animFrames[i][j] = data[p++] & 0xff;
                animTicks[i][j] = data[p++] & 0xff;
            }
        }
        if ((flags & 1) != 0)
        {
            int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[flags >> 1 & 3]);
        }
        imageData = data;
    }

    /** The boxes are drawn straight from the frame table, so there is no image to build. */
    void prepare(int palette, int first, int last, int unused)
    {
    }

    void finishLoading()
    {
    }

    void setPalette(int palette)
    {
        this.palette = palette >= 0 && palette < paletteCount ? palette : 0;
    }

    int getFrameWidth(int frame)
    {
        return frame >= 0 && frame < frameW.length ? frameW[frame] : 0;
    }

    int getFrameHeight(int frame)
    {
        return frame >= 0 && frame < frameW.length ? frameH[frame] : 0;
    }

    int getFrameOffsetY(int frame)
    {
        return frame >= 0 && frame < frameW.length ? frameY[frame] : 0;
    }

    void drawFrame(int frame, int x, int y, int flags)
    {
        if (frame < 0 || frame >= frameW.length || frameKind[frame] != 1)
            return;
        int left = (flags & 1) != 0 ? x - frameX[frame] - frameW[frame] : x + frameX[frame];
        int top = y + frameY[frame];
        int fill = colour(1);
        int edge = colour(2);
        if (fill >>> 24 != 0)
        {
            graphics.setColor(fill & 0xffffff);
            graphics.fillRect(left, top, frameW[frame], frameH[frame]);
        }
        if (edge >>> 24 != 0)
        {
            graphics.setColor(edge & 0xffffff);
            graphics.drawRect(left, top, frameW[frame] - 1, frameH[frame] - 1);
        }
    }

    /** Length of an animation in ticks: the sum of its frames' ticks. */
    int animLength(int anim)
    {
        if (anim < 0 || anim >= animFrames.length)
            return 0;
        int length = 0;
        for (int i = 0; i < animTicks[anim].length; i++)
            length += animTicks[anim][i];
        return length;
    }

    int animFrame(int anim, int tick)
    {
        if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0)
            return -1;
        int i = 0;
        for (; i < animFrames[anim].length - 1 && tick >= animTicks[anim][i]; i++)
            tick -= animTicks[anim][i];
        return animFrames[anim][i];
    }

    void drawAnimFrame(int anim, int tick, int x, int y, int flags)
    {
        drawFrame(animFrame(anim, tick), x, y, flags);
    }

    int getFontHeight()
    {
        if (fontHeight != 0)
            return fontHeight;
        return font != null ? font.getHeight() : 8;
    }

    int stringWidth(String text)
    {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c >= ' ')
                width += advance(c);
        }
        return width;
    }

    /**
     * Breaks text into lines at line feeds, at the two characters backslash and n, and at spaces
     * where a line would be wider than maxWidth. Returns {count, start0, end0, start1, end1, ...}.
     */
    short[] layoutString(String text, int maxWidth, int maxHeight)
    {
        short[] lines = new short[2 * text.length() + 3];
        int count = 0;
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length(); i++)
        {
            boolean end = i == text.length();
            boolean feed = !end && (text.charAt(i) == '\n' || text.startsWith("\\n", i));
            if (!end && !feed)
            {
                if (text.charAt(i) == ' ')
                    lastSpace = i;
                if (lastSpace > start && stringWidth(text.substring(start, i + 1)) > maxWidth)
                {
                    lines[1 + 2 * count] = (short) start;
                    lines[2 + 2 * count++] = (short) lastSpace;
                    start = lastSpace + 1;
                    lastSpace = -1;
                }
                continue;
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count++] = (short) i;
            if (feed && text.charAt(i) == '\\')
                i++;
            start = i + 1;
            lastSpace = -1;
        }
        lines[0] = (short) count;
        lastLines = lines;
        return lines;
    }

    /** Draws lines first .. first + max - 1 (all when max is negative) as one anchored block. */
    void drawLayout(String text, short[] lines, int x, int y, int first, int max, int anchor)
    {
        if (lines == null)
            lines = lastLines;
        int count = lines[0] - first;
        if (max >= 0 && count > max)
            count = max;
        if (count <= 0)
            return;
        int lineHeight = getFontHeight() + spacing;
        int height = count * lineHeight - spacing;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        for (int i = first; i < first + count; i++, y += lineHeight)
            drawString(text.substring(lines[1 + 2 * i], lines[2 + 2 * i]), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
    }

    void drawString(String text, int x, int y, int anchor)
    {
        int width = stringWidth(text);
        if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= getFontHeight();
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= getFontHeight() >> 1;
        if (font != null)
            graphics.setFont(font);
        graphics.setColor(colour(1) & 0xffffff);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c < ' ')
                continue;
            graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += advance(c);
        }
    }

    private int advance(char c)
    {
        return (font != null ? font.charWidth(c) : getFontHeight() / 2) + charGap;
    }

    private int colour(int index)
    {
        return index < colours ? palettes[palette * colours + index] : 0;
    }
}
