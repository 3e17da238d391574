package gartalin.event;

import gartalin.AnalogStickData;
import gartalin.DrumCalibrationData;
import gartalin.DrumExtension;
import gartalin.WiiRemote;
import gartalin.GartaLin;

/**
 * An event representing the state of a Drum's input.
 */
public class WRDrumExtensionEvent extends WRExtensionEvent {

	/**
	 * A constant for the high hat.
	 */
	public static final int HIGH_HAT = 0x02;
	
	/**
	 * A constant for the pedal.
	 */
	public static final int PEDAL = 0x04;
	
	/**
	 * A constant for the yellow pad.
	 */
	public static final int YELLOW = 0x40;
	
	/**
	 * A constant for the green pad.
	 */
	public static final int GREEN = 0x10;
	
	/**
	 * A constant for the blue pad.
	 */
	public static final int BLUE = 0x08;
	
	/**
	 * A constant for the red pad.
	 */
	public static final int RED = 0x20;
	
	/**
	 * A constant for the orange pad.
	 */
	public static final int ORANGE = 0x80;
	
	/**
	 * A constant for the plus button.
	 */
	public static final int PLUS = 0x0400;
	
	/**
	 * A constant for the minus button.
	 */
	public static final int MINUS = 0x1000;
	
	/**
	 * The analog stick data.
	 */
	private AnalogStickData analogStickData;	
	
	/**
	 * The maximum softness value of any hit.
	 */
	private static final double MAX_SOFTNESS = 7.;

	/**
	 * The softness value of the most recently hit pad.
	 */
	private double softness;
	
	/**
	 * The code for the most recently hit pad. (Values for the pad codes are
	 * in the constants YELLOW, GREEN, etc.)
	 */
	private int softnessPad;

	/**
	 * Bitmask of the pads and buttons currently held, using the constants above. A set bit means
	 * pressed.
	 */
	private int buttonsPressed;
	
	/**
	 * The previous event.
	 */
	private WRDrumExtensionEvent lastEvent;
	
	/**
	 * Creates a new WRDrumExtensionEvent from the given source with the given
	 * data and the given most recent event.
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
	public WRDrumExtensionEvent(WiiRemote source, byte[] extData, int dataOffset, WRDrumExtensionEvent mostRecent) {
		super(source);
		// only the immediately previous event is kept, so older events can be released
        lastEvent = mostRecent;
        if(lastEvent != null) {
            lastEvent.lastEvent = null;
        }
		// The six-bit stick positions range from 0 to 63.
		double ax = (extData[0 + dataOffset] & 0x3f); //Bitwise AND with binary111111 for masking
		double ay = (extData[1 + dataOffset] & 0x3f);

		//bit 1<<6 of the third byte is clear when a pad was hit,
		//and bit 1<<7 of the third byte is set if the high hat is touched
		boolean hhHit = GartaLin.areBitsOn(extData[2 + dataOffset],1<<7);
		if ((extData[2 + dataOffset] & 1 << 6) == 0) {		//A pad was hit(or not)
			// Bits 1 to 5 of byte 2 identify the pad. The high hat flag takes priority over this
			// code.
			int pad = (extData[2 + dataOffset] & 0x3e) >> 1;
			// Bits 5 to 7 of byte 3 give a value s from 0 to 7, and softness is (7 - s) / 7. So s
			// = 0 gives 1.0, s = 2 gives about 0.714, and s = 7 gives 0.0.
			softness = ((MAX_SOFTNESS - ((extData[3 + dataOffset] & 0xe0) >> 5)) / MAX_SOFTNESS);
			
			if(hhHit) {//if high hat was last hit (and possibly others)
				softnessPad = HIGH_HAT;
			} else if (pad == 0x1b) {
				softnessPad = PEDAL;
			} else if (pad == 0x19) {
				softnessPad = RED;
			} else if (pad == 0x11) {
				softnessPad = YELLOW;
			} else if (pad == 0x0f) {
				softnessPad = BLUE;
			} else if (pad == 0x0e) {
				softnessPad = ORANGE;
			} else if (pad == 0x12) {
				softnessPad = GREEN;
			} else {
				// An unrecognized pad code leaves both fields at -1, the same as when no pad was
				// hit.
				softnessPad = -1;		//An invalid value
				softness = -1;			//An invalid value
			}
		} else{
			softnessPad = -1;		//An invalid value
			softness = -1;			//An invalid value
		} 

		//Take bytes 4 and 5 of the state array received and flip them to get the buttons that
		//are currently being PRESSED
		buttonsPressed = ~GartaLin.bytesToInt(new byte[] { extData[4 + dataOffset], extData[5 + dataOffset] }) & 0xffff;
		// A touched high hat is reported as held even though it has no button bit.
		if(hhHit)
			buttonsPressed |= HIGH_HAT;
		// The remote's current extension must be a DrumExtension, or the cast throws
		// ClassCastException.
		DrumCalibrationData cal = ((DrumExtension)source.getExtension()).getCalibrationData();
		//cal now contains calibration data about the pad/drum state

		double xp = ax - cal.analogXCenter();
		// Each side of center is scaled by its own range, so both reach ±1 even when the center is
		// not midway. For example, center 32, max 58 and min 6 give 0.5 for 45 and -0.5 for 19.
		if (xp > 0)
			xp = xp
			/ (cal.analogXMaximum() - cal.analogXCenter());
		else
			xp = xp / Math.abs((cal.analogXMinimum() - cal.analogXCenter()));

		double yp = ay - cal.analogYCenter();
		if (yp > 0)
			yp = yp
			/ (cal.analogYMaximum() - cal.analogYCenter());
		else
			yp = yp / Math.abs((cal.analogYMinimum() - cal.analogYCenter()));
		analogStickData = new AnalogStickData(xp,yp);

	}

	/**
	 * Creates a new WRDrumExtensionEvent from the given source with the given
	 * state and the given most recent event.
	 *
	 * @param source
	 *            The source, i.e. the Remote this reading came from
	 * @param data
	 *            The analog stick data
	 * @param buttonsPressed
	 *            The buttons pressed
	 * @param softness
	 *            The softness value of the most recently hit pad
	 * @param softnessPad
	 *            The code for the most recently hit pad
	 * @param lastEvent
	 *            The most recent event
	 */
	public WRDrumExtensionEvent(WiiRemote source, AnalogStickData data, int buttonsPressed, double softness, int softnessPad, WRDrumExtensionEvent lastEvent) {
		super(source);
		this.lastEvent = lastEvent;
        // Like the byte-array constructor, this keeps only one previous event.
        if(lastEvent != null)
        	lastEvent.lastEvent = null;
		analogStickData = data;
        this.buttonsPressed = buttonsPressed;
        this.softness = softness;
        this.softnessPad = softnessPad;
	}

