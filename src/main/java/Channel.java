// One sound slot's playback. The slot's entry is set by init; level is the
// volume (0..100) the sound was started or last set with.
public abstract class Channel {

    public SoundEntry entry;
    public int level;

    public abstract void init(SoundEntry e);

    public abstract boolean play(int low, int level);

    public abstract void stop();

    public abstract void setLevel(int level);

    public abstract boolean isPlaying();

    public abstract boolean isFinished();

    // pauses a playing sound; resume() restarts it
    public abstract void pause(boolean paused);

    public abstract void resume();

    // releases the player before the channel is dropped or replaced
    public abstract void release();

    /**
     * Reads entry, so init must have run first; before it this throws NullPointerException.
     */
    public final int getPriority() {
        return entry.priority;
    }
}
