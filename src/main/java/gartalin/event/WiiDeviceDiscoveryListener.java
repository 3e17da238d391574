package gartalin.event;

/**
 * Hears a background find (GartaLin.findDevices). The library's caller implements it.
 */
public interface WiiDeviceDiscoveryListener {

	/**
	 * Called with each device found and connected.
	 */
	public void wiiDeviceDiscovered(WiiDeviceDiscoveredEvent evt);

	/**
	 * Called once the find ends.
	 * 
	 * @param numberFound
	 *            The number of devices found
	 */
	public void findFinished(int numberFound);
}
