/*
 * Plays sounds through MMAPI players, one per slot, each created on demand from resource bytes.
 * load must run before any other call, since it reads the sound-to-slot table and each slot's
 * resource id and format and sizes every array. play goes through startPlayer, which stops all
 * sounds, prefetches the slot's player, sets its volume and looping, and starts it. The singleton,
 * registered as PlayerListener, stops a one-shot sound when it reaches its end. lastStarted and
 * theCurrentSound track the active sound for isPlaying.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound indices map through playerSlots to player slots, and several sounds may share a slot.
 * soundDrops and loops are per sound; thePlayers, slotResources and formats are per slot.
 */
public class SoundManager implements PlayerListener {

    /**
     * Singleton instance
     */
    private static SoundManager instance;
    /**
     * Player slot used by each sound
     */
    private static short[] playerSlots;
    /**
     * Store actual players
     */
    private static Player[] thePlayers;
    /**
     * Resource id from which each slot's player is built.
     */
    private static int[] slotResources;
    /**
     * MIME type index of each player slot
     */
    private static short[] formats;
    /**
     * Populated during loading
     */
    private static short numSounds;
    /**
     * When true, startPlayer never starts a player and only records the request.
     */
    private static boolean mix = false;
    /**
     * Volume passed by play; startPlayer applies only levels from 1 to 100.
     */
    private static int theVolume = 60;
    /**
     * Last volume used for drop values 2 and 1; a request for the same sound with a different
     * volume restarts it.
     */
    private static int drop2Volume = -1;
    private static int drop1Volume = -1;
    private static byte[] soundDrops;
    private static boolean[] loops;
    private static int theCurrentSound = -1;
    /**
     * Sound whose slot the listener watches, set whenever a restart is attempted.
     */
    private static int lastStarted = -1;
    private static final String[] KIND_MIME = {
        "audio/x-wav",
        "audio/basic",
        "audio/mpeg",
        "audio/midi",
        "audio/x-tone-seq",
        "audio/amr",
        "audio/qcelp",
        "audio/x-pmd"
    };

    private SoundManager() {
        instance = this;
    }

    public static void play(final int soundIndex, final boolean loop) {
        startPlayer(soundIndex, loop, mix, (byte) 1, false, theVolume);
    }

    private static void stopAll() {
        // Goes by sound index, as stopPlayer takes one; a slot shared by several sounds is stopped
        // once for each.
        for (int idx = 0; idx < numSounds; ++idx) {
            stopPlayer(idx, true);
        }
    }

