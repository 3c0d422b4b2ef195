/*
 * Follows the music player in audioPlayers slot 12 through the menu, a stage, a loss, the retry
 * and a win with sound on. It then turns sound off in the settings and plays a stage again.
 * music() joins the music index, the MMAPI player state and the emulator player's loop count into
 * one string, so each check is one string compare. Endings are forced: win sends the game's key
 * code, and lose sets explosionFrames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

/** Effects and music through MMAPI with sound on, then off in the settings. */
public class SoundTest extends GameHarness {
    /** The music player's MMAPI state and, behind it, the emulator player's loop count. */
    static String music() {
        Object player = ((Object[]) get("audioPlayers"))[12];
        try {
            Field loops = player.getClass().getDeclaredField("iLoopCount");
            loops.setAccessible(true);
            // Player is loaded through the game's class loader, so its getState belongs to the
            // interface that the emulator's player implements.
            Object state = game.getClassLoader().loadClass("javax.microedition.media.Player").getMethod("getState").invoke(player);
            return get("currentMusic") + " " + state + " " + loops.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Wins with the game's own key code 1 9 8 2 (comboStates row 0). */
    static void win() {
        keys('1', '9', '8', '2');
        waitUntil("success", 300, () -> num("screenState") == 14);
        frames(2);
    }

    /** Loses: the chain is let reach the end of the track at once. */
    static void lose() {
        set("explosionFrames", 9);
        waitUntil("fail", 100, () -> num("screenState") == 13);
        frames(2);
    }

    @Test
    public void soundOnPlaysMenuStageAndEndMusicSoundOffPlaysNothing() {
        startToMainMenu(true);
        assertEquals(13, ((Object[]) get("audioPlayers")).length);
        assertEquals(4, ((byte[][]) get("midiData")).length);
        // 400 = STARTED; the menu theme loops.
        assertEquals("12 400 -1", music());
        playStage();
        assertEquals("14 400 1", music());
        // A shot asks for effect 5; its player (null: no audio device here) is tried once.
        press(FIRE);
        waitUntil("the shot sound", 50, () -> num("currentSfx") == 5);
        waitUntil("the effect tried", 5, () -> num("lastMenuIndex") == -1);
        lose();
        assertEquals("13 400 1", music());
        waitUntil("the retry", 400, () -> num("screenState") == 11);
        frames(2);
        assertEquals("14 400 1", music());
        win();
        assertEquals("15 400 1", music());
        // Results row 2 to the main menu, settings row 1 sound off: the music closes (state 0).
        waitForMenu(29, 300);
        keys(DOWN, DOWN, FIRE);
        waitForMenu(11, 50);
        keys(DOWN, DOWN, DOWN, FIRE);
        waitForMenu(31, 20);
        keys(DOWN, RIGHT);
        assertFalse((Boolean) get("soundEnabled"));
        assertEquals("0 0 1", music());
        press(RIGHT_SOFT);
        waitForMenu(11, 20);
        playStage();
        press(FIRE);
        lose();
        assertEquals("0 0 1", music());
        // With sound off, a loss still records effect 4 in currentSfx, while the music string
        // stays the same.
        assertEquals(4L, num("currentSfx"));
    }
}
