/*
 * Drives the menu screen with key presses through the emulator and reads GameController's static
 * state by reflection after each step. Each test starts a fresh MIDlet already showing its main
 * menu, and rows are counted from each screen's first row, so the key sequences follow the order
 * in which showScreen adds rows.
 */
package vallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static vallevel.Emulator.DOWN;
import static vallevel.Emulator.FIRE;
import static vallevel.Emulator.LEFT;
import static vallevel.Emulator.RIGHT;
import static vallevel.Emulator.SOFT_LEFT;
import static vallevel.Emulator.SOFT_RIGHT;
import static vallevel.Emulator.UP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu screen's jobs: 2 (menu and exit), 10 (difficulty), 11 (player setup), 12 (shop), 13
 * (records) and 14 (options).
 */
public class MenuTest {
    private Emulator emulator;

    @Before
    public void start() throws Exception {
        emulator = Emulator.start();
    }

    @After
    public void stop() throws Exception {
        emulator.stop();
    }

    private int[] shopItems() throws Exception {
        return (int[]) emulator.get("unnamed.GameState", "shopItems");
    }

    @Test
    public void eachEntryOpensItsScreenAndExitEndsTheMidletAfterConfirming() throws Exception {
        // Entries 0 to 3 pick a mode and open difficulty select, entries 4 to 6 open screen index
        // - 2, and entry 7 opens the exit confirmation.
        int[] screens = { 6, 6, 6, 6, 2, 3, 4, 1 };
        for (int i = 0; i < screens.length; i++) {
            // The DOWN presses count from the first row, so each return to screen 0 must leave the
            // selection at the top.
            for (int step = 0; step < i; step++)
                emulator.press(DOWN);
            emulator.press(FIRE);
            assertEquals("entry " + i, screens[i], emulator.menuScreen());
            if (i < 4)
                assertEquals(i, emulator.getInt("unnamed.GameState", "mode"));
            emulator.render();
            emulator.press(SOFT_RIGHT);
            assertEquals(0, emulator.menuScreen());
        }
        // The right soft key on screen 0 asks to exit and the left soft key confirms it; exitApp
        // ends the MIDlet, so stop() then skips its own exit call.
        emulator.press(SOFT_RIGHT);
        assertEquals(1, emulator.menuScreen());
        emulator.press(SOFT_LEFT);
        assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aLockedDifficultyCannotBeStarted() throws Exception {
        // RIGHT moves to difficulty 1, whose unlock flag levelGoals[1 * 3 + 1] is still 0, so the
        // next FIRE stays on screen 6.
        emulator.press(FIRE, RIGHT);
        assertEquals(1, emulator.getInt("unnamed.GameState", "difficulty"));
        emulator.render();
        emulator.press(FIRE);
        assertEquals(6, emulator.menuScreen());
        emulator.press(LEFT, FIRE);
        assertEquals(7, emulator.menuScreen());
        // LEFT from difficulty 0 wraps round: (0 - 1 + 5) % 5 = 4, so five difficulties exist.
        emulator.press(SOFT_RIGHT, LEFT);
        assertEquals(4, emulator.getInt("unnamed.GameState", "difficulty"));
    }

    @Test
    public void playerSetupTakesANameByMultiTapColoursAndOnlyOwnedBoards() throws Exception {
        emulator.press(FIRE, FIRE, FIRE);
        assertTrue((Boolean) emulator.get("unnamed.MenuItem", "editing"));
        // Presses 100 ms apart stay inside the one-second commit: 2,2 gives B, then 6 commits it
        // and 6,6,6 gives O, then 2 commits O and 2,2 gives B, which FIRE commits.
        emulator.press('2', '2', '6', '6', '6', '2', '2');
        emulator.render();
        emulator.press(FIRE);
        assertEquals("BOB", emulator.get("unnamed.GameState", "playerName"));
        assertFalse((Boolean) emulator.get("unnamed.MenuItem", "editing"));
        // Colours wrap with & 3: 0 + 1 gives 1, and 0 - 1 gives 3.
        emulator.press(DOWN, RIGHT, DOWN, LEFT);
        assertEquals(1, emulator.getInt("unnamed.GameState", "playerColorA"));
        assertEquals(3, emulator.getInt("unnamed.GameState", "playerColorB"));
        // The third colour, left at its first swatch, keeps the drawn orange of its range.
        byte[] palette = new byte[192];
        palette[129] = (byte) 200;
        palette[130] = 100;
        palette[131] = 40;
        emulator.call("unnamed.GameState", "tintPalette", palette, 0, 192, 4);
        // The byte 200 reads back as -56, so it is masked first; the delta of 2 allows for
        // rounding in the tint.
        assertEquals(200, palette[129] & 255, 2);
        assertEquals(100, palette[130], 2);
        assertEquals(40, palette[131], 2);
        emulator.press(DOWN, DOWN, RIGHT);
        assertEquals(0, emulator.getInt("unnamed.GameState", "playerBoard"));
        // Index 13 holds the state of board option 3 (3 * 3 + 4), so the next RIGHT skips the
        // unowned options 1 and 2.
        shopItems()[13] = 1;
        emulator.press(RIGHT);
        assertEquals(3, emulator.getInt("unnamed.GameState", "playerBoard"));
        emulator.press(DOWN, FIRE);
        emulator.waitFor("the play screen", () -> emulator.game() != null);
    }

    @Test
    public void twoPlayersSetUpBothNames() throws Exception {
        emulator.press(DOWN, DOWN, DOWN, FIRE, FIRE);
        for (int i = 0; i < 5; i++)
            emulator.press(DOWN);
        // One tap of 9 gives W, and because the selected row is kind 13 only opponentName changes.
        emulator.press(FIRE, '9', FIRE);
        assertEquals("W", emulator.get("unnamed.GameState", "opponentName"));
        assertEquals("", emulator.get("unnamed.GameState", "playerName"));
        emulator.press(DOWN, RIGHT);
        assertEquals(1, emulator.getInt("unnamed.GameState", "opponentColorA"));
    }

    @Test
    public void theShopSellsAnItemForItsPriceInCoins() throws Exception {
        emulator.set("unnamed.GameState", "totalScore", 25);
        emulator.press(UP, UP, UP, UP, FIRE);
        assertEquals(2, emulator.menuScreen());
        // Row 2 holds slot 6; its state turns 1 and the 25 coins fall to 5, so its price is 20.
        emulator.press(DOWN, DOWN, FIRE);
        assertEquals(1, shopItems()[7]);
        assertEquals(5, emulator.getInt("unnamed.GameState", "totalScore"));
        // Slot 9's price must be above the 5 coins left.
        emulator.press(DOWN, FIRE);
        assertEquals(0, shopItems()[10]);
        emulator.render();
        // Seven UPs wrap round to row 1, the career; four DOWNs then reach the board row, where
        // the bought slot 6 is board option 1 (1 * 3 + 4 = 7).
        emulator.press(SOFT_RIGHT, UP, UP, UP, UP, UP, UP, UP, FIRE, FIRE);
        emulator.press(DOWN, DOWN, DOWN, DOWN, RIGHT);
        assertEquals(1, emulator.getInt("unnamed.GameState", "playerBoard"));
    }

    @Test
    public void recordsShowTheBestScores() throws Exception {
        emulator.set("unnamed.GameState", "bestTotal", 1234);
        emulator.press(UP, UP, UP, FIRE);
        assertEquals(3, emulator.menuScreen());
        java.util.Vector<?> rows = (java.util.Vector<?>) emulator.get(emulator.get("unnamed.GameController", "menu"), "items");
        assertEquals(4, rows.size());
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(23, emulator.get(rows.get(slot), "kind"));
            assertEquals(slot, emulator.get(rows.get(slot), "slot"));
        }
        emulator.render();
    }

    @Test
    public void optionsFlipTheToggles() throws Exception {
        // The three toggles start on, on and off; each FIRE flips one of them and saves.
        emulator.press(UP, UP, FIRE);
        assertEquals(4, emulator.menuScreen());
        emulator.press(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertFalse((Boolean) emulator.get("unnamed.GameState", "musicEnabled"));
        assertFalse((Boolean) emulator.get("unnamed.GameState", "soundEnabled"));
        assertTrue((Boolean) emulator.get("unnamed.GameState", "alternateKeys"));
        emulator.render();
        assertSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
