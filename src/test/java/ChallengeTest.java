/*
 * Walks the challenge list of the mini-game menu. Wins and losses are forced by writing
 * elapsedTicks or bonusCounter instead of playing. The effect shows in achievementBits and in
 * which branch row the cursor can reach. backTo allows 400 frames because the end banner runs
 * before the menu returns. The last part leaves a challenge through the pause menu and then plays
 * the timed challenge to its results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games: challenge branches won and lost, the next branch opening, the timed challenge. */
public class ChallengeTest extends GameHarness {
    /** From the mini-game list (menu 13) into challenge menu 62 + k. */
    static void openChallenge(int k) {
        // Challenge k sits k rows down the list and its menu number is 62 + k, so k = 3 opens menu
        // 65.
        for (int i = 0; i < k; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(62 + k, 50);
    }

    static void play() {
        press(FIRE);
        waitUntil("play", 300, () -> num("screenState") == 11);
    }

    static void backTo(int menu) {
        waitForMenu(menu, 400);
    }

    @Test
    public void challengesWinLoseAndTheTimedChallenge() {
        startToMainMenu(false);
        keys(FIRE, DOWN, DOWN, FIRE);
        waitForMenu(13, 50);
        openChallenge(0);
        // DOWN cannot move onto a locked branch, so the cursor stays at 0.
        press(DOWN);
        assertEquals("only the first branch is open", 0L, num("cursorIndex"));
        play();
        set("elapsedTicks", 1200);                    // branch 0 has 120 seconds
        backTo(62);
        assertEquals(0L, num("achievementBits"));
        play();
        set("bonusCounter", 5);                        // five combos
        backTo(62);
        assertEquals(1L, num("achievementBits"));
        press(DOWN);
        assertEquals("the won branch opens the next", 1L, num("cursorIndex"));

        press(RIGHT_SOFT);
        waitForMenu(13, 50);
        openChallenge(3);
        play();
        set("bonusCounter", 61);                       // past 60 shots
        frames(3);
        assertEquals(13L, num("screenState"));
        backTo(65);
        // The loss in challenge 3 leaves achievementBits as branch 0 left it.
        assertEquals(1L, num("achievementBits"));

        press(RIGHT_SOFT);
        waitForMenu(13, 50);
        openChallenge(4);
        play();
        Object sprite = get("loadedBall");
        int[] sizes = (int[]) get(sprite, "sizes");
        int[] choices = (int[]) get("choices");
        for (Object ball : new Object[] {sprite, get("nextBall")}) {
            int variant = (Integer) get(ball, "variant");
            // Both the loaded ball and the next ball must carry one of the two sizes picked in
            // choices.
            assertTrue(variant == sizes[choices[0]] || variant == sizes[choices[1]]);
        }
        set("bonusCounter", 70);                       // 70 balls removed
        backTo(66);
        // Winning challenge 4 sets bit 4 next to bit 0: 1 | 16 = 17.
        assertEquals(1L | 1L << 4, num("achievementBits"));

        // Left from the pause menu, a challenge keeps its clock and counter; the timed one starts anew.
        play();
        set("bonusCounter", 5);
        set("elapsedTicks", 900);
        keys(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);   // pause, row 208: to the menu
        waitForMenu(69, 50);
        keys(UP, FIRE);
        waitForMenu(66, 50);
        press(RIGHT_SOFT);
        waitForMenu(13, 50);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForMenu(67, 50);
        keys(FIRE, FIRE);                              // 60 seconds, group 0 on the map
        waitForMenu(14, 50);
        play();
        frames(10);
        assertEquals(11L, num("screenState"));
        // A count under 100 after 10 frames shows that the clock started again instead of keeping
        // 900.
        assertTrue(num("elapsedTicks") < 100);
        ((long[]) get("scores"))[0] = 700;
        set("elapsedTicks", 600);
        waitForMenu(30, 400);
        int score = ((int[]) get("progressValues"))[23];
        assertTrue(score >= 700);
        assertEquals(score, ((int[]) get("scoreTable"))[0]);
        keys(FIRE, FIRE, FIRE);
        waitForMenu(14, 50);
        assertEquals(5L, num("levelIndex"));
    }
}
