package gartalin.event;

import gartalin.AccelerationConstants;
import gartalin.AnalogStickData;
import gartalin.NunchukCalibrationData;
import gartalin.NunchukExtension;
import gartalin.WiiRemote;

/**
 * An event representing the state of a Nunchuk's input.
 */
public class WRNunchukExtensionEvent extends WRExtensionEvent {

	/**
	 * A constant for the C button.
	 */
	public static final int C = 0x02;

	/**
	 * A constant for the Z button.
	 */
	public static final int Z = 0x01;

	/**
	 * The analog stick data.
	 */
	private AnalogStickData analogStickData;

	/**
	 * The Nunchuk's acceleration.
	 */
	private WRAccelerationEvent acceleration;

	/**
	 * The buttons held, a set bit means pressed.
	 */
	private int buttonsPressed;

	/**
	 * The buttons held in the previous event, or 0 if there was none.
	 */
	private int lastButtonsPressed;

	/**
	 * Creates a new WRNunchukExtensionEvent from the given source with the given data and the
	 * given most recent event.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param extData
	 *            The data byte array
	 * @param dataOffset
	 *            The point in the byte array where the extension data starts
	 * @param mostRecent
	 *            The most recent event
	 */
	public WRNunchukExtensionEvent(WiiRemote source, byte[] extData, int dataOffset, WRNunchukExtensionEvent mostRecent) {
		super(source);
		// only the previous event's buttons are kept, so older events can be released
		if (mostRecent != null)
			lastButtonsPressed = mostRecent.buttonsPressed;
		NunchukCalibrationData cal = ((NunchukExtension) source.getExtension()).getCalibrationData();
		analogStickData = new AnalogStickData(
				scaleAxis(extData[dataOffset] & 0xff, cal.analogXCenter(), cal.analogXMaximum(), cal.analogXMinimum()),
				scaleAxis(extData[1 + dataOffset] & 0xff, cal.analogYCenter(), cal.analogYMaximum(), cal.analogYMinimum()));
		// Bytes 2 to 4 hold bits 9:2 of x, y and z; byte 5 holds their bits 1:0 and the buttons.
		int last = extData[5 + dataOffset] & 0xff;
		int xAcc = ((extData[2 + dataOffset] & 0xff) << 2) + ((last & 0x0c) >> 2);
		int yAcc = ((extData[3 + dataOffset] & 0xff) << 2) + ((last & 0x30) >> 4);
		int zAcc = ((extData[4 + dataOffset] & 0xff) << 2) + ((last & 0xc0) >> 6);
		AccelerationConstants acc = cal.getAccelerationConstants();
		acceleration = new WRAccelerationEvent(source, (xAcc - acc.xZero()) / acc.xOne(),
				(yAcc - acc.yZero()) / acc.yOne(), (zAcc - acc.zZero()) / acc.zOne());
		// A button's bit is clear when it is pressed.
		buttonsPressed = ~last & (C | Z);
	}

	/**
	 * returns a blank event (containing no buttons and no last event)
	 */
	public static WRNunchukExtensionEvent createBlankEvent() {
		return new WRNunchukExtensionEvent();
	}

	/**
	 * Private, so only createBlankEvent can construct an event without data.
	 */
	private WRNunchukExtensionEvent() {
	}

	/**
	 * Returns the analog stick's position.
	 * 
	 * @return The analog stick data
	 */
	public AnalogStickData getAnalogStickData() {
		return analogStickData;
	}

	/**
	 * Returns the Nunchuk's acceleration.
	 * 
	 * @return The acceleration, in g
	 */
	public WRAccelerationEvent getAcceleration() {
		return acceleration;
	}

	/**
	 * Are all of the given buttons pressed?
	 * 
	 * @param button
	 *            The buttons to check (C, Z)
	 * @return Are they all pressed?
	 */
	public boolean isPressed(int button) {
		return ((buttonsPressed & button) == button);
	}

	/**
	 * Were the given buttons just pressed?
	 * 
	 * @param button
	 *            The buttons to check
	 * @return Are they all pressed now, and were they not all pressed before?
	 */
	public boolean wasPressed(int button) {
		return ((lastButtonsPressed & button) != button && isPressed(button));
	}
}
