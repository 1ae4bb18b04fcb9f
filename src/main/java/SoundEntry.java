// One slot of the /audio table. id is the slot index; channel is the layer (0..2);
// dataOwner is the slot that owns the data; offset is the file offset of the data's size.
// The format byte and the compressed flag are not used by playback.
public final class SoundEntry {

    public int id;
    public int priority;
    public int channel;
    public boolean looping;
    public int dataOwner;
    public int offset;

    /**
     * format and compressed are accepted but not kept; linked is stored as dataOwner.
     */
    public SoundEntry(int index, int priority, int channel, int format, boolean looping, boolean compressed, int linked, int offset) {
        id = index;
        this.priority = priority;
        this.channel = channel;
        this.looping = looping;
        dataOwner = linked;
        this.offset = offset;
    }
}
