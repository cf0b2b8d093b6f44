/*
 * Drives a live game session through the emulator. Each test starts a fresh emulator with sound
 * off and enters play with play(0). It then sets fields, presses keys or calls methods by name,
 * and uses waitFor to wait until the game shows the expected state. Fields on the game object are
 * read back through getInt, and the emulator is stopped after every test so no state carries over.
 */
package vallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vallevel.Emulator.DOWN;
import static vallevel.Emulator.FIRE;
import static vallevel.Emulator.LEFT;
import static vallevel.Emulator.SOFT_LEFT;
import static vallevel.Emulator.SOFT_RIGHT;
import static vallevel.Emulator.UP;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The play screen as a player meets it: riding (job 7), the pause menu (job 8) and the phone's
 * pause (job 9).
 */
public class PlayTest {
    /**
     * This is 70 shifted left 12 bits, the same shift the bonus test applies to screenX's result
     * before passing it to addObject; the trick test sets planeY to 400000 more than this.
     */
    private static final int GROUND_Y = 70 << 12;

    private Emulator emulator;

    /**
     * Holds the object returned by play(0); per-game fields are read, set and called on it, while
     * shared settings go through the unnamed.GameState class.
     */
    private Object game;

    @Before
    public void start() throws Exception {
        emulator = Emulator.start();
        // Sound is switched off before play(0), so every session starts silent; only the crash
        // test turns it back on.
        emulator.set("unnamed.GameState", "soundEnabled", false);
        game = emulator.play(0);
    }

    @After
    public void stop() throws Exception {
        emulator.stop();
    }

    /**
     * Unboxes the field as an Integer; the waitFor conditions below call it too, so a field
     * holding any other type makes the condition throw rather than keep waiting.
     */
    private int getInt(String field) throws Exception {
        return ((Integer) emulator.get(game, field)).intValue();
    }

    /**
     * Holds the key until aimBias moves off zero, reads it, then releases the key. The sign of the
     * result shows which way the key steers; if aimBias never moves, the outcome rests on waitFor.
     */
    private int steeringWhileHeld(int key) throws Exception {
        emulator.hold(key);
        emulator.waitFor("steering", () -> getInt("aimBias") != 0);
        int aim = getInt("aimBias");
        emulator.release(key);
        return aim;
    }

    @Test
    public void keysSteerAndTheAlternateLayoutMovesSteeringToUpAndDown() throws Exception {
        // In the default layout, LEFT gives a positive aim and '6' a negative one.
        assertTrue(steeringWhileHeld(LEFT) > 0);
        assertTrue(steeringWhileHeld('6') < 0);
        // With alternateKeys set, UP takes the positive direction and DOWN the negative one.
        emulator.set("unnamed.GameState", "alternateKeys", true);
        assertTrue(steeringWhileHeld(UP) > 0);
        assertTrue(steeringWhileHeld(DOWN) < 0);
        emulator.render();
    }

    @Test
    public void aTrickUnderWaterScores() throws Exception {
        // Setting the three fields inside the canvas's monitor keeps any code that synchronizes on
        // the canvas from seeing only some of them set.
        synchronized (emulator.canvas()) {
            emulator.set(game, "planeY", GROUND_Y + 400000);
            emulator.set(game, "planeForward", 0);
            emulator.set(game, "diving", true);
        }
        // While diving, DOWN starts the trick, which shows as weaponMode 4. When weaponMode falls
        // back to 0, the trick must have left 300 pending points and a combo count of 2.
        emulator.press(DOWN);
        assertEquals(4, getInt("weaponMode"));
        emulator.waitFor("the trick's end", () -> getInt("weaponMode") == 0);
        assertEquals(300, getInt("pendingPoints"));
        assertEquals(2, getInt("comboCount"));
        emulator.render();
    }

