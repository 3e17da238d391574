package gartalin;

/**
 * The calibration of a Guitar: its stick, as DrumCalibrationData holds it, and the whammy bar's
 * raw value at rest. The whammy zero is -1 until the first report sets it through the copy
 * constructor.
 */
public class GuitarCalibrationData extends DrumCalibrationData
{
    private double whammyBarZero;

    /**
     * The order is: stick X maximum, minimum, center, then Y maximum, minimum, center.
     */
    public GuitarCalibrationData(int analogXMaximum, int analogXMinimum, int analogXCenter,
            int analogYMaximum, int analogYMinimum, int analogYCenter)
    {
        super(analogXMaximum, analogXMinimum, analogXCenter,
                analogYMaximum, analogYMinimum, analogYCenter);
        this.whammyBarZero = -1;
    }

    /**
     * Copies the stick calibration of old and sets the whammy bar's zero.
     */
    public GuitarCalibrationData(GuitarCalibrationData old, double whammyBarZero)
    {
        super(old.analogXMaximum(), old.analogXMinimum(), old.analogXCenter(),
                old.analogYMaximum(), old.analogYMinimum(), old.analogYCenter());
        this.whammyBarZero = whammyBarZero;
    }

    /** Returns the whammy bar's raw value at rest, or -1 if it is not known yet. */
    public double whammyBarZero()
    {
        return whammyBarZero;
    }
}
