package gartalin;

/**
 * The calibration of an accelerometer: for each axis, the raw reading at 0 g, and the raw reading
 * at 1 g less the one at 0 g, so that (raw - zero) / one gives the acceleration in g. They cannot
 * change after construction.
 */
public class AccelerationConstants
{
    private double xZero, yZero, zZero;
    private double xOne, yOne, zOne;

    /**
     * The order is: the raw readings at 0 g, then the raw readings at 1 g, each as x, y, z.
     */
    public AccelerationConstants(int xZero, int yZero, int zZero, int xOne, int yOne, int zOne)
    {
        this.xZero = xZero;
        this.yZero = yZero;
        this.zZero = zZero;
        this.xOne = xOne - xZero;
        this.yOne = yOne - yZero;
        this.zOne = zOne - zZero;
    }

    /** Returns the raw X reading at 0 g. */
    public double xZero()
    {
        return xZero;
    }

    /** Returns the raw Y reading at 0 g. */
    public double yZero()
    {
        return yZero;
    }

    /** Returns the raw Z reading at 0 g. */
    public double zZero()
    {
        return zZero;
    }

    /** Returns the raw X reading at 1 g less the one at 0 g. */
    public double xOne()
    {
        return xOne;
    }

    /** Returns the raw Y reading at 1 g less the one at 0 g. */
    public double yOne()
    {
        return yOne;
    }

    /** Returns the raw Z reading at 1 g less the one at 0 g. */
    public double zOne()
    {
        return zOne;
    }
}