    @Test
    public void aCrashSplashesAndShowsItsHintOnce() throws Exception {
        emulator.set("unnamed.GameState", "soundEnabled", true);
        // Reset before the crash. pullUp must set weaponMode 1, and warnH returning to 0 marks the
        // splash, which must leave particles, stop the game and show a message starting "Crash!".
        emulator.set("unnamed.GameState", "warnJ", 0);
        emulator.call(game, "pullUp");
        assertEquals(1, getInt("weaponMode"));
        emulator.waitFor("the splash", () -> emulator.getInt("unnamed.GameState", "warnH") == 0);
        assertFalse(((Vector<?>) emulator.get(game, "particles")).isEmpty());
        assertFalse((Boolean) emulator.get(game, "running"));
        assertTrue(emulator.message().startsWith("Crash!"));
        emulator.render();
    }

    @Test
    public void aCaughtBonusItemGivesCoinsThatTheRoundsEndBanks() throws Exception {
        synchronized (emulator.canvas()) {
            // Adds a bonus item at the plane's screen column, shifted left 12 bits, and sets
            // weaponMode 9, all under the canvas lock. The catch shows as roundScore reaching 5.
            int x = (Integer) emulator.call(game, "screenX", emulator.get(game, "planeX")) << 12;
            Object bonusItems = emulator.get(game, "bonusItems");
            emulator.call(game, "addObject", x, 0, 0, 0, 1, 65280, 0, 9, bonusItems, 30);
            emulator.call(game, "setWeaponMode", 9);
        }
        emulator.waitFor("the coins", () -> emulator.getInt("unnamed.GameState", "roundScore") == 5);
        emulator.render();
        // Ending the round must move the 5 coins from roundScore into totalScore.
        emulator.endRound(game, 120000);
        assertEquals(5, emulator.getInt("unnamed.GameState", "totalScore"));
    }

    @Test
    public void theSoftKeyOpensThePauseMenuWithResumeSoundAndQuit() throws Exception {
        // nextState follows the menu: SOFT_LEFT opens it (1) and FIRE resumes play (0).
        emulator.press(SOFT_LEFT);
        assertEquals(1, getInt("nextState"));
        emulator.render();
        emulator.press(FIRE);
        assertEquals(0, getInt("nextState"));
        // From play, SOFT_RIGHT also opens the menu. DOWN then FIRE enters state 2, where FIRE
        // switches the music off.
        emulator.press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(2, getInt("nextState"));
        emulator.press(FIRE);
        assertFalse((Boolean) emulator.get("unnamed.GameState", "musicEnabled"));
        // SOFT_RIGHT goes back to the menu (1), where DOWN and FIRE enter state 3.
        emulator.press(SOFT_RIGHT);
        assertEquals(1, getInt("nextState"));
        emulator.press(DOWN, FIRE);
        assertEquals(3, getInt("nextState"));
        emulator.press(SOFT_RIGHT);
        assertEquals(1, getInt("nextState"));
        // From the menu, DOWN, FIRE, FIRE leaves play, and the wait ends when emulator.game()
        // becomes null.
        emulator.press(DOWN, FIRE, FIRE);
        emulator.waitFor("the menu", () -> emulator.game() == null);
    }

    @Test
    public void hidingTheCanvasPausesAndShowingItResumesIntoThePauseMenu() throws Exception {
        // Sound 1 is started first, so theCurrentSound reading -1 after hideNotify shows the pause
        // stopped it.
        emulator.call("unnamed.SoundManager", "play", 1, false);
        emulator.canvas().getClass().getMethod("hideNotify").invoke(emulator.canvas());
        assertEquals(-1, emulator.getInt("unnamed.SoundManager", "theCurrentSound"));
        // gameClock staying the same across 300 ms shows that play is halted while hidden.
        // showNotify must then open the pause menu (nextState 1) without requesting an exit.
        int clock = getInt("gameClock");
        Thread.sleep(300);
        assertEquals(clock, getInt("gameClock"));
        emulator.canvas().getClass().getMethod("showNotify").invoke(emulator.canvas());
        assertEquals(1, getInt("nextState"));
        assertFalse((Boolean) emulator.get(game, "exitRequested"));
    }
}
