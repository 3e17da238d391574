package gartalin.event;

import gartalin.GartaLin;
import gartalin.WiiRemote;

/**
 * An event representing a status report of the Wii Remote: battery, extension, speaker, IR and
 * LEDs.
 */
public class WRStatusEvent extends WREvent {

	/**
	 * The flags byte of the report.
	 */
	private int flags;

	/**
	 * The battery byte of the report, 0 to 200.
	 */
	private int battery;

	/**
	 * Creates a new WRStatusEvent from the given status report (0x20).
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this report came from
	 * @param report
	 *            The report: flags at index 4, battery at index 7
	 */
	public WRStatusEvent(WiiRemote source, byte[] report) {
		super(source);
		flags = report[4] & 0xff;
		battery = report[7] & 0xff;
	}

	/**
	 * Returns the battery level.
	 * 
	 * @return The battery level, as a fraction of full (200)
	 */
	public double getBatteryLevel() {
		return battery / 200.;
	}

	/**
	 * Is the battery nearly empty?
	 * 
	 * @return True if the battery is nearly empty
	 */
	public boolean isBatteryLow() {
		return GartaLin.areBitsOn(flags, 0x01);
	}

	/**
	 * Is an extension connected?
	 * 
	 * @return True if an extension is connected
	 */
	public boolean isExtensionConnected() {
		return GartaLin.areBitsOn(flags, 0x02);
	}

	/**
	 * Is the speaker enabled?
	 * 
	 * @return True if the speaker is enabled
	 */
	public boolean isSpeakerEnabled() {
		return GartaLin.areBitsOn(flags, 0x04);
	}

	/**
	 * Is the IR camera enabled?
	 * 
	 * @return True if the IR camera is enabled
	 */
	public boolean isIRSensorEnabled() {
		return GartaLin.areBitsOn(flags, 0x08);
	}

	/**
	 * Is the given LED lit?
	 * 
	 * @param light
	 *            The light, 0 to 3
	 * @return True if the LED is lit
	 */
	public boolean isLEDIlluminated(int light) {
		return GartaLin.areBitsOn(flags, 0x10 << light);
	}
}
