package gartalin;

/**
 * The calibration of a Nunchuk: its stick, as DrumCalibrationData holds it, and its
 * accelerometer, as AccelerationConstants. They cannot change after construction.
 */
public class NunchukCalibrationData extends DrumCalibrationData
{
    private AccelerationConstants accelerationConstants;

    /**
     * The order is: x, y, z at 0 g; x, y, z at 1 g; stick X maximum, minimum, center; stick Y
     * maximum, minimum, center.
     */
    public NunchukCalibrationData(int xZero, int yZero, int zZero, int xOne, int yOne, int zOne,
            int analogXMaximum, int analogXMinimum, int analogXCenter,
            int analogYMaximum, int analogYMinimum, int analogYCenter)
    {
        super(analogXMaximum, analogXMinimum, analogXCenter,
                analogYMaximum, analogYMinimum, analogYCenter);
        this.accelerationConstants = new AccelerationConstants(xZero, yZero, zZero, xOne, yOne, zOne);
    }

    /** Returns the calibration of the Nunchuk's accelerometer. */
    public AccelerationConstants getAccelerationConstants()
    {
        return accelerationConstants;
    }
}
