package gartalin;

/**
 * This is implemented by extensions that can report the passthrough mode byte they work under.
 */
public interface Passthroughable
{
    /**
     * Returns the passthrough mode used for this extension.
     */
    public byte getPassthroughMode();
}
