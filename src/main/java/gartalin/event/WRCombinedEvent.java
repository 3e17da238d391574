package gartalin.event;

import gartalin.WiiRemote;

/**
 * An event holding together the events made from one data report. A part the report does not
 * carry is null.
 */
public class WRCombinedEvent extends WREvent {

	private WRButtonEvent buttonEvent;
	private WRAccelerationEvent accelerationEvent;
	private WRIREvent IREvent;
	private WRExtensionEvent extensionEvent;

	/**
	 * Creates a new WRCombinedEvent from the given parts, each of which may be null.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this report came from
	 * @param buttonEvent
	 *            The button event
	 * @param accelerationEvent
	 *            The acceleration event
	 * @param IREvent
	 *            The IR event
	 * @param extensionEvent
	 *            The extension event
	 */
	public WRCombinedEvent(WiiRemote source, WRButtonEvent buttonEvent, WRAccelerationEvent accelerationEvent,
			WRIREvent IREvent, WRExtensionEvent extensionEvent) {
		super(source);
		this.buttonEvent = buttonEvent;
		this.accelerationEvent = accelerationEvent;
		this.IREvent = IREvent;
		this.extensionEvent = extensionEvent;
	}

	/**
	 * Returns the button event, or null.
	 */
	public WRButtonEvent getButtonEvent() {
		return buttonEvent;
	}

	/**
	 * Returns the acceleration event, or null.
	 */
	public WRAccelerationEvent getAccelerationEvent() {
		return accelerationEvent;
	}

	/**
	 * Returns the IR event, or null.
	 */
	public WRIREvent getIREvent() {
		return IREvent;
	}

	/**
	 * Returns the extension event, or null.
	 */
	public WRExtensionEvent getExtensionEvent() {
		return extensionEvent;
	}
}
