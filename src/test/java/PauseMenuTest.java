import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause menu 18 and its confirms 68 and 69, by key and by minimizing the window (issue 10). */
public class PauseMenuTest extends GameHarness {
    static void assertPausedTimeSmall() {
        long paused = num("startTime");
        assertTrue("paused ms " + paused, paused >= 0 && paused < 30000);
    }

    @Test
    public void pauseContinueHelpSoundMinimizeRestartAndMainMenu() throws Exception {
        startToMainMenu(true);
        playStage();
        Object chain = get("holdBubble");
        // Pause, help and back once, continue: play goes on, the paused time stays a span.
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        assertEquals(1L, num("cursorIndex"));
        keys(UP, FIRE);
        waitForMenu(32, 20);
        press(RIGHT_SOFT);
        waitForMenu(18, 20);
        press(FIRE);
        waitUntil("play", 20, () -> num("cursorY") == 11);
        assertSame(chain, get("holdBubble"));
        assertPausedTimeSmall();
        // Sound off on its row, shown in the settings menu too.
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        keys(DOWN, RIGHT);
        assertFalse((Boolean) get("soundEnabled"));
        assertEquals(212, ((short[][][]) get("frameLayouts"))[4][1][1]);
        press(RIGHT_SOFT);
        waitUntil("play", 20, () -> num("cursorY") == 11);
        // Minimized in play (the emulator calls pauseApp) and hidden again while paused.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        waitForMenu(18, 20);
        midlet.pauseApp();
        midlet.startApp();
        press(FIRE);
        waitUntil("play", 20, () -> num("cursorY") == 11);
        assertPausedTimeSmall();
        // Restart (row 5, confirm 68): the stage loads anew.
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForMenu(68, 20);
        keys(UP, FIRE);
        waitUntil("play", 400, () -> num("cursorY") == 11);
        assertEquals(0L, num("startTime"));
        assertTrue(chain != get("holdBubble"));
        // Main menu (row 6, confirm 69): the game is reset.
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForMenu(69, 20);
        keys(UP, FIRE);
        waitForMenu(11, 50);
        assertNull(get("holdBubble"));
    }
}
