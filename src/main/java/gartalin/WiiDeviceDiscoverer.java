package gartalin;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Class used to actually discover the Wii devices.
 */
class WiiDeviceDiscoverer implements DiscoveryListener
{
    /** The name for the Wii Remote. */
    private static final String WII_REMOTE_NAME = "Nintendo RVL-CNT-01";
    
    /** The name for the Balance Board. */
    private static final String BALANCE_BOARD_NAME = "Nintendo RVL-WBC-01";
    
    /** A list of all found Wii devices connected during this session */
    private static Vector<WiiDevice> allFoundDevices = new Vector<WiiDevice>();
    
    /**
     * Inquiries are started and cancelled on this agent with this object as the listener.
     */
    private DiscoveryAgent discAgent;
    
    /** Stores what kind of device to search for */
    private int searchTarget;
    
    /** Stores the connection URL of the last discovered Wii device */
    private String deviceAddress;
    /**
     * This is 1 for a Wii Remote and 2 for a Balance Board. getDevice resets it to 0 after using
     * it.
     */
    private int deviceType;
    
    /** True when a new device inquiry is running */
    private boolean inquiryInProgress;
    
    /**
     * Create a new WiiDeviceDiscoverer for the given DiscoveryAgent.
     * 
     * @param discAgent The discovery agent to use for device discovery.
     */
    WiiDeviceDiscoverer(DiscoveryAgent discAgent)
    {
        this.discAgent = discAgent;
        searchTarget = -1;
        deviceAddress = null;
        inquiryInProgress = false;
    }

    /**
     * Starts a device inquiry looking for Wii devices.
     * 
     * @param target bitfield representing the kind of device to look for
     *               (1 = Wii Remote, 2 = Balance Board)
     * @throws java.lang.IllegalArgumentException
     * @throws javax.bluetooth.BluetoothStateException
     */
    void startSearch(int target)
            throws IllegalArgumentException, BluetoothStateException
    {
        searchTarget = target;
        // The flag is set before the inquiry starts, so a waitForDiscovery call made after this
        // returns blocks until inquiryCompleted clears it.
        inquiryInProgress = true;
        discAgent.startInquiry(DiscoveryAgent.GIAC, this);
    }
    
    /**
     * Stops device discovery.
     */
    void stopSearch()
    {
        // With JSR-82, a cancelled inquiry still ends in inquiryCompleted, which clears the flag
        // and wakes any waiters.
        discAgent.cancelInquiry(this);
    }

    ////////////////////// DiscoveryListener Implementation ////////////////////

    public synchronized void deviceDiscovered(RemoteDevice remoteDevice,
            DeviceClass deviceClass)
    {
        try
        {
            // Passing false lets the stack return a cached name instead of always contacting the
            // device.
            String name = remoteDevice.getFriendlyName(false);
     
            GartaLin.LOGGER.fine("Found " + name + " (" +
                    remoteDevice.getBluetoothAddress() + ")");
            
            /**
             * Device discovery may run more than once in a session. Devices
             * that are still connected are skipped; disconnected ones are
             * dropped from the list.
             */
            for (int i = 0; i < allFoundDevices.size(); i++)
            {
                WiiDevice device = allFoundDevices.get(i);
                
                // Only connected devices count as already found. Disconnected ones are pruned in
                // this same pass.
                if (device.isConnected())
                {
                    if (device.getBluetoothAddress().equals(
                            remoteDevice.getBluetoothAddress()))
                    {
                        // Device already discovered
                        GartaLin.LOGGER.fine(name + " is already connected.");
                        // Returning here means a device that is still connected is never offered a
                        // second time.
                        return;
                    }
                }
                else
                {
                    allFoundDevices.remove(device);
                    // Stepping back is needed because the removal shifts the next element into
                    // index i.
                    i--;
                    Runtime.getRuntime().gc();
                }
            }

            // Names must match exactly. A null friendly name throws here, and the catch below then
            // passes the device over.
            if (name.equals(WII_REMOTE_NAME))
            {
                GartaLin.LOGGER.fine(name + " is a Wii Remote.");
                
                // Bit 0 of the target selects Wii Remotes. The first match is stored and the
                // inquiry is cancelled, so only one device is kept per search.
                if ((searchTarget & GartaLin.WII_REMOTE) != 0)
                {
                    deviceAddress = "btl2cap://" +
                            remoteDevice.getBluetoothAddress();
                    deviceType = GartaLin.WII_REMOTE;
                    discAgent.cancelInquiry(this);
                }
            }
            else if (name.equals(BALANCE_BOARD_NAME))
            {
                GartaLin.LOGGER.fine(name + " is a Balance Board.");
                
                // Bit 1 selects Balance Boards. With a target of 3, whichever kind is found first
                // wins.
                if ((searchTarget & GartaLin.BALANCE_BOARD) != 0)
                {
                    deviceAddress = "btl2cap://" +
                            remoteDevice.getBluetoothAddress();
                    deviceType = GartaLin.BALANCE_BOARD;
                    discAgent.cancelInquiry(this);
                }
            }
            else
            {
                GartaLin.LOGGER.fine(name + " is NOT a known device.");
            }
        }
        catch (Exception ex)
        {
            // The device whose name could not be read is passed over and the inquiry goes on to
            // the others; it still ends in inquiryCompleted, which releases waitForDiscovery.
            GartaLin.LOGGER.log(Level.SEVERE, "Error discovering device.", ex);
        }
    }

    public void inquiryCompleted(int errorCode)
    {
        // The flag must be cleared before notifying, because waiters recheck it when they wake.
        inquiryInProgress = false;
        notifyDiscovery();
    }

    /** Not used. */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {}

    /** Not used. */
    public void serviceSearchCompleted(int transID, int respCode) {}
    
    /**
     * Returns the Wii device discovered during the last search operation
     * @throws java.io.IOException 
     */
    WiiDevice getDevice() throws IOException
    {
        // The result is null when the search found no matching device, or when the last one was
        // already returned.
        if (deviceAddress == null)
        {
            return null;
        }
        
        WiiDevice device = null;
        
        try
        {
            if (deviceType == GartaLin.WII_REMOTE)
            {
                device = new WiiRemote(deviceAddress);
            }
            else if (deviceType == GartaLin.BALANCE_BOARD)
            {
                device = new BalanceBoard(deviceAddress);
            }
            
            // Clearing these means each search hands out at most one device.
            deviceAddress = null;
            deviceType = 0;

            if (device != null)
            {
                // Recording the device lets later searches skip it while it stays connected.
                allFoundDevices.add(device);
            }

            return device;
        }
        catch (IOException ex)
        {
            GartaLin.LOGGER.log(Level.SEVERE, "Error getting device!", ex);

            try
            {
                device.disconnect();
            }
            catch (Exception ex2)
            {
                // ignore
            }

            throw ex;
        }
    }
    
    /**
     * Blocks the calling threads until the device discovery finishes
     * @throws java.lang.InterruptedException
     */
    synchronized void waitForDiscovery() throws InterruptedException
    {
        // The loop rechecks the flag, so a spurious wakeup cannot return before the inquiry has
        // finished.
        while (inquiryInProgress)
        {
            this.wait();
        }

        // There is always a fixed 500 ms pause after the inquiry ends, even when nothing was
        // found.
        Thread.sleep(500);
    }

    /**
     * Call after a device discovery finished to notify calling threads
     */
    synchronized private void notifyDiscovery()
    {
        // All threads blocked in waitForDiscovery are woken, and each one rechecks
        // inquiryInProgress.
        this.notifyAll();
    }
}
