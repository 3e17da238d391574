package gartalin;

/**
 * The calibration of an analog stick: the raw maximum, minimum and center of each axis. The Drums
 * use it as it is; other extensions add their own values to it. They cannot change after
 * construction.
 */
public class DrumCalibrationData
{
    private int analogXMaximum, analogXMinimum, analogXCenter;
    private int analogYMaximum, analogYMinimum, analogYCenter;

    /**
     * The order is: X maximum, minimum, center, then Y maximum, minimum, center.
     */
    public DrumCalibrationData(int analogXMaximum, int analogXMinimum, int analogXCenter,
            int analogYMaximum, int analogYMinimum, int analogYCenter)
    {
        this.analogXMaximum = analogXMaximum;
        this.analogXMinimum = analogXMinimum;
        this.analogXCenter = analogXCenter;
        this.analogYMaximum = analogYMaximum;
        this.analogYMinimum = analogYMinimum;
        this.analogYCenter = analogYCenter;
    }

    /** Returns the raw X value with the stick at the center. */
    public int analogXCenter()
    {
        return analogXCenter;
    }

    /** Returns the raw X value with the stick fully right. */
    public int analogXMaximum()
    {
        return analogXMaximum;
    }

    /** Returns the raw X value with the stick fully left. */
    public int analogXMinimum()
    {
        return analogXMinimum;
    }

    /** Returns the raw Y value with the stick at the center. */
    public int analogYCenter()
    {
        return analogYCenter;
    }

    /** Returns the raw Y value with the stick fully up. */
    public int analogYMaximum()
    {
        return analogYMaximum;
    }

    /** Returns the raw Y value with the stick fully down. */
    public int analogYMinimum()
    {
        return analogYMinimum;
    }
}
