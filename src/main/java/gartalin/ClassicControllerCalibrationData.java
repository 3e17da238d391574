package gartalin;

/**
 * The calibration of a Classic Controller: the raw maximum, minimum and center of each axis of the
 * left and right sticks, and the raw values of the triggers at rest. The trigger zeros are -1
 * until the first report sets them through the copy constructor.
 */
public class ClassicControllerCalibrationData
{
    private int leftAnalogXMaximum, leftAnalogXMinimum, leftAnalogXCenter;
    private int leftAnalogYMaximum, leftAnalogYMinimum, leftAnalogYCenter;
    private int rightAnalogXMaximum, rightAnalogXMinimum, rightAnalogXCenter;
    private int rightAnalogYMaximum, rightAnalogYMinimum, rightAnalogYCenter;
    private double leftTriggerZero, rightTriggerZero;

    /**
     * The order is: left X maximum, minimum, center; left Y maximum, minimum, center; then the
     * same six for the right stick.
     */
    public ClassicControllerCalibrationData(int leftAnalogXMaximum, int leftAnalogXMinimum,
            int leftAnalogXCenter, int leftAnalogYMaximum, int leftAnalogYMinimum,
            int leftAnalogYCenter, int rightAnalogXMaximum, int rightAnalogXMinimum,
            int rightAnalogXCenter, int rightAnalogYMaximum, int rightAnalogYMinimum,
            int rightAnalogYCenter)
    {
        this.leftAnalogXMaximum = leftAnalogXMaximum;
        this.leftAnalogXMinimum = leftAnalogXMinimum;
        this.leftAnalogXCenter = leftAnalogXCenter;
        this.leftAnalogYMaximum = leftAnalogYMaximum;
        this.leftAnalogYMinimum = leftAnalogYMinimum;
        this.leftAnalogYCenter = leftAnalogYCenter;
        this.rightAnalogXMaximum = rightAnalogXMaximum;
        this.rightAnalogXMinimum = rightAnalogXMinimum;
        this.rightAnalogXCenter = rightAnalogXCenter;
        this.rightAnalogYMaximum = rightAnalogYMaximum;
        this.rightAnalogYMinimum = rightAnalogYMinimum;
        this.rightAnalogYCenter = rightAnalogYCenter;
        this.leftTriggerZero = -1;
        this.rightTriggerZero = -1;
    }

    /**
     * Copies the stick calibration of old and sets the trigger zeros.
     */
    public ClassicControllerCalibrationData(ClassicControllerCalibrationData old,
            double leftTriggerZero, double rightTriggerZero)
    {
        this(old.leftAnalogXMaximum, old.leftAnalogXMinimum, old.leftAnalogXCenter,
                old.leftAnalogYMaximum, old.leftAnalogYMinimum, old.leftAnalogYCenter,
                old.rightAnalogXMaximum, old.rightAnalogXMinimum, old.rightAnalogXCenter,
                old.rightAnalogYMaximum, old.rightAnalogYMinimum, old.rightAnalogYCenter);
        this.leftTriggerZero = leftTriggerZero;
        this.rightTriggerZero = rightTriggerZero;
    }

    /** Returns the left stick's raw X value at the center. */
    public int leftAnalogXCenter()
    {
        return leftAnalogXCenter;
    }

    /** Returns the left stick's raw X value fully right. */
    public int leftAnalogXMaximum()
    {
        return leftAnalogXMaximum;
    }

    /** Returns the left stick's raw X value fully left. */
    public int leftAnalogXMinimum()
    {
        return leftAnalogXMinimum;
    }

    /** Returns the left stick's raw Y value at the center. */
    public int leftAnalogYCenter()
    {
        return leftAnalogYCenter;
    }

    /** Returns the left stick's raw Y value fully up. */
    public int leftAnalogYMaximum()
    {
        return leftAnalogYMaximum;
    }

    /** Returns the left stick's raw Y value fully down. */
    public int leftAnalogYMinimum()
    {
        return leftAnalogYMinimum;
    }

    /** Returns the right stick's raw X value at the center. */
    public int rightAnalogXCenter()
    {
        return rightAnalogXCenter;
    }

    /** Returns the right stick's raw X value fully right. */
    public int rightAnalogXMaximum()
    {
        return rightAnalogXMaximum;
    }

    /** Returns the right stick's raw X value fully left. */
    public int rightAnalogXMinimum()
    {
        return rightAnalogXMinimum;
    }

    /** Returns the right stick's raw Y value at the center. */
    public int rightAnalogYCenter()
    {
        return rightAnalogYCenter;
    }

    /** Returns the right stick's raw Y value fully up. */
    public int rightAnalogYMaximum()
    {
        return rightAnalogYMaximum;
    }

    /** Returns the right stick's raw Y value fully down. */
    public int rightAnalogYMinimum()
    {
        return rightAnalogYMinimum;
    }

    /** Returns the left trigger's raw value at rest, or -1 if it is not known yet. */
    public double leftTriggerZero()
    {
        return leftTriggerZero;
    }

    /** Returns the right trigger's raw value at rest, or -1 if it is not known yet. */
    public double rightTriggerZero()
    {
        return rightTriggerZero;
    }
}
