/*
 * Plays a new adventure through GameHarness: it wins stage one with the key code, checks the
 * results and the best score, then loses stage two twice. The first loss costs a life and offers
 * the same row again. The second loss comes after bonusCount is forced to 0; it returns to the
 * main menu with the count back at 2 and stagesWon still 1. Each key waits for the screen it needs
 * first, because a key only acts once the game loop has reached that screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Adventure: new game, map, stage list, loader, play, a won and a lost stage. */
public class AdventureTest extends GameHarness {
    /**
     * A stage loads before play starts, so 600 frames are allowed, which is about 92 seconds under
     * waitUntil's timing.
     */
    static void waitForPlay() {
        waitUntil("play", 600, () -> num("screenState") == 11);
    }

    @Test
    public void newGameWinFirstStageLoseSecondThenGameOver() {
        startToMainMenu(false);
        keys(FIRE, FIRE);
        waitForMenu(5, 50);
        // Row 0 is selected only when saved progress enables continue, so moving down keeps the
        // new-game row in both cases.
        if (num("cursorIndex") == 0) {
            press(DOWN);
        }
        press(FIRE);
        // Menu 6 does not always come. When it does, UP then FIRE passes it, so the path reaches
        // menu 7 either way.
        if (num("currentMenu") == 6) {
            keys(UP, FIRE);
        }
        waitForMenu(7, 50);
        assertEquals(0L, num("stagesWon"));
        keys(FIRE, FIRE);
        waitForMenu(14, 50);
        // Only the first stage of the first group is open.
        short[][] rows = ((short[][][]) get("frameLayouts"))[1];
        assertEquals(1, rows[0][0]);
        assertEquals(0, rows[1][0]);
        press(FIRE);
        waitForMenu(17, 50);
        waitForPlay();
        assertEquals(0L, num("currentRow"));
        assertNotNull(get("firstSprite"));

        // The cannon turns two degrees a step, a shot leaves it and the chain rolls on.
        long aim = num("aimDx");
        press(LEFT);
        assertTrue(num("aimDx") < aim);
        press(FIRE);
        frames(30);
        // After 30 frames the state must still be 11, so the shot did not end the stage.
        assertEquals(11L, num("screenState"));

        // The code's own key sequence 1 9 8 2 clears the stage: run into the hole, then results.
        keys('1', '9', '8', '2');
        waitUntil("the success banner", 200, () -> num("screenState") == 14);
        // The run into the hole scores, and its popups are drawn and age.
        waitUntil("a drawn score popup", 100, () -> {
            for (int[] event : (int[][]) get("eventQueue")) {
                if (event[0] == 1 && event[1] == 10 && event[5] > 0) {
                    return true;
                }
            }
            return false;
        });
        waitForMenu(29, 600);
        int[] results = (int[]) get("progressValues");
        assertTrue(results[8] > 0);
        assertTrue(results[12] >= results[8] + results[11]);
        assertEquals(1L, num("stagesWon"));
        assertTrue(((int[][]) get("bestScores"))[0][0] >= results[8]);

        // Continue: the second stage; the chain is sped up so that it reaches the hole soon.
        press(FIRE);
        waitForMenu(17, 50);
        waitForPlay();
        assertEquals(1L, num("currentRow"));
        long lives = num("bonusCount");
        for (String speed : new String[] {"comboTimer", "baseScroll", "savedScroll"}) {
            set(speed, 2816);
        }
        waitUntil("the fail banner", 400, () -> num("screenState") == 13);
        waitForMenu(17, 200);
        // The loss takes exactly one from bonusCount and leaves currentRow at 1, so menu 17 offers
        // the same stage again.
        assertEquals(lives - 1, num("bonusCount"));
        assertEquals(1L, num("currentRow"));

        // With no life left a loss goes back to the main menu.
        waitForPlay();
        set("bonusCount", 0);
        for (String speed : new String[] {"comboTimer", "baseScroll", "savedScroll"}) {
            set(speed, 2816);
        }
        waitUntil("the fail banner", 400, () -> num("screenState") == 13);
        waitForMenu(11, 200);
        // The count starts over at 2 after a loss with none left, while stagesWon keeps the first
        // stage as cleared.
        assertEquals(2L, num("bonusCount"));
        assertEquals(1L, num("stagesWon"));
    }
}
