/*
 * Wraps one MMAPI Player per sound slot, built from that slot's bytes in AppTHQwale.sfxData with a
 * MIME type picked from the data's first four bytes. init stores the entry and builds the player;
 * play rebuilds it when it is missing or closed, then sets loop count and volume and starts it.
 * The channel listens to its own player: END_OF_MEDIA sets finished, which isFinished reports only
 * once the player is no longer STARTED. pause and resume share the paused flag, so resume restarts
 * only a sound that pause stopped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Plays the bytes of one sound slot (AppTHQwale.sfxData[entry.id]) through MMAPI.
public final class StreamChannel extends Channel implements PlayerListener {

    private Player player;
    private boolean finished;
    private boolean paused;

    public final void init(SoundEntry e) {
        entry = e;
        open();
    }

    // (re)builds the player; some hosts close it when the sound ends
    private void open() {
        // Cleared first so a failed build leaves player null, which play checks; a player that
        // fails realize or prefetch is closed and dropped.
        player = null;
        Player p = null;
        try {
            byte[] data = (byte[]) AppTHQwale.sfxData[entry.id];
            p = Manager.createPlayer(new ByteArrayInputStream(data), mimeType(data));
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            player = p;
        } catch (Exception ex) {
            if (p != null) {
                p.close();
            }
        }
    }

    /**
     * Data without a RIFF or #!AM header goes to the MIDI player; data shorter than four bytes
     * throws here, and open's catch turns that into no player.
     */
    private static String mimeType(byte[] data) {
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            return "audio/x-wav";
        }
        if (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M') {
            return "audio/amr";
        }
        return "audio/midi";
    }

    public final boolean play(int low, int level) {
        if (player == null || player.getState() == Player.CLOSED) {
            open();
        }
        if (player == null) {
            return false;
        }
        this.level = level;
        finished = false;
        paused = false;
        try {
            // In MMAPI a loop count of -1 repeats without end and 1 plays once.
            player.setLoopCount(entry.looping ? -1 : 1);
            setVolume(level);
            player.start();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void stop() {
        paused = false;
        if (player != null) {
            try {
                player.stop();
                // Rewinding makes the next play start from the beginning.
                player.setMediaTime(0);
            } catch (Exception ex) {
            }
        }
    }

    public final void setLevel(int level) {
        this.level = level;
        if (player != null) {
            setVolume(level);
        }
    }

    private void setVolume(int level) {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(level);
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final boolean isFinished() {
        return finished && !isPlaying();
    }

    public final void pause(boolean pause) {
        if (isPlaying()) {
            try {
                player.stop();
                paused = true;
            } catch (Exception ex) {
            }
        }
    }

    public final void resume() {
        if (paused) {
            paused = false;
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            finished = true;
        }
    }
}
