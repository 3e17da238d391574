package gartalin;

import gartalin.event.WRWiiMotionPlusExtensionEvent;

/**
 * The factory registers and looks up this extension by its passthrough code, not by its extension
 * code.
 */
public class WiiMotionPlusExtension extends WiiRemotePassthroughExtension
{
    /** The passthrough code of the WiiMotionPlus. */
    private static final long PASSTHROUGH_CODE = 0xA6200005L;
    
    /** The extension code of the WiiMotionPlus. */
    private static final long EXTENSION_CODE = 0xA4200405L;

    /** The WiiMotionPlus's calibration data. */
    private WiiMotionPlusCalibrationData calibrationData = null;
    
    /** Used to sync WiiMotionPlus event generation. */
    private Object wmpInputSync = new Object();

    /**
     * The factory calls this (int, WiiRemote) signature by reflection, so subclasses must keep it.
     */
    public WiiMotionPlusExtension(int payload, WiiRemote remote)
    {
        super(payload, remote);
    }

    /**
     * Until this is called, getCalibrationData returns null.
     */
    void setCalibrationData(WiiMotionPlusCalibrationData calibrationData)
    {
        this.calibrationData = calibrationData;
    }
    
    /**
     * Method that returns the WiiMotionPlusCalibrationData for this
     * extension. If this is called before the calibration data has been read
     * then the data may not be accurate as to what is returned in events from
     * the controller.
     *
     * @return The calibration data for this WiiMotionPlus.
     */
    public WiiMotionPlusCalibrationData getCalibrationData()
    {
        return calibrationData;
    }

    /**
     * This value is the key the factory uses for registration and duplicate checks.
     */
    public long getPassthroughCode()
    {
        return PASSTHROUGH_CODE;
    }

    /** {@inheritDoc} */
    public WRWiiMotionPlusExtensionEvent createWRExtensionEvent(WiiRemote remote,
            byte[] message, int start)
    {
        synchronized (wmpInputSync)
        {
            // Unlike the other extensions, no previous event is passed in, so each event depends
            // only on the message.
            return new WRWiiMotionPlusExtensionEvent(remote, message, start);
        }
    }

    /**
     * {@inheritDoc}
     */
    public long getCode()
    {
        return EXTENSION_CODE;
    }

    public boolean isPayloadValid(int payload)
    {
        // Only a payload of exactly CODE_LENGTH (6) is accepted.
        return payload == WiiRemoteExtension.CODE_LENGTH;
    }
}