    /**
     * Acts on sound 0's slot and prefetches first if that player is still below PREFETCHED.
     */
    public static void startCurrent() {
        try {
            if (thePlayers[getPlayerIndex(0)].getState() < Player.PREFETCHED) {
                thePlayers[getPlayerIndex(0)].prefetch();
            }

            thePlayers[getPlayerIndex(0)].start();
        } 
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void stopCurrent() {
        try {
            thePlayers[getPlayerIndex(0)].stop();
            thePlayers[getPlayerIndex(0)].deallocate();
        } catch (Exception ex) {
        }
    }

    /**
     * A sound marked as looping counts as playing without a check of its player state; a one-shot
     * sound counts only while STARTED.
     */
    public static synchronized boolean isPlaying(final int soundIndex) {
        if (soundIndex < 0) {
            return false;
        }

        final int playerIndex = getPlayerIndex(soundIndex);

        return thePlayers[playerIndex] != null
                && theCurrentSound == soundIndex
                && (loops[soundIndex] || thePlayers[playerIndex].getState() == Player.STARTED);
    }

    /**
     * Stops every sound first, so at most one plays, then builds the slot's player if it is
     * missing and prefetches it.
     */
    public static synchronized void prefetch(int idx) {
        stopAll();
        createPlayer(idx);

        try {
            final int index = getPlayerIndex(idx);
            thePlayers[index].prefetch();
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the player and empties its slot, so the next createPlayer rebuilds it from the
     * resource.
     */
    private static synchronized void release(final int soundIndex) {
        final int playerIndex = getPlayerIndex(soundIndex);
        clearCurrent(soundIndex);

        if (thePlayers[playerIndex] == null) {
            return;
        }

        try {
            thePlayers[playerIndex].removePlayerListener(instance);
            thePlayers[playerIndex].close();
        } catch (Exception ex) {
        }

        thePlayers[playerIndex] = null;
    }

    public static void load(DataInputStream dis) throws IOException {
        numSounds = (short) dis.readUnsignedShort();
        playerSlots = new short[numSounds];
        for (int idx = 0; idx < numSounds; ++idx) {
            playerSlots[idx] = dis.readShort();
        }

        int numSlots = dis.readUnsignedShort();
        slotResources = new int[numSlots];
        formats = new short[numSlots];
        for (int i = 0; i < numSlots; i++) {
            slotResources[i] = dis.readUnsignedShort();
            formats[i] = (short) dis.readUnsignedByte();
        }


        thePlayers = new Player[numSlots];

        soundDrops = new byte[numSounds];
        loops = new boolean[numSounds];

        instance = new SoundManager();

    }

    public static void releaseAll() {
        for (int idx = 0; idx < numSounds; ++idx) {
            release(idx);
        }
    }

    public static void pauseAll() {
        stopAll();
    }

    /**
     * Handles only events from the slot of the last started sound. END_OF_MEDIA on a one-shot
     * sound clears it as current, so isPlaying turns false.
     */
    public final synchronized void playerUpdate(final Player player, final String event, final Object eventData) {
        if (lastStarted < 0) {
            return;
        }

        final int pIdx = getPlayerIndex(lastStarted);

        if (player == thePlayers[pIdx] && event.equals(END_OF_MEDIA) && !loops[lastStarted]) {
            stopPlayer(lastStarted, true);
        }
    }

    /**
     * The player restarts only when mixing is off and either a flush is asked for, the sound is
     * not playing, or it is the last started sound with a changed loop flag, drop value or volume
     * for that drop. For example, play(3, true) while sound 3 already loops at volume 60 leaves it
     * running and only rewrites the state at the end.
     */
    private static synchronized void startPlayer(final int soundIndex, final boolean recur, final boolean mixing, final byte drop, final boolean flush, final int volume) {
        if (!mixing && (
                flush ||
                !isPlaying(soundIndex) ||
                lastStarted == soundIndex &&(
                    loops[lastStarted] != recur ||
                    soundDrops[lastStarted] != drop ||
                    (drop == 2 && drop2Volume != volume) ||
                    (drop == 1 && drop1Volume != volume)))) {
        
            if (drop == 2) {
                drop2Volume = volume;
            } else // 1
            {
                if (drop == 1) {
                    drop1Volume = volume;
                }
            }

            lastStarted = soundIndex;
            stopPlayer(lastStarted, true);
            prefetch(soundIndex);

            final int playerIndex = getPlayerIndex(soundIndex);

            try {
                if (volume > 0 && volume <= 100) {
                    final VolumeControl volc = (VolumeControl) thePlayers[playerIndex].getControl("VolumeControl");
                    if (volc != null) {
                        volc.setLevel(volume);
                    }
                }
                // A loop count of -1 repeats forever; 1 plays once.
                thePlayers[playerIndex].setLoopCount(recur ? -1 : 1);
                thePlayers[playerIndex].addPlayerListener(instance);
                thePlayers[playerIndex].start();
                
            } catch (Exception ex) {
            }
        }
        // These fields are recorded even when nothing restarted, so the next call compares against
        // them.
        loops[soundIndex] = recur;
        soundDrops[soundIndex] = drop;
        theCurrentSound = soundIndex;
    }

    /**
     * unprefetch only decides whether the current sound is cleared; the player is always stopped
     * and deallocated but kept in its slot.
     */
    private static synchronized void stopPlayer(int idx, boolean unprefetch) {
        if (idx < 0) {
            return;
        }

        if (unprefetch) {
            clearCurrent(idx);
        }

        final int pIdx = getPlayerIndex(idx);

        try {
            if (thePlayers[pIdx] != null) {
                try {
                    thePlayers[pIdx].removePlayerListener(instance);
                    thePlayers[pIdx].stop();
                } catch (Exception e) {
                }
            }

            if (thePlayers[pIdx] != null) {
                thePlayers[pIdx].deallocate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A slot that already has a player reuses it, so sounds that share a slot share one player;
     * creation errors are swallowed.
     */
    private static final void createPlayer(final int idx) {
        final int pIdx = getPlayerIndex(idx);

        if (thePlayers[pIdx] != null) {
            return;
        }

        try {
            thePlayers[pIdx] = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.getResource(slotResources[pIdx])), KIND_MIME[formats[pIdx]]);
            thePlayers[pIdx].realize();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the current sound only when idx was the last one started.
     */
    private static final void clearCurrent(final int idx) {
        if (lastStarted == idx) {
            theCurrentSound = -1;
        }
    }

    private static final int getPlayerIndex(final int pid) {
        if (pid < 0) {
            return -1;
        }
        return playerSlots[pid];
    }
}
