/*
 * Holds composite drawings whose parts are frames of one GameFlow sprite sheet, read from a data
 * stream and drawn at a position with optional mirroring. load reads the part lists and extra
 * tables, loadImages fetches the sheet by resourceId, and draw places each part. When a part's
 * frame has no image yet, draw has the sheet decode it into its cache. The static transform,
 * frameIndex, drawX and drawY are scratch values shared by all instances.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Panel
{

    /**
     * Each frame record is a flags byte, a part count, and four shorts per part (frame, transform,
     * x offset, y offset). Flag 0x80 adds four shorts stored at frameExtras[i * 4]. Entries
     * follow, each a length byte, twice that many data bytes and a tag byte.
     */
    public final void load(DataInputStream in)
        throws Exception
    {
        resourceId = in.readUnsignedShort();
        int frameCount = in.readUnsignedByte();
        frameParts = new short[frameCount][];
        frameExtras = new short[frameCount << 2];
        for(int i = 0; i < frameCount; i++)
        {
            int flags = in.readUnsignedByte();
            int partCount = in.readUnsignedByte() << 2;
            frameParts[i] = new short[partCount];
            for(int j = 0; j < partCount; j++)
                frameParts[i][j] = in.readShort();

            if((flags & 0x80) != 0)
            {
                for(int j = 0; j < 4; j++)
                    frameExtras[(i << 2) + j] = in.readShort();

            }
        }

        int entryCount = in.readUnsignedByte();
        entryLengths = new byte[entryCount];
        entryData = new byte[entryCount][];
        entryTags = new byte[entryCount];
        for(int i = 0; i < entryCount; i++)
        {
            entryLengths[i] = in.readByte();
            entryData[i] = new byte[entryLengths[i] << 1];
            in.readFully(entryData[i], 0, entryLengths[i] << 1);
            entryTags[i] = in.readByte();
        }

    }

    /**
     * Fetches the sheet only once; draw needs it loaded and its frames prepared.
     */
    public final void loadImages()
    {
        if(imageSheet == null)
            imageSheet = GameCanvas.loadResource(resourceId);
    }

    /**
     * In flags, bit 1 mirrors horizontally and bit 2 vertically about (x, y), and bit 0x100 passes
     * each frame index through FRAME_MAP first.
     */
    public final void draw(int panelId, int x, int y, int flags)
    {
        short parts[];
        int end = (parts = frameParts[panelId]).length;
        // each part: frame, transform, x offset, y offset
        for(int i = 0; i < end; i += 4)
        {
            frameIndex = parts[i] & 0xff;
            transform = parts[i + 1] & 0xff;
            drawX = x;
            drawY = y;
            // Mirroring negates the part's offset and toggles its own flip bit, so a part that is
            // already flipped is drawn unflipped.
            if((flags & 1) != 0)
            {
                drawX -= parts[i + 2];
                transform ^= 1;
            } else
            {
                drawX += parts[i + 2];
            }
            if((flags & 2) != 0)
            {
                drawY -= parts[i + 3];
                transform ^= 2;
            } else
            {
                drawY += parts[i + 3];
            }
            if((flags & 0x100) != 0)
                frameIndex = FRAME_MAP[frameIndex];
            imageSheet.setFrameSize(frameIndex);
            // A flipped part is shifted left by its width so it lands on the mirrored side. With x
            // 100, offset 10 and width 16 under flag 1, drawX goes 90 then 74, so the part spans
            // 74 to 90, the mirror of 110 to 126.
            if((transform & 1) != 0)
                drawX -= GameFlow.frameWidth;
            if((transform & 2) != 0)
                drawY -= GameFlow.frameHeight;
            if(GameFlow.frameWidth > 0 && GameFlow.frameHeight > 0)
            {
                // map flip bits to the Sprite transform constants
                switch(transform)
                {
                // Bit 1 becomes TRANS_MIRROR (2), bit 2 becomes TRANS_MIRROR_ROT180 (1), a
                // vertical flip, and both bits become TRANS_ROT180 (3). Any other value is drawn
                // untransformed.
                case 1:
                    transform = 2;
                    break;

                case 2:
                    transform = 1;
                    break;

                case 3:
                    transform = 3;
                    break;

                default:
                    transform = 0;
                    break;
                }
                // Images are stored in one block per palette, so the sheet's current palette
                // selects the block. Decoding a missing image needs the ring set up by
                // prepareFrames with a nonzero size.
                frameIndex += imageSheet.frameCount * imageSheet.paletteIndex;
                if(imageSheet.frames[frameIndex] == null)
                    imageSheet.cacheFrame(frameIndex);
                GameCanvas.canvasGraphics.drawRegion(imageSheet.frames[frameIndex], 0, 0, GameFlow.frameWidth, GameFlow.frameHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public Panel()
    {
        resourceId = -1;
    }

    static final byte OFFSET_TABLE[] = {
        5, 0, 9, 10, 50, 0, 8, 39
    };
    /**
     * Used only with flag 0x100; most entries map to themselves, while some redirect, such as 6 to
     * 25.
     */
    static final int FRAME_MAP[] = {
        0, 1, 2, 3, 4, 5, 25, 24, 26, 27, 
        28, 29, 30, 13, 24, 15, 16, 24, 24, 24, 
        23, 21, 24, 23, 24, 25, 26, 27, 28, 29, 
        30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 
        40, 41, 44, 44, 44, 45, 46, 47, 48, 49, 
        50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 
        60, 61, 62, 63, 64, 65, 66, 67, 69, 69, 
        70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 
        80, 81, 82, 86, 87, 88, 86, 87, 88, 89, 
        90, 91, 92
    };
    static int transform;
    static int frameIndex;
    static int drawX;
    static int drawY;
    public int resourceId;
    public GameFlow imageSheet;
    public short frameParts[][];
    public short frameExtras[];
    public byte entryLengths[];
    public byte entryData[][];
    public byte entryTags[];
    public boolean loaded;
}
