package gartalin.event;

import gartalin.GartaLin;
import gartalin.WiiRemote;

/**
 * An event representing the state of the Wii Remote's buttons.
 */
public class WRButtonEvent extends WREvent {

	/** A constant for the 2 button. */
	public static final int TWO = 0x0001;

	/** A constant for the 1 button. */
	public static final int ONE = 0x0002;

	/** A constant for the B button. */
	public static final int B = 0x0004;

	/** A constant for the A button. */
	public static final int A = 0x0008;

	/** A constant for the minus button. */
	public static final int MINUS = 0x0010;

	/** A constant for the home button. */
	public static final int HOME = 0x0080;

	/** A constant for the left button of the pad. */
	public static final int LEFT = 0x0100;

	/** A constant for the right button of the pad. */
	public static final int RIGHT = 0x0200;

	/** A constant for the down button of the pad. */
	public static final int DOWN = 0x0400;

	/** A constant for the up button of the pad. */
	public static final int UP = 0x0800;

	/** A constant for the plus button. */
	public static final int PLUS = 0x1000;

	/**
	 * The buttons held: report bytes 2 and 3 as one big endian value, a bit set when pressed.
	 */
	private int buttonsPressed;

	/**
	 * The buttons held in the previous event, or 0 if there was none.
	 */
	private int lastButtonsPressed;

	/**
	 * Creates a new WRButtonEvent from the given source with the given report and the given most
	 * recent event.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param report
	 *            The report, with the button bytes at indexes 2 and 3
	 * @param mostRecent
	 *            The most recent event, or null
	 */
	public WRButtonEvent(WiiRemote source, byte[] report, WRButtonEvent mostRecent) {
		super(source);
		// only the previous event's buttons are kept, so older events can be released
		if (mostRecent != null)
			lastButtonsPressed = mostRecent.buttonsPressed;
		buttonsPressed = GartaLin.bytesToInt(new byte[] { report[2], report[3] });
	}

	/**
	 * Are all of the given buttons pressed?
	 * 
	 * @param buttons
	 *            The buttons to check (constants such as A, ORed together)
	 * @return Are they all pressed?
	 */
	public boolean isPressed(int buttons) {
		return ((buttonsPressed & buttons) == buttons);
	}

	/**
	 * Were the given buttons just pressed: all held now, and not all held in the previous event?
	 * 
	 * @param buttons
	 *            The buttons to check
	 * @return Were they just pressed?
	 */
	public boolean wasPressed(int buttons) {
		return (isPressed(buttons) && (lastButtonsPressed & buttons) != buttons);
	}
}
