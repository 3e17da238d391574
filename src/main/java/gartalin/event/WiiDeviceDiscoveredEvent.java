package gartalin.event;

import gartalin.WiiDevice;

/**
 * An event representing a device found by a background find.
 */
public class WiiDeviceDiscoveredEvent {

	/**
	 * The connected device.
	 */
	private WiiDevice device;

	/**
	 * The device's number in this find, from 0.
	 */
	private int number;

	/**
	 * Creates a new WiiDeviceDiscoveredEvent.
	 * 
	 * @param device
	 *            The connected device
	 * @param number
	 *            The device's number in this find, from 0
	 */
	public WiiDeviceDiscoveredEvent(WiiDevice device, int number) {
		this.device = device;
		this.number = number;
	}

	/**
	 * Returns the connected device.
	 */
	public WiiDevice getWiiDevice() {
		return device;
	}

	/**
	 * Returns the device's number in this find, from 0.
	 */
	public int getNumber() {
		return number;
	}
}
