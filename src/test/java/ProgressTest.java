/*
 * Wins the first stage of a new game, exits through the main menu and starts the MIDlet again in
 * the same emulator. The classes are loaded anew, so only the record store carries progress
 * across. After the restart the test checks that stagesWon is 1, that continue is the preselected
 * row, and that the map preselects stage 2. It also checks that the hall of fame on menu 60 shows
 * the best score read before the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saved progress, continue and the hall of fame. */
public class ProgressTest extends GameHarness {
    @Test
    public void clearedStageSurvivesExitAndRestart() {
        startToMainMenu(false);
        keys(FIRE, FIRE);
        waitForMenu(5, 50);
        assertEquals("continue is disabled without progress", 1L, num("cursorIndex"));
        press(FIRE);
        waitForMenu(7, 50);
        keys(FIRE, FIRE, FIRE);
        waitUntil("play", 300, () -> num("screenState") == 11);
        // The game's own key sequence 1 9 8 2 wins the stage; the results follow.
        keys('1', '9', '8', '2');
        waitForMenu(29, 600);
        int score = ((int[][]) get("bestScores"))[0][0];
        assertTrue(score > 0);
        // Row 2 of the results leads to the main menu.
        keys(DOWN, DOWN, FIRE);
        waitForMenu(11, 50);
        keys(UP, FIRE);
        waitForMenu(20, 50);
        pressToExit(FIRE);

        restartGame();
        waitForMenu(2, 400);
        keys(DOWN, FIRE);
        waitForMenu(11, 100);
        assertEquals(1L, num("stagesWon"));
        keys(FIRE, FIRE);
        waitForMenu(5, 50);
        assertEquals("continue is enabled", 0L, num("cursorIndex"));
        press(FIRE);
        waitForMenu(3, 50);
        press(FIRE);
        waitForMenu(14, 50);
        assertEquals("stage 2 is unlocked and chosen", 1L, num("cursorIndex"));
        keys(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        waitForMenu(11, 50);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE);
        waitForMenu(60, 50);
        assertEquals(score, ((int[]) get("progressValues"))[14]);
    }
}
