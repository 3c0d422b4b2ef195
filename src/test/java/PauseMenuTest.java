/*
 * Pauses one adventure stage in several ways and checks what survives. Continuing keeps the same
 * holdBubble object, with a paused span in startTime under 30 seconds. The restart confirm loads a
 * new chain and resets startTime. While paused, the test also calls game methods directly: it
 * prepares the ball sheet around a palette change, casts the aim laser with preset vectors, and
 * resolves a triple under rule 2 to place its popup. Confirm 69 then returns to the main menu and
 * drops the chain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause menu 18 and its confirms 68 and 69, by key and by minimizing the window. */
public class PauseMenuTest extends GameHarness {
    static void assertPausedTimeSmall() {
        // startTime is read as a span in milliseconds and must lie in 0..29999.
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
        // The pause menu opens on row 1, so UP reaches row 0, the help entry.
        assertEquals(1L, num("cursorIndex"));
        keys(UP, FIRE);
        waitForMenu(32, 20);
        press(RIGHT_SOFT);
        waitForMenu(18, 20);
        press(FIRE);
        waitUntil("play", 20, () -> num("screenState") == 11);
        assertSame(chain, get("holdBubble"));
        assertPausedTimeSmall();
        // Sound off on its row, shown in the settings menu too.
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        keys(DOWN, RIGHT);
        assertFalse((Boolean) get("soundEnabled"));
        assertEquals(212, ((short[][][]) get("frameLayouts"))[4][1][1]);
        press(RIGHT_SOFT);
        waitUntil("play", 20, () -> num("screenState") == 11);
        // Minimized in play (the emulator calls pauseApp) and hidden again while paused.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        waitForMenu(18, 20);
        // A second pauseApp arrives while the game is already paused; startApp then resumes the
        // app, and FIRE continues play from menu 18.
        midlet.pauseApp();
        midlet.startApp();
        press(FIRE);
        waitUntil("play", 20, () -> num("screenState") == 11);
        assertPausedTimeSmall();
        // Restart (row 5, confirm 68): the stage loads anew.
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        // From row 1, four DOWNs reach row 5, the restart row.
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForMenu(68, 20);
        keys(UP, FIRE);
        waitUntil("play", 400, () -> num("screenState") == 11);
        assertEquals(0L, num("startTime"));
        assertTrue(chain != get("holdBubble"));
        // Loading a stage again prepares the ball sheet after play chose a colour: runs take
        // palette 0's colours again, as single pixels do.
        Object balls = ((Object[]) get("panels"))[4];
        Object sheet = call(null, "loadResource", get(balls, "resourceId"));
        int cacheSize = ((byte[]) get(balls, "OFFSET_TABLE"))[4];
        call(sheet, "prepareFrames", cacheSize);
        call(sheet, "selectPalette", 2);
        call(sheet, "prepareFrames", cacheSize);
        assertSame(((Object[]) get(sheet, "paletteCache"))[0], get(sheet, "currentPalette"));
        waitUntil("three balls", 300, () -> get("firstSprite") != null && get(get("firstSprite"), "chainNext") != null
                && get(get(get("firstSprite"), "chainNext"), "chainNext") != null);
        press(LEFT_SOFT);
        waitForMenu(18, 20);
        // While play stands still: the laser's point below the board (y 277, row 17) finds no
        // ball, not the one in the next column's row 2 that row 17 wraps into; on the board (y 97,
        // row 6) it finds its ball.
        int column = (int) num("startX") >> 4;
        byte[] cells = (byte[]) get("backupSaveData");
        cells[(column + 1) * 15 + 2] = 1;
        cells[column * 15 + 6] = 1;
        set("aimDx", 0);
        set("aimDy", 1024);
        set("aiming", true);
        set("aimScale", 20);
        set("hitFound", false);
        call(null, "paintAim");
        assertFalse((Boolean) get("hitFound"));
        set("aimScale", 200);
        call(null, "paintAim");
        assertTrue((Boolean) get("hitFound"));
        set("aiming", false);
        // Rule 2 (three colours): the popup of a triple stands at the mean of its three balls.
        Object middle = get(get("firstSprite"), "chainNext");
        short[] track = (short[]) get("mapData");
        int x = 0, y = 0;
        for (Object ball : new Object[] {get(middle, "chainPrev"), middle, get(middle, "chainNext")}) {
            int point = track[(Integer) get(ball, "trackIndex")];
            // A track entry packs x in its high byte and y in its low byte.
            x += (point & 0xff00) >> 8;
            y += point & 0xff;
        }
        int[][] events = (int[][]) get("eventQueue");
        // Clearing every slot first ensures that the popup found below is the one this
        // resolveChain call made.
        for (int[] event : events) {
            event[0] = 0;
        }
        set("gameRule", 2);
        call(middle, "resolveChain", middle, false);
        set("gameRule", 0);
        int[] popup = null;
        for (int[] event : events) {
            popup = event[0] == 1 && event[1] == 100 ? event : popup;
        }
        // The mean uses integer division, so x values of 100, 116 and 132 give 116.
        assertEquals(x / 3, popup[2]);
        assertEquals(y / 3, popup[3]);
        // Main menu (row 6, confirm 69): the game is reset.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForMenu(69, 20);
        keys(UP, FIRE);
        waitForMenu(11, 50);
        assertNull(get("holdBubble"));
    }
}
