/*
 * Starts a fresh emulator in each test and checks what start-up loads: locale strings and font
 * widths, the sound manager's players, palette-tinted player images and the animation tables. The
 * locale property is cleared with each stop, so the first test's en-US setting does not reach the
 * later tests.
 */
package vallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

/**
 * Job 1, the start, with the resource bundle it reads (jobs 16 and 17 too).
 */
public class StartTest {
    private Emulator emulator;

    @After
    public void stop() throws Exception {
        System.clearProperty("microedition.locale");
        emulator.stop();
    }

    @Test
    public void startsIntoTheMenuWithTheBundleLoaded() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        emulator = Emulator.start();
        // This is an identity check: the current screen must be the exact menuScreen object.
        assertTrue(emulator.get("unnamed.ScreenManager", "current") == emulator.get("unnamed.ScreenManager", "menuScreen"));
        assertEquals("en", emulator.call("unnamed.ResourceManager", "currentLocaleName"));
        // Under en-US, the bundle resolves to "en". Index 9 must give "Yes", index 7 "Music: ",
        // and font region 20 must measure 88.
        assertEquals("Yes", emulator.call("unnamed.StringTable", "getString", 9));
        assertEquals("Music: ", emulator.call("unnamed.StringTable", "getString", 7));
        assertEquals(88, emulator.call("unnamed.FontCache", "getRegionWidth", 20));
        emulator.render();
    }

    @Test
    public void theMenuPlaysTheMusicAndTheEffectsMakeTheirOwnPlayers() throws Exception {
        emulator = Emulator.start();
        Player[] players = (Player[]) emulator.get("unnamed.SoundManager", "thePlayers");
        // At start the music runs on player 0. Playing sound 2 must start player 2 and stop player
        // 0.
        assertTrue(playing(players[0]));
        emulator.call("unnamed.SoundManager", "play", 2, false);
        assertTrue(playing(players[2]));
        assertFalse(playing(players[0]));

        // A table where sounds 0 and 1 share the music's player and sound 2 has an effect's:
        // starting the music still stops the effect.
        emulator.set("unnamed.GameState", "musicEnabled", false);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        for (int value : new int[] { 3, 0, 0, 1, 2, 2 })
            out.writeShort(value);
        out.writeByte(0);
        out.writeShort(4);
        out.writeByte(0);
        emulator.call("unnamed.SoundManager", "load", new DataInputStream(new ByteArrayInputStream(table.toByteArray())));
        // Both plays pass true, and thePlayers is read again after load before checking which
        // clips run.
        emulator.call("unnamed.SoundManager", "play", 2, true);
        players = (Player[]) emulator.get("unnamed.SoundManager", "thePlayers");
        assertTrue(playing(players[1]));
        emulator.call("unnamed.SoundManager", "play", 0, true);
        assertTrue(playing(players[0]));
        assertFalse(playing(players[1]));
    }

    /** Whether the player's clip, on the stand-in sound card, is running. */
    private boolean playing(Player player) throws Exception {
        // Reads the clip field of the MMAPI player by reflection; the test then relies on
        // isRunning following that clip's start and stop.
        return ((Clip) emulator.get(player, "clip")).isRunning();
    }

    @Test
    public void playerImagesAreTintedThroughTheirPaletteAndTheAnimationsLoad() throws Exception {
        emulator = Emulator.start();
        // Two FIREs from the start menu reach menu screen 7, where the player images are drawn.
        emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(7, emulator.menuScreen());
        emulator.render();
        // Entry 4 of image slot 1 holds the tinted copy, marked 4 at index 3, and its first pixel
        // is saved. After preload(70), the same entry must hold the plain image, whose pixel is
        // 0xFFC82828 and must differ from the tinted one.
        Object[] head = (Object[]) ((Object[]) emulator.get("unnamed.FontCache", "imageSlots"))[1];
        Object[] copy = (Object[]) head[4];
        assertEquals(4, copy[3]);
        int[] tinted = new int[1];
        ((Image) copy[2]).getRGB(tinted, 0, 1, 0, 0, 1, 1);
        emulator.call("unnamed.FontCache", "preload", 70);
        int[] plain = new int[1];
        ((Image) ((Object[]) head[4])[2]).getRGB(plain, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFC82828, plain[0]);
        assertNotEquals(plain[0], tinted[0]);

        emulator.press(Emulator.UP, Emulator.FIRE);
        // introStep above 10 means play has gone far enough for the animation tables to be read.
        emulator.waitFor("the play screen", () -> emulator.game() != null && ((Integer) emulator.get(emulator.game(), "introStep")) > 10);
        byte[][][] animations = (byte[][][]) emulator.get("unnamed.FrameAnimator", "animations");
        assertEquals(80, animations.length);
        // The crash sequences reach the splash at frame 2 and stay inside the 10-entry crash tables.
        assertTrue(animations[37].length >= 2 && animations[37].length < 9);

        // A one-shot animation that has finished plays again when it is asked for again.
        Object animator = emulator.type("unnamed.FrameAnimator").newInstance();
        emulator.call(animator, "play", 44, false);
        emulator.call(animator, "advance", 1000);
        assertTrue((Boolean) emulator.call(animator, "isStopped"));
        emulator.call(animator, "play", 44, false);
        assertFalse((Boolean) emulator.call(animator, "isStopped"));
    }
}
