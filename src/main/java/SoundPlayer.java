/*
 * Wraps a single media Player that plays one bundled sound at a time. load releases any previous
 * player and creates a new one from a class-path resource, with the MIME type chosen by the type
 * byte. It then realizes and prefetches the player and fetches its VolumeControl. play applies the
 * volume and starts the player with a loop count, and release stops and closes it. Each media call
 * has its own try block, so a failing step is skipped and the later ones still run.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Class to load and play music and sound effects.
 */
public final class SoundPlayer {
    private VolumeControl volumeControl;
    private int volume;

    private boolean muted = false;
    private boolean enabled = true;

    private Player player;

    public SoundPlayer() {
        // Used only until a load with type 0, 1 or 2, since each of those branches sets its own
        // level.
        volume = 50;
    }

    /**
     * Load file. The player stays null on error.
     * type: 0 midi, 1 wav, 2 amr
     */

    public final void load(String filename, byte type) {
        
        if (player != null)
            release();

        // A type other than 0, 1 or 2 leaves player null. A missing resource does too, because the
        // exception from createPlayer is swallowed. Either case disables playback below.
        switch (type) {
            case 0: { // create from midi track
                volume = 40;
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
                } catch (Exception e) {
                }
                break;
            }

            case 1: {
                volume = 100;
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/x-wav");
                } catch (Exception e) {
                }
                break;
            }

            case 2: {
                volume = 100;
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/amr");
                } catch (Exception e) {
                }
                break;
            }

        }

        if (player != null) 
        {
            enabled = true;
            try {
                player.realize();
            } catch (Exception e) {
            }

            try {
                player.prefetch();
            } catch (Exception e) {
            }

            try {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            } catch (Exception e) {
            }

        } else {
            // A failed load disables playback until a later load succeeds.
            enabled = false;
            return;
        }
    }

    /**
     * Returns true when there is no player or its state cannot be read, so waiting on it ends at
     * once; otherwise it returns true only once the player is PREFETCHED.
     */
    public final boolean isReady() {
        if (player == null) {
            return true;

        } else {
            try {
                return player.getState() == Player.PREFETCHED;
            } catch (Exception e) {

            }
            return true;
        }
    }

    /**
     * Plays the music.
     * 
     */
    public final void play(int times) {
        if (!enabled || player == null)
            return;

        try {
            if (volumeControl != null)
                volumeControl.setLevel(volume);

            // times goes straight to setLoopCount: -1 loops until stopped, and 0 makes the call
            // throw, which the catch swallows so nothing plays.
            player.setLoopCount(times);
            player.start();
        } catch (Exception me) {
        }
    }

    /**
     * Stops and releases the player.
     */
    public final void release() {
        if (player != null) {
            try {
                // Stop and deallocate run only for an enabled player in the STARTED state.
                if (enabled && player != null && player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                    } catch (Exception me) {
                    };
                    try {
                        player.deallocate();
                    } catch (Exception me) {
                    };
                }
            } catch (Exception me) {
            }

            // Spins until the player has left STARTED before closing it.
            while ((player.getState() == Player.STARTED)) {
                ;
            }

            try {
                player.close();
            } catch (Exception me) {
            }

            player = null;

        }
    }
}
