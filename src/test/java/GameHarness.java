/*
 * Runs the game inside MicroEmulator's headless entry and drives it from JUnit. startGame, or
 * restartGame after pressToExit, must come first. It waits until canvas() finds cMidlet, loads
 * GameCanvas from that MIDlet's class loader into game, and stores gameView in canvas; every get,
 * set, call and key depends on these. Keys reach the game by invoking keyPressed and keyReleased
 * on the canvas. All waiting polls the game's fields against a wall-clock limit scaled from a
 * frame count, so the tests never step the loop themselves.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the game the way the emulator does (MicroEmulator's headless entry with a 240x320
 * device and the game's classes on its MIDlet class path, so cMidlet makes the GameCanvas and its
 * thread), then drives it with key codes and waits on the game's own frame counter. The game's
 * classes live in the emulator's class loader, so their fields are read through reflection.
 */
abstract class GameHarness {
    /**
     * The negative codes go unchanged to keyPressed, and digits are sent as their char codes, so
     * '1' arrives as 49.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Both fields are replaced each time canvas() succeeds, so after restartGame they refer to the
     * newly loaded classes.
     */
    static Class<?> game;
    static Object canvas;

    static void startGame() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", new File("target/classes").getAbsolutePath(), "cMidlet"});
        // The limit is 200 frames, about 32 seconds. A frameCount above 0 shows that the game
        // thread has run its loop at least once.
        waitUntil("the game thread", 200, () -> MIDletBridge.getCurrentMIDlet() != null && canvas() != null && num("frameCount") > 0);
    }

    private static Object canvas() {
        try {
            // While another MIDlet such as the launcher is current, returning null makes waitUntil
            // keep polling.
            if (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMidlet")) {
                return null;
            }
            Class<?> midlet = MIDletBridge.getCurrentMIDlet().getClass();
            game = midlet.getClassLoader().loadClass("GameCanvas");
            canvas = midlet.getField("gameView").get(null);
            return canvas;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key that ends the game: its loop stops and the emulator shows its launcher. */
    static void pressToExit(int keyCode) {
        key("keyPressed", keyCode);
        waitUntil("the launcher", 100, () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /**
     * After pressToExit, starts the game again as the launcher's Start command does (initMIDlet);
     * the record store stays, the game's classes are loaded anew.
     */
    static void restartGame() {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil("the game thread", 200, () -> canvas() != null && num("frameCount") > 0);
    }

    /** A static field of GameCanvas. */
    static Object get(String name) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of one of the game's objects, e.g. of a Sprite held in a GameCanvas field (static fields too). */
    static Object get(Object target, String name) {
        try {
            // getDeclaredField finds only fields declared in the object's own class, not inherited
            // ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static long num(String name) {
        // This works only for numeric fields. Any Number is widened to long, so int and byte
        // fields compare with long literals.
        return ((Number) get(name)).longValue();
    }

    static void set(String name, Object value) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls the method of that name and argument count: of GameCanvas when target is null; a
     * static method of another class through any object of it.
     */
    static Object call(Object target, String name, Object... args) {
        try {
            // The first declared method matching the name and argument count is invoked, so
            // overloads with the same count cannot be told apart. The arguments must fit the
            // parameter types as given.
            for (Method method : (target == null ? game : target.getClass()).getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void key(String method, int code) {
        try {
            Method m = game.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(canvas, code);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the given number of frames of the game loop (which restarts frameCount at a stage start). */
    static void frames(int count) {
        // seen[0] holds the last frameCount read, and seen[1] the frames counted so far.
        long[] seen = {num("frameCount"), 0};
        waitUntil(count + " frames", count + 50, () -> {
            long now = num("frameCount");
            // A drop in frameCount, as at a stage start, counts as one frame: a read of 10 then 12
            // adds 2, and a read of 12 then 3 adds 1.
            seen[1] += now >= seen[0] ? now - seen[0] : 1;
            seen[0] = now;
            return seen[1] >= count;
        });
    }

    static void waitUntil(String what, int maxFrames, BooleanSupplier condition) {
        // Each frame gets 150 ms plus 2 seconds overall, so 50 frames wait at most 9.5 seconds.
        long deadline = System.currentTimeMillis() + maxFrames * 150L + 2000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " (state " + get("screenState") + ", menu " + get("currentMenu") + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForMenu(int menu, int maxFrames) {
        waitUntil("menu " + menu, maxFrames, () -> num("screenState") == 100 && num("currentMenu") == menu);
        // Two more frames let the new menu run before the next key arrives.
        frames(2);
    }

    /** Presses and releases a key, each in its own frame. */
    static void press(int keyCode) {
        key("keyPressed", keyCode);
        // Two frames between press and release let the loop see the key held, and two frames after
        // release keep the next press separate from this one.
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            press(code);
        }
    }

    /** From a new start to the main menu, answering the sound prompt. */
    static void startToMainMenu(boolean sound) {
        startGame();
        waitForMenu(2, 400);
        if (!sound) {
            // DOWN moves the prompt's cursor off row 0, so FIRE chooses sound off; StartTest
            // checks that soundEnabled is then false.
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(11, 100);
    }

    /** From the main menu into the first open stage of the adventure, until play (state 11). */
    static void playStage() {
        press(FIRE);
        waitForMenu(12, 50);
        press(FIRE);
        waitForMenu(5, 50);
        press(FIRE);
        // Which menu this FIRE reaches depends on saved progress. Menu 7 needs one more FIRE
        // before the map, menu 3.
        waitUntil("the map", 50, () -> num("currentMenu") == 3 || num("currentMenu") == 7);
        if (num("currentMenu") == 7) {
            frames(2);
            press(FIRE);
        }
        waitForMenu(3, 50);
        press(FIRE);
        waitForMenu(14, 50);
        press(FIRE);
        waitUntil("play", 400, () -> num("screenState") == 11);
    }
}
