package gartalin.event;

import gartalin.AnalogStickData;
import gartalin.GartaLin;
import gartalin.GuitarCalibrationData;
import gartalin.GuitarExtension;
import gartalin.WiiRemote;

/**
 * An event representing the state of a Guitar's input.
 */
public class WRGuitarExtensionEvent extends WRExtensionEvent {

	/** A constant for strumming down. */
	public static final int STRUM_DOWN = 0x4000;

	/** A constant for the minus button. */
	public static final int MINUS = 0x1000;

	/** A constant for the plus button. */
	public static final int PLUS = 0x0400;

	/** A constant for the orange fret. */
	public static final int ORANGE = 0x0080;

	/** A constant for the red fret. */
	public static final int RED = 0x0040;

	/** A constant for the blue fret. */
	public static final int BLUE = 0x0020;

	/** A constant for the green fret. */
	public static final int GREEN = 0x0010;

	/** A constant for the yellow fret. */
	public static final int YELLOW = 0x0008;

	/** A constant for strumming up. */
	public static final int STRUM_UP = 0x0001;

	/**
	 * The analog stick data.
	 */
	private AnalogStickData analogStickData;

	/**
	 * How far the whammy bar is pressed, from 0 to 1.
	 */
	private double whammyBar;

	/**
	 * The buttons held, a set bit means pressed.
	 */
	private int buttonsPressed;

	/**
	 * The buttons held in the previous event, or 0 if there was none.
	 */
	private int lastButtonsPressed;

	/**
	 * Creates a new WRGuitarExtensionEvent from the given source with the given data and the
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
	public WRGuitarExtensionEvent(WiiRemote source, byte[] extData, int dataOffset, WRGuitarExtensionEvent mostRecent) {
		super(source);
		// only the previous event's buttons are kept, so older events can be released
		if (mostRecent != null)
			lastButtonsPressed = mostRecent.buttonsPressed;
		GuitarCalibrationData cal = ((GuitarExtension) source.getExtension()).getCalibrationData();
		analogStickData = new AnalogStickData(
				scaleAxis(extData[dataOffset] & 0x3f, cal.analogXCenter(), cal.analogXMaximum(), cal.analogXMinimum()),
				scaleAxis(extData[1 + dataOffset] & 0x3f, cal.analogYCenter(), cal.analogYMaximum(), cal.analogYMinimum()));
		whammyBar = scaleFromZero(extData[3 + dataOffset] & 0x1f, cal.whammyBarZero());
		// A button's bit is clear when it is pressed.
		buttonsPressed = ~GartaLin.bytesToInt(new byte[] { extData[4 + dataOffset], extData[5 + dataOffset] }) & 0xffff;
	}

	/**
	 * returns a blank event (containing no buttons and no last event)
	 */
	public static WRGuitarExtensionEvent createBlankEvent() {
		return new WRGuitarExtensionEvent();
	}

	/**
	 * Private, so only createBlankEvent can construct an event without data.
	 */
	private WRGuitarExtensionEvent() {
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
	 * Returns how far the whammy bar is pressed.
	 * 
	 * @return 0 at rest, up to 1 fully pressed
	 */
	public double getWhammyBar() {
		return whammyBar;
	}

	/**
	 * Are all of the given buttons pressed?
	 * 
	 * @param button
	 *            The buttons to check (constants such as GREEN, ORed together)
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
