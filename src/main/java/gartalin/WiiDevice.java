package gartalin;

/**
 * A device that GartaLin finds and connects to over Bluetooth: a Wii Remote or a Balance Board.
 */
public interface WiiDevice
{
    /**
     * Returns whether the device is currently connected.
     *
     * @return true if the device is connected, otherwise false
     */
    public boolean isConnected();

    /**
     * Returns the Bluetooth address of the device.
     *
     * @return the Bluetooth address
     */
    public String getBluetoothAddress();

    /**
     * Disconnects from the device.
     */
    public void disconnect();
}
