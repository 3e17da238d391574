package gartalin;

/**
 * The position of an analog stick, from -1 to 1 on each axis, with 0 at the center.
 */
public class AnalogStickData
{
    private double x, y;

    /**
     * Creates the position from its X and Y values.
     */
    public AnalogStickData(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /** Returns the X position, from -1 (left) to 1 (right). */
    public double getX()
    {
        return x;
    }

    /** Returns the Y position, from -1 (down) to 1 (up). */
    public double getY()
    {
        return y;
    }
}
