/*
 * Parses a binary animation set into lookup tables and draws one frame of it from a texture atlas,
 * optionally mirrored. load fills spriteRects with four values per atlas rectangle (x, y, width,
 * height), frameParts with four bytes per part of each frame (rectangle index, flip flags, signed
 * x and y offsets), per-frame bounds and extents, and per-entry frame lists, flags and attributes.
 * drawFrame walks one frame's parts, places each for facing dir (1 or -1), asks getTransform for a
 * code and hands the piece to drawSprite, which maps that code to a MIDP Sprite transform.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    public int frameCount;

    public short[] spriteRects;
    public byte[] frameBounds;
    public byte[] frameExtents;
    public byte[][] frameParts;

    public byte[] animationLengths;
    public short[] partAttributes;
    public byte[] partFlags;
    public byte[][] animationFrames;


    /**
     * A read failure is caught and printed, leaving the tables filled only as far as reading got;
     * the stream is closed only on success. Must run before drawFrame, which reads frameParts and
     * spriteRects.
     */
    public void load(DataInputStream the_stream)    // 애니메이션 데이터를 로드하여 설정.
    {
        try {
            int i;
            the_stream.readUnsignedShort();
            i = the_stream.readUnsignedShort();
            this.frameCount = i;
            int rectCount = the_stream.readUnsignedShort();
            this.spriteRects = new short[rectCount * 4];

            for (int k = 0; k < rectCount; k++) {
                // Each byte is masked to 0 through 255, so coordinates and sizes are never
                // negative.
                this.spriteRects[4 * k] = (short) (the_stream.readByte() & 0xff);
                this.spriteRects[4 * k + 1] = (short) (the_stream.readByte() & 0xff);
                this.spriteRects[4 * k + 2] = (short) (the_stream.readByte() & 0xff);
                this.spriteRects[4 * k + 3] = (short) (the_stream.readByte() & 0xff);
            }

            int frameNum = the_stream.readUnsignedShort();
            this.frameBounds = new byte[frameNum * 4];
            this.frameExtents = new byte[frameNum * 4];

            this.frameParts = new byte[frameNum][];
            int partNum;
            for (int frame = 0; frame < frameNum; frame++) {
                // The first byte of each frame record is skipped; the second is its part count,
                // and each part takes 4 bytes.
                the_stream.readUnsignedByte();
                partNum = the_stream.readUnsignedByte();

                this.frameParts[frame] = new byte[partNum * 4];
                the_stream.readFully(this.frameParts[frame], 0, partNum * 4);
                // Bounds and extents for frame f sit at offsets 4f to 4f+3 of their shared arrays.
                the_stream.readFully(this.frameBounds, frame << 2, 4);
                the_stream.readFully(this.frameExtents, frame << 2, 4);
            }

            int entryCount = the_stream.readUnsignedShort();
            this.animationLengths = new byte[entryCount];
            this.animationFrames = new byte[entryCount][];
            this.partFlags = new byte[entryCount];
            this.partAttributes = new short[entryCount * 4];
            for (int entry = 0; entry < entryCount; entry++) {
                int entryLength = the_stream.readUnsignedByte();
                int dataCount = the_stream.readUnsignedByte();
                this.animationLengths[entry] = (byte) dataCount;
                this.animationFrames[entry] = new byte[dataCount * 2];
                the_stream.readFully(this.animationFrames[entry], 0, dataCount * 2);
                this.partFlags[entry] = (byte) the_stream.readUnsignedByte();
                // entryLength 10 with dataCount 2 gives (10 - 1 - 4 - 1) / 2 = 2 attributes;
                // partAttributes holds four per entry, so attrCount must not exceed 4.
                int attrCount = (entryLength - 1 - dataCount * 2 - 1) / 2;
                for (int attr = 0; attr < attrCount; attr++) {
                    // The arithmetic shift keeps only the signed high byte, so 0xFF10 becomes -1
                    // and 0x0310 becomes 3.
                    this.partAttributes[entry * 4 + attr] = (short) (the_stream.readShort() >> 8);
                }
            }
            the_stream.close();
            Object localObject = null;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append(exception).append("  LOAD animation").toString());
        }
    }

    public void drawFrame(Graphics g, Image img, int x, int y, int index, int dir) {
        byte[] local_frame = this.frameParts[index];
        for (int pos = 0; pos < local_frame.length; pos += 4) {
            // Shifting the rectangle index left by 2 gives the offset of its four values in
            // spriteRects.
            int rect = (local_frame[pos] & 0xff) << 2;
            int flags = local_frame[pos + 1] & 0xff;
            short tex_x = this.spriteRects[rect];
            short tex_y = this.spriteRects[rect + 1];
            short wid = this.spriteRects[rect + 2];
            short hei = this.spriteRects[rect + 3];
            boolean flip_x = (flags & 1) != 0;
            boolean flip_y = (flags & 2) != 0;
            int draw_x;
            // (dir - 1) / 2 is 0 for dir 1 and -1 for dir -1, so facing left negates the offset
            // and adds one width shift; with offset 5, width 10 and dir -1, flags 0 gives x-15 and
            // flags exactly 1 gives x+5 before the flip adjustment.
            if (flags == 1) {
                draw_x = x + local_frame[(pos + 2)] * dir - (dir - 1) / 2 * wid;
            } else {
                draw_x = x + local_frame[(pos + 2)] * dir + (dir - 1) / 2 * wid;
            }
            int draw_y = y + local_frame[pos + 3];

            if ((flip_x) && (flip_y) && (dir == -1)) {
                draw_x += 2 * wid;
            }
            // Each flipped axis moves the draw point back by that axis's size.
            drawSprite(g, draw_x - (flip_x ? wid : 0), draw_y - (flip_y ? hei : 0), img, tex_x, tex_y, wid, hei, getTransform(flip_x, flip_y, dir));
        }

    }

    /**
     * With no transform the whole atlas is drawn offset so the rectangle lands at x, y and the
     * clip cuts it out; otherwise drawRegion copies only the rectangle.
     */
    public static void drawSprite(Graphics g, int x, int y, Image img, int texture_x, int texture_y, int wid, int hei, int transform) {
        g.setClip(x, y, wid, hei);
        if (transform == 0) {
            g.setClip(x, y, wid, hei);
            g.drawImage(img, x - texture_x, y - texture_y, 0);
        } else {
            int tString = 0;
            // Codes map to MIDP Sprite constants: 180 to TRANS_ROT180, 90 to TRANS_ROT90, 270 to
            // TRANS_ROT270, 8192 to TRANS_MIRROR and 16384 to TRANS_MIRROR_ROT180; the rotations
            // swap the clip to hei by wid. Any other code keeps 0 with the first clip.
            switch (transform) {
                case 180:
                    tString = 3;
                    g.setClip(x, y, wid, hei);
                    break;
                case 90:
                    tString = 5;
                    g.setClip(x, y, hei, wid);
                    break;
                case 270:
                    tString = 6;
                    g.setClip(x, y, hei, wid);
                    break;
                case 8192:
                    tString = 2;
                    g.setClip(x, y, wid, hei);
                    break;
                case 16384:
                    tString = 1;
                    g.setClip(x, y, wid, hei);
                    break;

            }

            g.drawRegion(img, texture_x, texture_y, wid, hei, tString, x, y, 0);
        }
    }

    /**
     * Facing left inverts the horizontal flip: no flips give 8192, x only gives 0, y only gives
     * 180 and both give 16384. Facing right, both flips together give 180 because mirroring both
     * axes equals a half turn.
     */
    private int getTransform(boolean flip_x, boolean flip_y, int dir) {
        if (dir == 1) {
            if ((!flip_x) && (!flip_y)) {
                return 0;
            }
            if ((flip_x) && (!flip_y)) {
                return 8192;
            }
            if ((!flip_x) && (flip_y)) {
                return 16384;
            }
            return 180;
        }
        if ((!flip_x) && (!flip_y)) {
            return 8192;
        }
        if ((flip_x) && (!flip_y)) {
            return 0;
        }
        if ((!flip_x) && (flip_y)) {
            return 180;
        }
        return 16384;
    }
}
