/*
 * Starts the game from scratch and waits through the title (state 1) and menus 1 and 2. It checks
 * what the loader built, and that the main menu cursor wraps at both ends, before entering menu 12
 * and coming back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logos, title, menu loader, sound prompt and the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void startReachesMainMenuAndMenusMove() {
        startGame();
        waitUntil("the title", 100, () -> num("screenState") == 1 && get("titleImage") != null);
        waitForMenu(1, 200);
        waitForMenu(2, 200);
        // The loader ran every step: labels, panels and HUD layout are in place.
        assertNotNull(get("labels"));
        assertNotNull(get("layoutCoords"));
        assertNotNull(((Object[]) get("panels"))[7]);
        press(DOWN);
        press(FIRE);
        waitForMenu(11, 100);
        assertFalse((Boolean) get("soundEnabled"));
        assertEquals(0L, num("cursorIndex"));
        press(DOWN);
        assertEquals(1L, num("cursorIndex"));
        press(UP);
        press(UP);
        // From row 1, two UPs pass row 0 and wrap to the bottom, and one DOWN from there wraps
        // back to row 0.
        assertTrue(num("cursorIndex") > 1);
        press(DOWN);
        assertEquals(0L, num("cursorIndex"));
        press(FIRE);
        waitForMenu(12, 50);
        press(RIGHT_SOFT);
        waitForMenu(11, 50);
    }
}
