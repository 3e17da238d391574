package gartalin.event;

import gartalin.AnalogStickData;
import gartalin.ClassicControllerCalibrationData;
import gartalin.ClassicControllerExtension;
import gartalin.GartaLin;
import gartalin.WiiRemote;

/**
 * An event representing the state of a Classic Controller's input.
 */
public class WRClassicControllerExtensionEvent extends WRExtensionEvent {

	/** A constant for the right button of the pad. */
	public static final int RIGHT = 0x8000;

	/** A constant for the down button of the pad. */
	public static final int DOWN = 0x4000;

	/** A constant for the L trigger's click. */
	public static final int L = 0x2000;

	/** A constant for the minus button. */
	public static final int MINUS = 0x1000;

	/** A constant for the home button. */
	public static final int HOME = 0x0800;

	/** A constant for the plus button. */
	public static final int PLUS = 0x0400;

	/** A constant for the R trigger's click. */
	public static final int R = 0x0200;

	/** A constant for the ZL button. */
	public static final int ZL = 0x0080;

	/** A constant for the B button. */
	public static final int B = 0x0040;

	/** A constant for the Y button. */
	public static final int Y = 0x0020;

	/** A constant for the A button. */
	public static final int A = 0x0010;

	/** A constant for the X button. */
	public static final int X = 0x0008;

	/** A constant for the ZR button. */
	public static final int ZR = 0x0004;

	/** A constant for the left button of the pad. */
	public static final int LEFT = 0x0002;

	/** A constant for the up button of the pad. */
	public static final int UP = 0x0001;

	/**
	 * The left and right analog stick data.
	 */
	private AnalogStickData leftAnalogStickData, rightAnalogStickData;

	/**
	 * How far the left and right triggers are pressed, from 0 to 1.
	 */
	private double leftTrigger, rightTrigger;

	/**
	 * The buttons held, a set bit means pressed.
	 */
	private int buttonsPressed;

	/**
	 * The buttons held in the previous event, or 0 if there was none.
	 */
	private int lastButtonsPressed;

	/**
	 * Creates a new WRClassicControllerExtensionEvent from the given source with the given data
	 * and the given most recent event.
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
	public WRClassicControllerExtensionEvent(WiiRemote source, byte[] extData, int dataOffset,
			WRClassicControllerExtensionEvent mostRecent) {
		super(source);
		// only the previous event's buttons are kept, so older events can be released
		if (mostRecent != null)
			lastButtonsPressed = mostRecent.buttonsPressed;
		ClassicControllerCalibrationData cal = ((ClassicControllerExtension) source.getExtension()).getCalibrationData();
		int b0 = extData[dataOffset] & 0xff;
		int b1 = extData[1 + dataOffset] & 0xff;
		int b2 = extData[2 + dataOffset] & 0xff;
		int b3 = extData[3 + dataOffset] & 0xff;
		// The left stick has six bits an axis; the right stick five, its X spread over bytes 0 to 2.
		int rightX = ((b0 & 0xc0) >> 3) + ((b1 & 0xc0) >> 5) + ((b2 & 0x80) >> 7);
		leftAnalogStickData = new AnalogStickData(
				scaleAxis(b0 & 0x3f, cal.leftAnalogXCenter(), cal.leftAnalogXMaximum(), cal.leftAnalogXMinimum()),
				scaleAxis(b1 & 0x3f, cal.leftAnalogYCenter(), cal.leftAnalogYMaximum(), cal.leftAnalogYMinimum()));
		rightAnalogStickData = new AnalogStickData(
				scaleAxis(rightX, cal.rightAnalogXCenter(), cal.rightAnalogXMaximum(), cal.rightAnalogXMinimum()),
				scaleAxis(b2 & 0x1f, cal.rightAnalogYCenter(), cal.rightAnalogYMaximum(), cal.rightAnalogYMinimum()));
		leftTrigger = scaleFromZero(((b2 & 0x60) >> 2) + ((b3 & 0xe0) >> 5), cal.leftTriggerZero());
		rightTrigger = scaleFromZero(b3 & 0x1f, cal.rightTriggerZero());
		// A button's bit is clear when it is pressed.
		buttonsPressed = ~GartaLin.bytesToInt(new byte[] { extData[4 + dataOffset], extData[5 + dataOffset] }) & 0xffff;
	}

	/**
	 * returns a blank event (containing no buttons and no last event)
	 */
	public static WRClassicControllerExtensionEvent createBlankEvent() {
		return new WRClassicControllerExtensionEvent();
	}

	/**
	 * Private, so only createBlankEvent can construct an event without data.
	 */
	private WRClassicControllerExtensionEvent() {
	}

	/**
	 * Returns the left analog stick's position.
	 * 
	 * @return The left analog stick data
	 */
	public AnalogStickData getLeftAnalogStickData() {
		return leftAnalogStickData;
	}

	/**
	 * Returns the right analog stick's position.
	 * 
	 * @return The right analog stick data
	 */
	public AnalogStickData getRightAnalogStickData() {
		return rightAnalogStickData;
	}

	/**
	 * Returns how far the left trigger is pressed.
	 * 
	 * @return 0 at rest, up to 1 fully pressed
	 */
	public double getLeftTrigger() {
		return leftTrigger;
	}

	/**
	 * Returns how far the right trigger is pressed.
	 * 
	 * @return 0 at rest, up to 1 fully pressed
	 */
	public double getRightTrigger() {
		return rightTrigger;
	}

	/**
	 * Are all of the given buttons pressed?
	 * 
	 * @param button
	 *            The buttons to check (constants such as A, ORed together)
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
