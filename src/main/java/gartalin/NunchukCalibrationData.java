package gartalin;

/**
 * The calibration of a Nunchuk: its accelerometer, as AccelerationConstants holds it, and the raw
 * maximum, minimum and center of each stick axis. They cannot change after construction.
 */
public class NunchukCalibrationData extends AccelerationConstants
{
    private int analogXMaximum, analogXMinimum, analogXCenter;
    private int analogYMaximum, analogYMinimum, analogYCenter;

    /**
     * The order is: x, y, z at 0 g; x, y, z at 1 g; stick X maximum, minimum, center; stick Y
     * maximum, minimum, center.
     */
    public NunchukCalibrationData(int xZero, int yZero, int zZero, int xOne, int yOne, int zOne,
            int analogXMaximum, int analogXMinimum, int analogXCenter,
            int analogYMaximum, int analogYMinimum, int analogYCenter)
    {
        super(xZero, yZero, zZero, xOne, yOne, zOne);
        this.analogXMaximum = analogXMaximum;
        this.analogXMinimum = analogXMinimum;
        this.analogXCenter = analogXCenter;
        this.analogYMaximum = analogYMaximum;
        this.analogYMinimum = analogYMinimum;
        this.analogYCenter = analogYCenter;
    }

    /** Returns the raw stick X value at the center. */
    public int analogXCenter()
    {
        return analogXCenter;
    }

    /** Returns the raw stick X value fully right. */
    public int analogXMaximum()
    {
        return analogXMaximum;
    }

    /** Returns the raw stick X value fully left. */
    public int analogXMinimum()
    {
        return analogXMinimum;
    }

    /** Returns the raw stick Y value at the center. */
    public int analogYCenter()
    {
        return analogYCenter;
    }

    /** Returns the raw stick Y value fully up. */
    public int analogYMaximum()
    {
        return analogYMaximum;
    }

    /** Returns the raw stick Y value fully down. */
    public int analogYMinimum()
    {
        return analogYMinimum;
    }
}
