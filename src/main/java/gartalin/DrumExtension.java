package gartalin;

import gartalin.event.WRDrumExtensionEvent;

/**
 * Provides the core functionality for a Drum Controller. This class can be
 * subclassed for new extensions by overriding the getCode function to return
 * the specific codes, and the createWRExtensionEvent method to return your
 * implementing WRDrumExtensionEvent extension. When registering your new
 * extension, be sure that there is a constructor with signature
 * YourDrumExtension(int payload, WiiRemote remote) as this is how the
 * WiiRemoteExtensionFactory creates instances of extension objects.
 */
public class DrumExtension extends WiiRemoteExtension implements Passthroughable
{
    /** The Drum Controller's extension code. */
    final static long EXTENSION_CODE = 0x0100A4200103L;
    
    /** The calibration data as read off the controller. */
    private DrumCalibrationData calibrationData = null;

    /** The previous event received. */
    private WRDrumExtensionEvent lastEvent =
            WRDrumExtensionEvent.createBlankEvent();
    
    /** Used for synchronizing the input generation. */
    private Object drumInputSync = new Object();
    
    /**
     * Creates a new DrumExtension.
     */
    public DrumExtension(int payload, WiiRemote remote)
    {
        // The factory calls this (int, WiiRemote) signature by reflection, so subclasses must keep
        // it.
        super(payload, remote);
    }

    /** {@inheritDoc} */
    public boolean isPayloadValid(int payload)
    {
        // Only a payload of exactly CODE_LENGTH (6) is accepted.
        return payload == CODE_LENGTH;
    }

    /** {@inheritDoc} */
    public long getCode()
    {
        return EXTENSION_CODE;
    }
    
    /**
     * {@inheritDoc}
     */
    public WRDrumExtensionEvent createWRExtensionEvent(
            WiiRemote remote, byte[] message, int start)
    {
        // Unlike the Guitar and Classic Controller, no calibration is read here, so a null
        // calibrationData does not affect event creation.
        WRDrumExtensionEvent evt;
        
        // The lock keeps creating the event and updating lastEvent together, so each event is
        // built on the one stored before it.
        synchronized (drumInputSync)
        {
            evt = new WRDrumExtensionEvent(remote, message, start, lastEvent);
            lastEvent = evt;
        }

        return evt;
    }

    /** {@inheritDoc} */
    public byte getPassthroughMode()
    {
        // This is the same mode as the Classic Controller and Guitar.
        return WiiRemotePassthroughExtension.PASSTHROUGH_CLASSIC_CONTROLLER_MODE;
    }

    /**
     * Method that returns the DrumCalibrationData for this
     * extension. If this is called before the calibration data has been read
     * then the data may not be accurate as to what is returned in events from
     * the controller.
     *
     * @return The calibration data for this Drum Controller.
     */
    public DrumCalibrationData getCalibrationData()
    {
        // This is null until setCalibrationData has been called.
        return calibrationData;
    }
    
    /** For internal use only! */
    void setCalibrationData(DrumCalibrationData calibrationData)
    {
        this.calibrationData = calibrationData;
    }
}
