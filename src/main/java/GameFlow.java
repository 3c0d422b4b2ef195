/*
 * Loads a run-length encoded, paletted sprite sheet from a resource and turns its frames into MIDP
 * images: all at once, on demand through a small ring cache, or one at a time. loadFromResource
 * must run first, because it fills the palettes, the encoded byte stream and the per-frame
 * offsets. selectPalette then builds rows of repeated colour that decodePixels copies runs from.
 * setFrameSize writes the static frameWidth and frameHeight, which decoding and callers read
 * afterwards, so they hold the size of the last frame asked for across all instances.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameFlow
{

    /**
     * Reads, in order: an int of flags; if flag 0x400 is set, a shared frame width, height and
     * frame count; the shift byte; the stream length; the palettes; the stream itself; if flag
     * 0x80000 is set, a frame count and a width/height byte pair per frame; and finally one int
     * offset per frame. A read error is printed and leaves the fields partly filled.
     */
    public final void loadFromResource(String resourceName)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
            flags = in.readInt();
            if((flags & 0x400) != 0)
            {
                fixedWidth = in.read() & 0xff;
                fixedHeight = in.read() & 0xff;
                frameCount = in.readShort() & 0xffff;
            }
            shift = in.read() & 0xff;
            dataLength = in.readInt();
            // Evaluates as 255 >> (8 - shift), so the low shift bits of each encoded byte are the
            // colour index. With shift 5 the mask is 31, and the top three bits carry the run
            // length.
            mask = 255 >> 8 - shift;
            palettes = new int[in.read() & 0xff][];
            int colorCount = in.read() & 0xff;
            for(int i = 0; i < palettes.length; i++)
            {
                palettes[i] = new int[colorCount];
                for(int k = 0; k < colorCount; k++)
                {
                    // Each colour has four bits per channel in ARGB order, so 0xF00A becomes
                    // 0xFF0000AA.
                    int rgb16 = in.readUnsignedShort();
                    // expand each 4-bit ARGB nibble to a full 8-bit channel
                    palettes[i][k] = ((rgb16 & 0xf000) >>> 12) * 0x11000000 & 0xff000000
                            | ((rgb16 & 0xf00) >>> 8) * 0x110000 & 0xff0000
                            | ((rgb16 & 0xf0) >>> 4) * 0x1100 & 0xff00 | (rgb16 & 0xf) * 0x11;
                }

            }

            paletteCache = new int[palettes.length][][];
            // Because paletteIndex starts at -1, this call is not skipped as a repeat and builds
            // the run cache for palette 0.
            selectPalette(0);
            pixelStream = new byte[dataLength];
            in.readFully(pixelStream);
            if((flags & 0x80000) != 0)
            {
                frameCount = in.readUnsignedShort();
                frameSizes = new byte[frameCount * 2];
                in.readFully(frameSizes);
            }
            frameOffsets = new int[frameCount];
            for(int i = 0; i < frameCount; i++)
                frameOffsets[i] = in.readInt();

            selectPalette(0);
            in.close();
        }
        catch(Exception e)
        {
            System.out.println(e + ": Error while loading " + resourceName);
        }
    }

    /**
     * Returns false and changes nothing for an index past the palette count or equal to the
     * current one. With no palettes loaded, as after reset, it only records the index, which
     * Panel.draw uses to offset frame indices.
     */
    public final boolean selectPalette(int index)
    {
        if(palettes == null)
        {
            paletteIndex = index;
            return true;
        }
        if(index >= palettes.length || paletteIndex == index)
            return false;
        paletteIndex = index;
        if(paletteCache[index] == null)
        {
            // per color, a run of repeated pixels for fast copying
            paletteCache[index] = new int[palettes[index].length][];
            for(int i = 0; i < paletteCache[index].length; i++)
            {
                // There is one slot per possible run: with shift 5 the run field reaches 7 and
                // decodePixels copies runLen + 1 = 8 pixels, so each row holds 8 copies of the
                // colour.
                paletteCache[index][i] = new int[(255 >> shift) + 1];
                for(int k = 0; k <= 255 >> shift; k++)
                    paletteCache[index][i][k] = palettes[index][i];

            }

        }
        currentPalette = paletteCache[index];
        return true;
    }

    /**
     * With cacheSize 0, every frame of every palette is decoded now and the source data is
     * dropped. Otherwise only a ring of cacheSize slots is set up, and cacheFrame fills frames
     * later. Either way, frames is indexed by palette * frameCount + frame.
     */
    public final void prepareFrames(int cacheSize)
    {
        if(frames == null)
            frames = new Image[palettes.length * frameCount];
        if(cacheSize == 0)
        {
            for(int i = 0; i < palettes.length; i++)
            {
                selectPalette(i);
                for(int f = 0; f < frameCount; f++)
                {
                    setFrameSize(f);
                    // A frame with zero width or height gets no image, and its slot stays null.
                    if(frameWidth > 0 && frameHeight > 0)
                    {
                        decodePixels(f, frameWidth * frameHeight);
                        frames[paletteIndex * frameCount + f] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
                        pixels = null;
                    }
                }

            }

            reset(false);
        } else
        {
            this.cacheSize = cacheSize;
            cacheRing = new int[cacheSize];
        }
        // After reset(false) the palettes are gone, so this only sets paletteIndex to 0, which
        // keeps later palette offsets non-negative.
        selectPalette(0);
    }

    public final void clearFrames()
    {
        if(frames != null)
        {
            for(int i = frames.length - 1; i >= 0; i--)
                frames[i] = null;

            if(cacheRing != null)
            {
                // Ring slots store the frame index + 1, so 0 marks an empty slot that cacheFrame
                // will not evict.
                for(int i = cacheRing.length - 1; i >= 0; i--)
                    cacheRing[i] = 0;

                cachePos = 0;
            }
        }
    }

    /**
     * Always drops the stream, offsets and palettes, so decoding cannot run again until
     * loadFromResource is called. finalReset also drops the decoded images and the ring.
     */
    public final void reset(boolean finalReset)
    {
        pixelStream = null;
        frameOffsets = null;
        palettes = null;
        paletteIndex = -1;
        paletteCache = null;
        currentPalette = null;
        if(finalReset)
        {
            clearFrames();
            frames = null;
            cacheRing = null;
            currentImage = null;
        }
    }

    /**
     * Decodes one frame into a fresh image without storing it in frames. Returns null for an index
     * past frameCount or for a frame with no area.
     */
    public final Image getFrame(int paletteIndex, int frameIndex)
    {
        if(frameIndex >= frameCount)
            return null;
        currentImage = null;
        selectPalette(paletteIndex);
        setFrameSize(frameIndex);
        if(frameWidth * frameHeight <= 0)
            return null;
        decodePixels(frameIndex, frameWidth * frameHeight);
        currentImage = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
        pixels = null;
        return currentImage;
    }

    /**
     * With flag 0x400 every frame uses the fixed size; otherwise the byte pair at frameIndex * 2
     * is read as width, then height.
     */
    public final void setFrameSize(int frameIndex)
    {
        if((flags & 0x400) != 0)
        {
            frameWidth = fixedWidth;
            frameHeight = fixedHeight;
            return;
        }
        int i = frameIndex * 2;
        frameWidth = frameSizes[i] & 0xff;
        frameHeight = frameSizes[i + 1] & 0xff;
    }

    /**
     * Writes into pixels, reusing the shared 4256-entry buffer when the frame fits, so a result
     * stays valid only until the next decode. Relies on currentPalette belonging to paletteIndex,
     * which selectPalette keeps in step.
     */
    public final void decodePixels(int frameIndex, int totalPixels)
    {
        int x = 0;
        if(totalPixels > 4256)
            pixels = new int[totalPixels];
        else
            pixels = pixelBuffer;
        int palette[] = palettes[paletteIndex];
        int cursor = frameOffsets[frameIndex];
        // run-length decoding: high bits hold the run length, low bits the color index
        while(x < totalPixels)
        {
            int runLen;
            // Example with shift 5: byte 0x43 has run field 2 and colour 3, so three pixels of
            // colour 3 are written, while byte 0x03 writes a single pixel.
            if((runLen = (pixelStream[cursor] & 0xff) >> shift) == 0)
                pixels[x++] = palette[pixelStream[cursor++] & mask];
            else
            {
                System.arraycopy(currentPalette[pixelStream[cursor++] & mask], 0, pixels, x, ++runLen);
                x += runLen;
            }
        }
    }

    /**
     * frameIndex here is the combined palette * frameCount + frame index. The slot at the ring
     * cursor loses its previous image before taking this one, so this method keeps at most
     * cacheSize images at a time. Decoding uses the current palette and the last setFrameSize
     * result, so callers set both first.
     */
    public final void cacheFrame(int frameIndex)
    {
        if(cacheRing[cachePos] > 0)
            frames[cacheRing[cachePos] - 1] = null;
        cacheRing[cachePos] = frameIndex + 1;
        cachePos = (cachePos + 1) % cacheSize;
        decodePixels(frameIndex % frameCount, frameWidth * frameHeight);
        frames[frameIndex] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
    }

    /**
     * Builds 46 images from frame 0, passing the decoded pixels, the frame size, frameWidth / 2,
     * 25 and i to GameCanvas.rotateImageRegion, and sizing image i from row i of
     * GameCanvas.levelDataTable. Does nothing if frames already exists.
     */
    public final void buildFrames()
    {
        if(frames != null)
            return;
        setFrameSize(0);
        decodePixels(0, frameWidth * frameHeight);
        frames = new Image[46];
        for(int i = 0; i < 46; i++)
        {
            int image[] = GameCanvas.rotateImageRegion(pixels, frameWidth, frameHeight, frameWidth / 2, 25, i);
            frames[i] = Image.createRGBImage(image, GameCanvas.levelDataTable[i][0], GameCanvas.levelDataTable[i][1], true);
        }

    }

    public GameFlow()
    {
        // A value of -1 means no palette is current.
        paletteIndex = -1;
    }

    /**
     * Decode scratch shared by all instances for frames of up to 4256 pixels; larger frames get
     * their own array.
     */
    private static int pixelBuffer[] = new int[4256];
    int flags;
    int fixedWidth;
    int fixedHeight;
    int shift;
    int dataLength;
    int mask;
    int palettes[][];
    int paletteCache[][][];
    byte pixelStream[];
    int frameCount;
    int frameOffsets[];
    byte frameSizes[];
    int paletteIndex;
    Image frames[];
    int cacheRing[];
    int cachePos;
    int cacheSize;
    public static int pixels[];
    int currentPalette[][];
    static int frameWidth;
    static int frameHeight;
    static Image currentImage;

}
