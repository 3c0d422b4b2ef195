/*
 * Changes difficulty, sound and the game rule in the settings, then pages through help, controls
 * and about. It then plays the last stage on hard, wins it into the credits and exits the game.
 * recordSpeed reads a level's chain speed straight from common.bin so that the speed in play can
 * be compared with the stored value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;

/** Settings, help, about, end credits and exit. */
public class SettingsTest extends GameHarness {
    /** The chain speed stored in a level record of common.bin (the int at byte 22). */
    static int recordSpeed(int row) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/common.bin"))) {
            in.skipBytes(4);
            // The int just read counts from the start of the file, and 8 bytes are already
            // consumed, so the rest of that block is skipped.
            in.skipBytes(in.readInt() - 8);
            int[] end = new int[in.readUnsignedShort()];
            for (int i = 0; i < end.length; i++) {
                end[i] = in.readInt();
            }
            // end holds cumulative end offsets, so a record starts where the one before it ends:
            // row 35 is reached by skipping end[34] + 22 bytes.
            in.skipBytes((row == 0 ? 0 : end[row - 1]) + 22);
            return in.readInt();
        }
    }

    @Test
    public void settingsTakeEffectAndPagesReturn() throws IOException {
        startToMainMenu(false);
        keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        waitForMenu(9, 50);
        keys(DOWN, FIRE);
        waitForMenu(31, 50);
        assertEquals("hard", 2L, num("difficulty"));
        keys(DOWN, RIGHT);
        assertTrue((Boolean) get("soundEnabled"));
        press(LEFT);
        assertFalse((Boolean) get("soundEnabled"));
        keys(DOWN, FIRE, DOWN, FIRE);
        waitForMenu(38, 50);
        press(FIRE);
        waitForMenu(31, 50);
        assertEquals("change colour", 1L, num("gameRule"));
        press(RIGHT_SOFT);
        waitForMenu(11, 50);

        // Help pages forward and back, controls and about back to the main menu.
        keys(DOWN, FIRE, FIRE);
        waitForMenu(33, 50);
        press(RIGHT_SOFT);
        waitForMenu(32, 50);
        press(RIGHT_SOFT);
        waitForMenu(11, 50);
        keys(DOWN, DOWN, FIRE);
        waitForMenu(10, 50);
        press(FIRE);
        waitForMenu(11, 50);
        keys(UP, UP, FIRE);
        waitForMenu(82, 50);
        press(FIRE);
        waitForMenu(11, 50);

        // The last stage (reaching it in play takes hours) runs on hard, and winning it ends in
        // the credits, which return to the main menu by themselves.
        set("stagesWon", 35);
        keys(FIRE, FIRE, FIRE);
        waitForMenu(3, 50);
        keys(LEFT, FIRE, FIRE);
        waitUntil("play", 300, () -> num("screenState") == 11);
        assertEquals(35L, num("currentRow"));
        // On hard the stage starts 128 above the stored speed.
        assertEquals(recordSpeed(35) + 128, num("comboTimer"));
        keys('1', '9', '8', '2');
        waitForMenu(29, 600);
        press(FIRE);
        waitForMenu(61, 50);
        // The credits need no key; the test only waits for menu 11.
        waitForMenu(11, 200);

        keys(UP, FIRE);
        waitForMenu(20, 50);
        pressToExit(FIRE);
        assertFalse((Boolean) get("isRunning"));
    }
}
