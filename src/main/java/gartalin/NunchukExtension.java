package gartalin;

import gartalin.event.WRNunchukExtensionEvent;

/**
 * Provides the core functionality for the Nunchuk. This class can be
 * subclassed for new extensions by overriding the getCode function to return
 * the specific codes, and the createWRExtensionEvent method to return your
 * implementing WRExtensionEvent extension. When registering your new
 * extension, be sure that there is a constructor with signature
 * YourExtension(int payload, WiiRemote remote) as this is how the
 * WiiRemoteExtensionFactory creates instances of extension objects.
 */
public class NunchukExtension extends WiiRemoteExtension implements Passthroughable
{
    /** The Nunchuk's extension code. */
    private static final long EXTENSION_CODE = 0xA4200000L;

    /** The calibration data as read off the controller. */
    private NunchukCalibrationData calibrationData = null;
    
    /** The previous event received. */
    private WRNunchukExtensionEvent lastEvent =
            WRNunchukExtensionEvent.createBlankEvent();
    
    /** Used for synchronizing the Nunchuk's input generation. */
    private Object nunchukInputSync = new Object();
    
    /**
     * The factory calls this (int, WiiRemote) signature by reflection. The remote argument may be
     * null, as it is for the registered prototype.
     */
    public NunchukExtension(int payload, WiiRemote remote)
    {
        super(payload, remote);
    }

    /**
     * For internal use only! The Nunchuk calibration data as read from the
     * device.
     * 
     * @param calibrationData The calibration data to set.
     */
    void setCalibrationData(NunchukCalibrationData calibrationData)
    {
        // Until this is called, getCalibrationData returns null.
        this.calibrationData = calibrationData;
    }
    
    /**
     * Method that returns the NunchukCalibrationData for this
     * extension. If this is called before the calibration data has been read
     * then the data may not be accurate as to what is returned in events from
     * the controller.
     *
     * @return The calibration data for this Nunchuk.
     */
    public NunchukCalibrationData getCalibrationData()
    {
        return calibrationData;
    }

    /**
     * {@inheritDoc}
     */
    public WRNunchukExtensionEvent createWRExtensionEvent(WiiRemote remote, byte[] message, int start)
    {
        WRNunchukExtensionEvent evt;

        // Building the event and replacing lastEvent happen under one lock, so each event is based
        // on the one stored before it, even when calls overlap.
        synchronized (nunchukInputSync)
        {
            evt = new WRNunchukExtensionEvent(remote, message, start, lastEvent);
            lastEvent = evt;
        }

        return evt;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPayloadValid(int payload)
    {
        // Only a payload of exactly CODE_LENGTH (6) is accepted.
        return payload == WiiRemoteExtension.CODE_LENGTH;
    }

    /**
     * {@inheritDoc}
     */
    public long getCode()
    {
        return EXTENSION_CODE;
    }

    /** {@inheritDoc} */
    public byte getPassthroughMode()
    {
        // The Nunchuk uses mode 5, while the Classic Controller, Guitar and Drum use 7.
        return WiiRemotePassthroughExtension.PASSTHROUGH_NUNCHUCK_MODE;
    }
}
