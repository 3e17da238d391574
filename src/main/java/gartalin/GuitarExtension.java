package gartalin;

import gartalin.event.WRGuitarExtensionEvent;

/**
 * Provides the core functionality for a Guitar Controller. This class can be
 * subclassed for new extensions by overriding the getCode function to return
 * the specific codes, and the createWRExtensionEvent method to return your
 * implementing WRGuitarExtensionEvent extension. When registering your new
 * extension, be sure that there is a constructor with signature
 * YourGuitarExtension(int payload, WiiRemote remote) as this is how the
 * WiiRemoteExtensionFactory creates instances of extension objects.
 */
public class GuitarExtension extends WiiRemoteExtension implements Passthroughable
{
    /** The Guitar Controller's extension code. */
    final static long EXTENSION_CODE = 0xA4200103L;
    
    /** The calibration data as read off the controller. */
    private GuitarCalibrationData calibrationData = null;

    /** The previous event received. */
    private WRGuitarExtensionEvent lastEvent =
            WRGuitarExtensionEvent.createBlankEvent();
    
    /** Used for synchronizing the input generation. */
    private Object guitarInputSync = new Object();
    
    /**
     * Creates a new GuitarExtension.
     */
    public GuitarExtension(int payload, WiiRemote remote)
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
    public WRGuitarExtensionEvent createWRExtensionEvent(
            WiiRemote remote, byte[] message, int start)
    {
        // setCalibrationData must have run before the first event, because calibrationData is read
        // without a null check. A whammy zero of -1 is treated as unset and is then taken from the
        // current report.
        if (calibrationData.whammyBarZero() == -1.0D)
        {
            // This is the low five bits of byte 3, from 0 to 31. For example, a byte of 0xF4 gives
            // 0x14, which is 20, and the mask strips the sign of the byte.
            double whammyZero = message[start+3] & 0x1F;
            calibrationData = new GuitarCalibrationData(
                    calibrationData, whammyZero);
        }
        
        WRGuitarExtensionEvent evt;
        
        // The lock keeps creating the event and updating lastEvent together, so concurrent calls
        // cannot build on the same previous event.
        synchronized (guitarInputSync)
        {
            evt = new WRGuitarExtensionEvent(remote, message, start, lastEvent);
            lastEvent = evt;
        }

        return evt;
    }

    /** {@inheritDoc} */
    public byte getPassthroughMode()
    {
        // This is the same mode as the Classic Controller and Drum.
        return WiiRemotePassthroughExtension.PASSTHROUGH_CLASSIC_CONTROLLER_MODE;
    }

    /**
     * Method that returns the GuitarCalibrationData for this
     * extension. If this is called before the calibration data has been read
     * then the data may not be accurate as to what is returned in events from
     * the controller.
     *
     * @return The calibration data for this Guitar Controller.
     */
    public GuitarCalibrationData getCalibrationData()
    {
        return calibrationData;
    }
    
    /** For internal use only! */
    void setCalibrationData(GuitarCalibrationData calibrationData)
    {
        this.calibrationData = calibrationData;
    }
}
