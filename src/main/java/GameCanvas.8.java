import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

//MENU-----------------------------------------------------------------

    public static String[] labels;
    public static final int[] chunkSizes =
    {
        0, 8, 8, 8, 12, 12, 12, 12, 8, 8,
        8, 7, 7, 7, 9, 10, 12, 4, 9, 1,
        1, 1, 1, 18, 7, 11, 10, 8
    };
    public static short[][] frameTable;
    public static short[][][] frameLayouts;
    public static byte[][] commandCounts;
    public static byte[][][] commandData;
    public static short[] menuEntries;
    public static int[] hotspotX;
    public static int[] colorTable;
    public static short[] linkTable;
    public static byte[][] hotspotTable;
    public static int currentMenu;
    public static int previousMenu;
    public static int cursorIndex = -1;

    static int frameCounter = 0;
    static int cursorPos;
    static int bonusThreshold;
    private static final int BACK_WIDTH = 240;

    //MENU-----------------------------\//////
    public final void paintMenu()
    {
        // Each menu owns two slots in menuEntries: slot 2m is the command list drawn first, and
        // slot 2m+1 is its frame index, or -1 when the menu has no selectable rows.
        drawCommands(menuEntries[currentMenu << 1]);
        short index;
        if ((index = menuEntries[(currentMenu << 1) + 1]) != -1)
        {
            short[] temp0 = frameTable[index];
            short[][] temp1 = frameLayouts[index];
            // previous menu cursor position saving
            if (previousMenu != currentMenu)
            {
                // Menu 18 reached from anywhere but menus 8 or 10 starts on row 1, shown as window
                // row 1. Coming from 8 or 10, it keeps the cursor it had.
                if (currentMenu == 18 && (previousMenu != 8 && previousMenu != 10))
                {
                    cursorIndex = 1;
                    frameTable[index][4] = 1;
                }
                else
                {
                    // Other menus restart at the frame's stored cursor (column 0). Its window row
                    // (column 4) is clamped to the last visible row: with cursor 5 and 4 visible
                    // rows, column 4 becomes 3, so rows 2..5 are drawn.
                    if (currentMenu != 18)
                    {
                        cursorIndex = frameTable[index][0];
                        frameTable[index][4] = (short) ((cursorIndex > frameTable[index][3] - 1) ? frameTable[index][3] - 1 : cursorIndex);
                    }
                }
                previousMenu = currentMenu;
            }
            int position = 0;
            // The window starts column 4 rows above the cursor and spans column 3 rows, so the
            // cursor always falls inside it.
            for (int loop1 = cursorIndex - temp0[4]; loop1 < (cursorIndex - temp0[4]) + temp0[3]; ++loop1)
            {
                // Rows whose first value is 0 are hidden and take no vertical space, so the rows
                // after them move up.
                if (temp1[loop1][0] != (short) 0)
                {
                    // final draw coordinates for cursor indicators
                    int leftSelectionIndicatorPos, rightSelectionIndicatorPos;
                    if (cursorIndex == loop1)
                    {
                        final int HALF_HEIGHT = font2.getHeight() / 2;
                        // cursor highlighting
                        _g.setColor(0xE0AFF9);
                        // The 20-pixel highlight matches the 20-pixel row step and covers the full
                        // 240-pixel width.
                        _g.fillRect(0, temp0[2] + position, GameCanvas.BACK_WIDTH, 20);
                        final int input_Y = temp0[2] + position;
                        final int stringWidth = font2.stringWidth(menuLabels[temp1[loop1][1]]);
                        // Arrows appear only on menu 31 row 1 and menu 18 row 2. With x 50 and
                        // text width 60, the left arrow sits at 45 and points to 40, and the right
                        // arrow sits at 115 and points to 120.
                        if ((currentMenu == 31 && cursorIndex >= 1 && cursorIndex < 2) || (currentMenu == 18 && cursorIndex >= 2 && cursorIndex < 3))
                        {
                            leftSelectionIndicatorPos = temp0[1] - 5;
                            // arrow cursors
                            _g.setColor(0xFF0000);
                            // left arrow
                            _g.fillTriangle(leftSelectionIndicatorPos, input_Y, leftSelectionIndicatorPos - 5, input_Y + HALF_HEIGHT, leftSelectionIndicatorPos, input_Y + font2.getHeight());
                            // right arrow (selection indicators)
                            if (currentMenu == 31)
                            {
                                rightSelectionIndicatorPos = leftSelectionIndicatorPos + stringWidth + 10;
                            }
                            else
                            {
                                rightSelectionIndicatorPos = leftSelectionIndicatorPos + stringWidth + 10;
                            }
                            _g.fillTriangle(rightSelectionIndicatorPos, input_Y, rightSelectionIndicatorPos + 5, input_Y + HALF_HEIGHT, rightSelectionIndicatorPos, input_Y + font2.getHeight());
                        }
                    }
                    // strings
                    final short stringToDraw = temp1[loop1][1];
                    drawOutlinedText(menuLabels[(int) stringToDraw], rightSelectionIndicatorPos = temp0[1], leftSelectionIndicatorPos = temp0[2] + position, temp0[5], -2);
                    position += 20;
                }
            }
        }
        // The about image is drawn over the menu. It is loaded once, but a failed load leaves it
        // null, so loading is tried again on every paint.
        if (currentMenu == 82)
        {
            try
            {
                if (aboutImage == null)
                {
                    aboutImage = Image.createImage("/about.png");
                }
                _g.drawImage(aboutImage, 0, 0, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static final void loadStrings()
    {
        try
        {
            seekCommon(0);
            final int COUNT = dataStream.readShort();
            labels = new String[COUNT];
            for (int loop1 = 0; loop1 < COUNT; ++loop1)
            {
                labels[loop1] = dataStream.readUTF();
            }
            // put the digits of the MIDlet version from the JAD file into the first string
            String tempVersion;
            // Characters 0, 2 and 4 of the version are read as single digits. A version like
            // "1.2.3" picks characters 1, 2 and 3 of labels[7] for positions 0, 2 and 4 of
            // labels[0]. A multi-digit part throws, which skips closeReader().
            if ((tempVersion = cMidlet.instance.getAppProperty("MIDlet-Version")) != null)
            {
                StringBuffer tempBuffer = new StringBuffer(labels[0]);
                tempBuffer.setCharAt(0, labels[7].charAt(Integer.parseInt(tempVersion.substring(0, 1))));
                tempBuffer.setCharAt(2, labels[7].charAt(Integer.parseInt(tempVersion.substring(2, 3))));
                tempBuffer.setCharAt(4, labels[7].charAt(Integer.parseInt(tempVersion.substring(4, 5))));
                labels[0] = tempBuffer.toString();
            }
            
            closeReader();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    static Image aboutImage = null;

    public static final void loadMenuData(int resourceIndex)
    {
        try
        {
            // This local stream hides the static dataStream, so loadStrings() is unaffected.
            DataInputStream dataStream = new DataInputStream("/menu_main.bin".getClass().getResourceAsStream("/menu_main.bin"));
            // Each resource block starts with its unsigned byte length, so earlier blocks are
            // passed over whole.
            for (int loop1 = 0; loop1 < resourceIndex; ++loop1)
            {
                dataStream.skip(dataStream.readUnsignedShort());
            }

            // first menu data chunk
            int loop1 = dataStream.readShort();
            short[] values1 = new short[loop1];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                values1[loop2] = dataStream.readShort();
            }
            // second menu data chunk
            colorTable = new int[loop1 = dataStream.readShort()];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                colorTable[loop2] = dataStream.readInt();
            }
            // third menu data chunk
            hotspotX = new int[(loop1 = dataStream.readShort()) << 1];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                hotspotX[loop2 << 1] = dataStream.readShort();
                hotspotX[(loop2 << 1) + 1] = dataStream.readInt();
            }
            // fourth menu data chunk
            linkTable = new short[(loop1 = dataStream.readShort()) << 1];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                linkTable[loop2 << 1] = dataStream.readShort();
                linkTable[(loop2 << 1) + 1] = dataStream.readShort();
            }
            // fifth menu data chunk
            frameTable = new short[(loop1 = dataStream.readShort())][6];
            frameLayouts = new short[loop1][][];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                frameTable[loop2][0] = dataStream.readShort();
                frameTable[loop2][1] = dataStream.readShort();
                frameTable[loop2][2] = dataStream.readShort();
                frameTable[loop2][3] = dataStream.readShort();
                // Column 4 (cursor's window row) starts equal to the stored cursor.
                frameTable[loop2][4] = frameTable[loop2][0];
                frameTable[loop2][5] = dataStream.readShort();
                frameLayouts[loop2] = new short[dataStream.readShort()][4];
                for (int loop3 = 0; loop3 < frameLayouts[loop2].length; ++loop3)
                {
                    frameLayouts[loop2][loop3][0] = dataStream.readShort();
                    // The top bit is cleared so the label index used by paintMenu() is never
                    // negative.
                    frameLayouts[loop2][loop3][1] = (short) (dataStream.readShort() & 0x7FFF);
                    frameLayouts[loop2][loop3][2] = dataStream.readShort();
                    frameLayouts[loop2][loop3][3] = dataStream.readShort();
                }
            }
            // sixth menu data chunk
            commandCounts = new byte[loop1 = dataStream.readShort()][];
            commandData = new byte[loop1][][];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                final int COUNT = dataStream.readShort();
                commandCounts[loop2] = new byte[COUNT];
                commandData[loop2] = new byte[COUNT][];
                for (int loop3 = 0; loop3 < COUNT; ++loop3)
                {
                    final byte NUM = dataStream.readByte();
                    commandCounts[loop2][loop3] = NUM;
                    // The opcode byte selects the payload length from chunkSizes. A value outside
                    // 0..27 throws, and loading stops with later tables still holding the previous
                    // data.
                    commandData[loop2][loop3] = new byte[chunkSizes[NUM]];
                    dataStream.read(commandData[loop2][loop3]);
                }
            }
            // seventh menu data chunk
            menuEntries = new short[(loop1 = dataStream.readShort()) << 1];
            hotspotTable = new byte[loop1][];
            for (int loop2 = 0; loop2 < loop1; ++loop2)
            {
                menuEntries[loop2 << 1] = dataStream.readShort();
                menuEntries[(loop2 << 1) + 1] = dataStream.readShort();
                // The stored count is in byte pairs, so the array holds twice that many bytes.
                hotspotTable[loop2] = new byte[dataStream.readShort() << 1];
                dataStream.read(hotspotTable[loop2]);
            }
            // Progress values are reset on every load.
            progressValues = new int[24];
           
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static int[] progressValues;
    static int startY;
    static int hintIndex = 0;

    static Graphics _g;
    static Font font2 = Font.getFont(0, 0, Font.SIZE_SMALL);

    static DataInputStream dataStream;

    static Image titleImage;
    static int levelIndex = -1;
}