	/**
	 * returns a blank event (containing no buttons and no last event)
	 */
	public static WRDrumExtensionEvent createBlankEvent() {
		// The blank event has no previous event, no stick data and zero softness.
		WRDrumExtensionEvent event = new WRDrumExtensionEvent();
        event.buttonsPressed = 0;
        return event;
	}

	/**
	 * Private, so only createBlankEvent can construct an event without data.
	 */
	private WRDrumExtensionEvent() {
	}

	public AnalogStickData getAnalogStickData() {
		return analogStickData;
	}

	/**
	 * Get the softness value of the most recently hit pad.
	 * @return the softness, a value between 0.0 and 1.0 (inclusive)
	 * if a pad was hit, -1 otherwise.
	 */
	public double getSoftness() {
		return softness;
	}
	
	/**
	 * Gets code of the most recently hit pad.
	 * @return an integer representing the last pad hit, or -1 if no known
	 * pad was hit. Values for the pad codes are in the constants YELLOW,
	 * GREEN, etc.
	 */
	public int getSoftnessPad() {
		return softnessPad;
	}
	
	/**
	 * Is the specified pad pressed? (Should only use the button constants such
	 * as YELLOW, etc.)
	 * 
	 * @param button
	 *            The button to check
	 * @return Is the pad pressed?
	 */
	public boolean isPressed(int button) {
		return ((buttonsPressed & button) == button);
	}

	/**
	 * Is the given button the only button pressed?
	 * 
	 * @param button
	 *            The button to check
	 * @return Is the given button the only button pressed?
	 */
	public boolean isOnlyPressed(int button) {
		return (buttonsPressed == button);
	}

	/**
	 * Is any of the given pads pressed?
	 * 
	 * @param buttons
	 *            The buttons to check
	 * @return Is any of the given pads pressed?
	 */
	public boolean isAnyPressed(int buttons) {
		return ((buttonsPressed & buttons) != 0);
	}

	/**
	 * Returns a boolean indicating whether or not the given pad was just
	 * pressed.
	 * 
	 * @param button
	 *            The pad to check
	 * @return A boolean indicating whether or not that pad was just pressed.
	 */
	public boolean wasPressed(int button) {
		// Needs a previous event. With none, as for a blank event, lastEvent is null and this
		// throws NullPointerException.
		return ((!lastEvent.isPressed(button)) && isPressed(button));
	}

	/**
	 * Returns a boolean indicating whether or not the given pad was just the
	 * only pad pressed.
	 * 
	 * @param button
	 *            The button to check
	 * @return A boolean indicating whether or not the given button pressed was
	 *         just pressed
	 */
	public boolean wasOnlyPressed(int button) {
		return ((!lastEvent.isPressed(button)) && isOnlyPressed(button));
	}

	/**
	 * Returns a boolean indicating whether or not a pad was just released.
	 * 
	 * @param button
	 *            The button to check
	 * @return A boolean indicating whether or not that pad was just released.
	 */
	public boolean wasReleased(int button) {
		return ((lastEvent.isPressed(button)) && (!isPressed(button)));
	}
}
