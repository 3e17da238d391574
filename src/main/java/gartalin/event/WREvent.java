package gartalin.event;

import gartalin.WiiRemote;

/**
 * The base of every event from a Wii Remote: it holds the remote the event came from.
 */
public class WREvent {

	/**
	 * The Wii Remote this event came from.
	 */
	private WiiRemote source;

	/**
	 * Creates a new WREvent from the given source.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this event came from
	 */
	public WREvent(WiiRemote source) {
		this.source = source;
	}

	/**
	 * Creates an event without a source, for the blank events.
	 */
	protected WREvent() {
	}

	/**
	 * Returns the Wii Remote this event came from.
	 * 
	 * @return The source of this event
	 */
	public WiiRemote getSource() {
		return source;
	}
}
