import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    private int[] intValues;
    private Image offscreenImage;
    private Image[] frameImages;
    private Image extraImage;
    private int counter;
    public boolean enteringName;
    public static byte gameState;
    public boolean active;
    public boolean blocked;
    public static int fontHeight = smallFont2.getHeight();
    public static PackedResources currentScreen;
    public static int screenWidth;
    public static int screenHeight;
    public static Image[] loadImages;
    public boolean repaintNeeded = true;
    public static int frameCounter;
    public int stepCounter;
    public int fadeLevel = 0;
    public static Effect[] effects2 = new Effect[4];
    public int gridWidth = 8;
    public int gridHeight = 8;
    public int cellWidth = 0;
    public int cellHeight = 0;

    public void reset2()
    {
        this.repaintNeeded = true;
        // Drops the old screen's images and runs System.gc() before loading new ones, so both sets
        // are not held at once.
        loadImages = null;
        currentScreen = null;
        System.gc();
        this.blocked = false;
        this.stepCounter = 0;
        frameCounter = 0;
        // Which frames load depends on effects2[2].state. Slots that are skipped stay null, and
        // any other state keeps the old frameImages.
        if (this.effects2[2].state == 0)
        {
            this.frameImages = new Image[4];
            for (int i = 0; i < this.frameImages.length; i++)
            {
                this.frameImages[i] = loadImage(new StringBuffer().append("/h_").append(i).append(".png").toString());
            }
        }
        else if (this.effects2[2].state == 1)
        {
            this.frameImages = new Image[8];
            this.frameImages[0] = loadImage("/h_0.png");
            this.frameImages[1] = loadImage("/h_1.png");
            this.frameImages[7] = loadImage("/h_7.png");
        }
        else if (this.effects2[2].state == 3)
        {
            this.frameImages = new Image[4];
            this.frameImages[0] = loadImage("/h_0.png");
            this.frameImages[1] = loadImage("/h_1.png");
            this.frameImages[3] = loadImage("/h_3.png");
        }
        else if (this.effects2[2].state == 4)
        {
            this.frameImages = new Image[4];
            this.frameImages[0] = loadImage("/h_0.png");
            this.frameImages[1] = loadImage("/h_1.png");
            this.frameImages[3] = loadImage("/h_3.png");
        }
        else if (this.effects2[2].state == 5)
        {
            this.frameImages = new Image[9];
            this.frameImages[0] = loadImage("/h_0.png");
            this.frameImages[1] = loadImage("/h_1.png");
            this.frameImages[7] = loadImage("/h_7.png");
            this.frameImages[8] = loadImage("/h_8.png");
        }
        else if (this.effects2[2].state == 7)
        {
            this.frameImages = new Image[10];
            this.frameImages[0] = loadImage("/h_0.png");
            this.frameImages[1] = loadImage("/h_1.png");
            this.frameImages[7] = loadImage("/h_7.png");
            this.frameImages[8] = loadImage("/h_8.png");
            this.frameImages[9] = loadImage("/h_9.png");
        }
        gameState = 6;
    }

    public static void drawImageRegion(Graphics g, Image sourceImage, int destX, int destY, int anchor)
    {
        // transform 2 mirrors the image horizontally
        g.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), 2, destX, destY, anchor);
    }

    /**
     * Wraps by char, not by word. An empty string gives an empty array.
     */
    private static String[] wrapText(String string, int width, Font font, char separator)
    {
        Vector stringVector;
        boolean bool;
        String[] lines;
        int offset;
        int sublen;
        stringVector = new Vector();
        offset = 0;
        int length = string.length();
        while (offset < length)
        {
            bool = false;
            if (string.charAt(offset) == separator)
            {
                // A separator at the start of a line gives an empty line, so two separators in a
                // row keep a blank line.
                stringVector.addElement("");
                ++offset;
                continue;
            }
            // sublen starts at 1, so every line takes at least one char even when that char is
            // wider than width, and the loop always moves forward.
            for (sublen = 1; offset + sublen < length; ++sublen)
            {
                if (string.charAt(offset + sublen) != separator)
                {
                    // Measures sublen + 1 chars, so the line grows only while the next char still
                    // fits in width.
                    if (font.charsWidth(string.toCharArray(), offset, sublen + 1) <= width)
                    {
                        continue;
                    }
                    String line2 = string.substring(offset, offset + sublen);
                    stringVector.addElement(line2);
                    offset += sublen;
                    bool = true;
                    break;
                }
                String line3 = string.substring(offset, offset + sublen);
                stringVector.addElement(line3);
                // The + 1 skips the separator, so it never shows in a line.
                offset += sublen + 1;
                bool = true;
                break;
            }
            if (bool != true)
            {
                String line4 = string.substring(offset);
                stringVector.addElement(line4);
                break;
            }
        }
        int count = stringVector.size();
        lines = new String[count];
        for (int i = 0; i < count; i++)
        {
            lines[i] = (String) stringVector.elementAt(i);
        }
        return lines;
    }

    private void animateTransition(Graphics g, int type)
    {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws an 11 by 19 grid of black cells, one every 16 pixels. cellWidth and cellHeight set
        // each cell's size, from 0 up to the full 16.
        for (int i = 0; i < 11; i++)
        {
            for (int j = 0; j < 19; j++)
            {
                g.fillRect(this.gridWidth + i * 16, this.gridHeight + j * 16, this.cellWidth, this.cellHeight);
            }
        }
        if (type == 0)
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.gridWidth >= 0)
                {
                    this.gridWidth--;
                }
                if (this.cellWidth < 16)
                {
                    this.cellWidth++;
                }
                if (this.gridHeight >= 0)
                {
                    this.gridHeight--;
                }
                if (this.cellHeight < 16)
                {
                    this.cellHeight++;
                }
                else
                {
                    insertHighScore();
                    System.out.println("time");
                    reset(true);
                    if (this.enteringName)
                    {
                        this.frameImages = new Image[1];
                        gameState = 40;
                        return;
                    }
                    reset();
                }
            }
        }
        else if (type == 1)
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.gridWidth < 8)
                {
                    this.gridWidth++;
                }
                if (this.cellWidth > 0)
                {
                    this.cellWidth--;
                }
                if (this.gridHeight < 8)
                {
                    this.gridHeight++;
                }
                if (this.cellHeight > 0)
                {
                    this.cellHeight--;
                }
            }
        }
    }

    public static int readInt(byte[] pByteArray)
    {
        // Big-endian. Only the first byte keeps its sign, since its sign bits are shifted out. The
        // others are masked so a negative byte cannot spread ones over the higher bits. For
        // example, {0, 0, 1, (byte) 0xFF} gives 511.
        return pByteArray[0] << 24 | (pByteArray[1] & 0xff) << 16 | (pByteArray[2] & 0xff) << 8 | pByteArray[3] & 0xff;
    }

    public void drawScrollingText(Graphics g, String[] lines, int drawX, int drawY, int w, int h)
    {
        int color = g.getColor();
        g.setColor(14211288);
        if (this.gameState == 3 || this.gameState == 44)
        {
            g.setClip(drawX, drawY + 42, w, 137);
            // When the block's bottom rises above 30, it restarts at three quarters of the screen
            // height. For example, a height of 320 gives 240.
            if (this.fadeLevel + this.fontHeight * lines.length < 30)
            {
                this.fadeLevel = this.screenHeight / 4 * 3;
            }
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], 0, drawY + this.fadeLevel + i * this.fontHeight, 0);
            }
        }
        else if (this.gameState == 109)
        {
            g.setClip(drawX, drawY + 42, w, 137);
            // Only state 109 moves the text. The other states draw it at the current offset.
            this.fadeLevel--;
            if (this.fadeLevel + this.fontHeight * lines.length < 30)
            {
                this.fadeLevel = this.screenHeight / 4 * 3;
            }
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], this.screenWidth >> 1, drawY + this.fadeLevel + i * this.fontHeight, 17);
            }
        }
        // Restores the caller's color. The clip is not restored.
        g.setColor(color);
    }

    public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Uses strict comparisons, so rectangles that only touch do not count. x1 = 0, w1 = 10 and
        // x2 = 10 gives false.
        return ((x1 < x2 + w2) && (x1 + w1 > x2) && (y1 + h1 > y2) && (y1 < y2 + h2));
    }
}
