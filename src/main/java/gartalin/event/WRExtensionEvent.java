package gartalin.event;

import gartalin.WiiRemote;

/**
 * The base of the events an extension's input creates.
 */
public abstract class WRExtensionEvent extends WREvent {

	/**
	 * Creates a new WRExtensionEvent from the given source.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 */
	public WRExtensionEvent(WiiRemote source) {
		super(source);
	}

	/**
	 * Creates an event without a source, for the blank events.
	 */
	protected WRExtensionEvent() {
	}

	/**
	 * Scales a raw stick value to -1..1 as WRDrumExtensionEvent does: each side of the center by
	 * its own range.
	 * 
	 * @param raw
	 *            The raw stick value
	 * @param center
	 *            The raw value at the center
	 * @param maximum
	 *            The raw value at the maximum
	 * @param minimum
	 *            The raw value at the minimum
	 * @return The scaled value
	 */
	protected static double scaleAxis(int raw, int center, int maximum, int minimum) {
		double p = raw - center;
		if (p > 0)
			return p / (maximum - center);
		return p / Math.abs(minimum - center);
	}

	/**
	 * Scales a raw five-bit value, such as a trigger's, to 0..1 from its value at rest up to 31.
	 * 
	 * @param raw
	 *            The raw value, from 0 to 31
	 * @param zero
	 *            The raw value at rest
	 * @return The scaled value
	 */
	protected static double scaleFromZero(int raw, double zero) {
		return (raw - zero) / (31. - zero);
	}
}
