/*
 * Opens the sixth stage of the first group by presetting stagesWon, and checks that it is a bonus
 * stage with a gauge of 300. It then turns the cannon into line with the figure and fires until
 * the stage is won. liveBalls recounts the alive enemies per colour so the game's colorCounts can
 * be compared with it, and angle reads the cannon object's field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A bonus stage from the level data, played and won by hits on its figure. */
public class BonusStageTest extends GameHarness {
    static int angle() {
        return (Integer) get(get("cannon"), "angle");
    }

    /** Live balls of the stage per colour, as colorCounts should hold them. */
    static int[] liveBalls() {
        int[] counts = new int[5];
        for (Object ball : (Object[]) get("enemies")) {
            if ((Boolean) get(ball, "alive")) {
                counts[(Integer) get(ball, "variant") & 7]++;
            }
        }
        return counts;
    }

    @Test
    public void bonusStageIsPlayedAndWon() {
        startToMainMenu(false);
        set("stagesWon", 5);                     // five stages cleared
        keys(FIRE, FIRE, FIRE);                        // play, adventure, continue
        waitForMenu(3, 100);
        press(FIRE);
        waitForMenu(14, 50);
        assertEquals(5L, num("cursorIndex"));          // the sixth stage of the first group is open
        press(FIRE);
        waitUntil("the stage", 300, () -> num("screenState") == 11);
        assertEquals(1L, num("bonusStageKind"));
        assertEquals(300L, num("gaugeMax"));
        // At most 20 presses are made, each one toward 98, until the angle is within 2 of it; an
        // overshoot is turned back on the next round.
        for (int i = 0; i < 20 && Math.abs(angle() - 98) > 2; i++) {
            press(angle() < 98 ? LEFT : RIGHT);        // the figure at 80,35 is in line at 96..100 degrees
        }
        assertEquals(98, angle(), 2);
        // Balls come on their spots, and the colours offered are counted from the live ones.
        frames(30);
        assertTrue(Arrays.stream(liveBalls()).sum() > 0);
        waitUntil("colour counts of the live balls", 20, () -> Arrays.equals(liveBalls(), (int[]) get("colorCounts")));
        // Firing stops as soon as the state leaves 11, and the 60 shots bound the loop.
        for (int shot = 0; shot < 60 && num("screenState") == 11; shot++) {
            press(FIRE);
            assertTrue(num("bonusIndexA") % 20 == 0 || num("bonusIndexA") == -1);   // only figure hits fill it
        }
        waitUntil("the success text", 100, () -> num("screenState") == 14);
        waitForMenu(28, 200);
        assertEquals(6L, num("stagesWon"));
        press(FIRE);
        waitForMenu(3, 100);
    }
}
