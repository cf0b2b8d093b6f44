/*
 * Runs the MIDlet twice with file-backed record stores. The store directory under the user's home
 * is deleted first, so the second run can only see what the first one wrote. The first run sets
 * totalScore to 100 and plays a fixed key sequence, and the second run checks the values that were
 * saved.
 */
package vallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static vallevel.Emulator.DOWN;
import static vallevel.Emulator.FIRE;
import static vallevel.Emulator.SOFT_RIGHT;
import static vallevel.Emulator.UP;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;

/**
 * Job 15: progress saved in one run of the MIDlet is there in the next, through the record
 * store that the emulator keeps in files.
 */
public class SaveTest {
    @Test
    public void progressSurvivesARestart() throws Exception {
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        // Paths are deleted in reverse order, deepest first, so each directory is already empty
        // when File.delete reaches it.
        if (stores.exists())
            Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);

        Emulator first = Emulator.start("--rms", "file");
        assertEquals(0, first.getInt("unnamed.GameState", "totalScore"));
        first.set("unnamed.GameState", "totalScore", 100);
        first.press(UP, UP, UP, UP, FIRE, DOWN, DOWN, FIRE, SOFT_RIGHT);
        first.press(FIRE, FIRE, FIRE, '2', FIRE, DOWN, DOWN, DOWN, DOWN, '6');
        first.press(SOFT_RIGHT, SOFT_RIGHT, UP, UP, FIRE, FIRE);
        first.stop();

        Emulator second = Emulator.start("--rms", "file");
        // The score reads 80, not the 100 that was set. That difference, item 7, the name "A",
        // board 1 and music off all come from the first run's keys and reach this run only through
        // the stores.
        assertEquals(80, second.getInt("unnamed.GameState", "totalScore"));
        assertEquals(1, ((int[]) second.get("unnamed.GameState", "shopItems"))[7]);
        assertEquals("A", second.get("unnamed.GameState", "playerName"));
        assertEquals(1, second.getInt("unnamed.GameState", "playerBoard"));
        assertFalse((Boolean) second.get("unnamed.GameState", "musicEnabled"));
        second.stop();
    }
}
