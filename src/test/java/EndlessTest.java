/*
 * Plays the map's endless mode twice. The first run, scored 1600, must win and be recorded only in
 * column 3 of the first group's best scores. The second run, scored 100 below that record, must
 * lose and offer the stage again. endWith forces each ending by writing the score and a fast chain
 * speed. In between, the test checks that 50 cleared balls raise the speed by 32 and that a full
 * gauge does not stop play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge (endless) mode: speed-ups, no gauge stop, the score against the stage's best. */
public class EndlessTest extends GameHarness {
    static long[] scores() {
        return (long[]) get("scores");
    }

    /** Sets the score and runs the chain fast into the hole; the game's endGame judges it. */
    static void endWith(long score) {
        waitUntil("play", 300, () -> num("screenState") == 11);
        scores()[0] = score;
        set("comboTimer", 4096);
        waitUntil("the end of the stage", 400, () -> num("screenState") != 11);
    }

    @Test
    public void chainSpeedsUpAndTheBestDecides() {
        startToMainMenu(false);
        keys(FIRE, DOWN, FIRE);
        waitForMenu(3, 50);
        // Value 2 in flags marks this mode, and leaving the map clears it again, as checked below.
        assertEquals(2L, num("flags"));
        keys(FIRE, FIRE);
        waitUntil("play", 300, () -> num("screenState") == 11);
        long speed = num("comboTimer");
        set("clearedCount", 50);
        frames(3);
        assertEquals(100L, num("bonusThreshold"));
        assertEquals(speed + 32, num("comboTimer"));
        Object effect = ((Object[]) get("allSprites"))[35];
        assertEquals(3, get(effect, "mode"));
        assertEquals(0, get(effect, "action"));
        // A full gauge does not stop the chain in this mode.
        set("bonusIndexB", (int) num("gaugeMax"));
        frames(2);
        assertTrue(num("bonusIndexA") >= 0);

        endWith(1600);
        assertEquals("above 1000 and the best: a win", 14L, num("screenState"));
        waitForMenu(29, 300);
        int[] best = ((int[][]) get("bestScores"))[0];
        assertTrue(best[3] >= 1600);
        assertEquals("the adventure's record stays", 0, best[0]);
        assertEquals("no adventure progress", 0L, num("stagesWon"));

        press(FIRE);
        waitForMenu(3, 50);
        press(RIGHT_SOFT);
        waitForMenu(12, 50);
        assertEquals("leaving the map clears the mode", 0L, num("flags") & 2);
        keys(DOWN, FIRE, FIRE, FIRE);
        // best[3] holds the record just set, so this score is 100 below it.
        endWith(best[3] - 100);
        assertEquals("below the stage's best: a loss", 13L, num("screenState"));
        waitUntil("the stage again", 300, () -> num("screenState") == 100 && num("currentMenu") == 17);
    }
}
