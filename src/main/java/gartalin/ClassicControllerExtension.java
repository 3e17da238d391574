package gartalin;

import gartalin.event.WRClassicControllerExtensionEvent;

/**
 * Provides the core functionality for a Classic Controller. This class can be
 * subclassed for new extensions by overriding the getCode function to return
 * the specific codes, and the createWRExtensionEvent method to return your
 * implementing WRClassicControllerExtensionEvent extension. When registering
 * your new extension, be sure that there is a constructor with signature
 * YourClassicControllerExtension(int payload, WiiRemote remote) as this is how
 * the WiiRemoteExtensionFactory creates instances of extension objects.
 */
public class ClassicControllerExtension extends WiiRemoteExtension implements Passthroughable
{
    /** The Classic Controller's extension code. */
    final static long EXTENSION_CODE = 0xA4200101L;
    
    /** The calibration data as read off the controller. */
    private ClassicControllerCalibrationData calibrationData = null;

    /** The previous event received. */
    private WRClassicControllerExtensionEvent lastEvent =
            WRClassicControllerExtensionEvent.createBlankEvent();
    
    /** Used for synchronizing the ClassicController's input generation. */
    private Object classicControllerInputSync = new Object();
    
    /**
     * Creates a new ClassicControllerExtension.
     */
    public ClassicControllerExtension(int payload, WiiRemote remote)
    {
        // The factory builds instances through reflection on exactly this (int, WiiRemote)
        // signature, so subclasses must keep it.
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
    public WRClassicControllerExtensionEvent createWRExtensionEvent(
            WiiRemote remote, byte[] message, int start)
    {
        // setCalibrationData must have run before the first event, because calibrationData is read
        // without a null check. A left trigger zero of -1 is treated as unset, and the trigger
        // zeros are then taken from the current report.
        if (calibrationData.leftTriggerZero() == -1.0D)
        {
            // This builds a 5-bit value from two bytes: bits 5-6 of byte 2 move to bits 3-4, and
            // the top three bits of byte 3 fill bits 0-2. For example, 0x60 and 0xE0 give 24 + 7 =
            // 31. The masks keep the result from 0 to 31 even though the bytes are signed.
            double leftShift = ((message[start+2] & 0x60) >> 2) +
                    ((message[start+3] & 0xE0) >> 5);
            // This is the low five bits of byte 3, from 0 to 31.
            double rightShift = message[start+3] & 0x1F;
            calibrationData = new ClassicControllerCalibrationData(calibrationData, leftShift, rightShift);
        }
        
        WRClassicControllerExtensionEvent evt;
        
        // The lock makes building the event and replacing lastEvent one step, so two concurrent
        // calls cannot build on the same previous event.
        synchronized (classicControllerInputSync)
        {
            evt = new WRClassicControllerExtensionEvent(remote, message, start, lastEvent);
            lastEvent = evt;
        }

        return evt;
    }

    /** {@inheritDoc} */
    public byte getPassthroughMode()
    {
        // Classic Controller, Guitar and Drum report 7, while the Nunchuk reports 5.
        return WiiRemotePassthroughExtension.PASSTHROUGH_CLASSIC_CONTROLLER_MODE;
    }

    /**
     * Method that returns the ClassicControllerCalibrationData for this
     * extension. If this is called before the calibration data has been read
     * then the data may not be accurate as to what is returned in events from
     * the controller.
     *
     * @return The calibration data for this Classic Controller.
     */
    public ClassicControllerCalibrationData getCalibrationData()
    {
        return calibrationData;
    }
    
    /** For internal use only! */
    void setCalibrationData(ClassicControllerCalibrationData calibrationData)
    {
        this.calibrationData = calibrationData;
    }
}
