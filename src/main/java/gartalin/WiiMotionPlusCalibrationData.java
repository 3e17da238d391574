/*
 * Holds twelve calibration values for yaw, pitch and roll, set once through the constructor and
 * read back through getters; with no setters, an instance never changes after construction.
 */
package gartalin;

public class WiiMotionPlusCalibrationData
{
    /**
     * The fields form four groups of three (Zero Low, One Low, Zero High, One High), each group
     * ordered yaw, pitch, roll.
     */
    private double yawZeroLow, pitchZeroLow, rollZeroLow;
    private double yawOneLow, pitchOneLow, rollOneLow;
    private double yawZeroHigh, pitchZeroHigh, rollZeroHigh;
    private double yawOneHigh, pitchOneHigh, rollOneHigh;

    /**
     * All twelve parameters are doubles, so swapped arguments still compile; callers must pass
     * them in the same group and axis order as the fields.
     */
    public WiiMotionPlusCalibrationData(double yawZeroLow, double pitchZeroLow,
            double rollZeroLow, double yawOneLow, double pitchOneLow,
            double rollOneLow, double yawZeroHigh, double pitchZeroHigh,
            double rollZeroHigh, double yawOneHigh, double pitchOneHigh,
            double rollOneHigh)
    {
        this.yawZeroLow = yawZeroLow;
        this.pitchZeroLow = pitchZeroLow;
        this.rollZeroLow = rollZeroLow;
        this.yawOneLow = yawOneLow;
        this.pitchOneLow = pitchOneLow;
        this.rollOneLow = rollOneLow;
        this.yawZeroHigh = yawZeroHigh;
        this.pitchZeroHigh = pitchZeroHigh;
        this.rollZeroHigh = rollZeroHigh;
        this.yawOneHigh = yawOneHigh;
        this.pitchOneHigh = pitchOneHigh;
        this.rollOneHigh = rollOneHigh;
    }

    /**
     * The getters follow that same order and each returns its field exactly as the constructor
     * stored it.
     */
    public double getYawZeroLow()
    {
        return yawZeroLow;
    }

    public double getPitchZeroLow()
    {
        return pitchZeroLow;
    }

    public double getRollZeroLow()
    {
        return rollZeroLow;
    }

    public double getYawOneLow()
    {
        return yawOneLow;
    }

    public double getPitchOneLow()
    {
        return pitchOneLow;
    }

    public double getRollOneLow()
    {
        return rollOneLow;
    }

    public double getYawZeroHigh()
    {
        return yawZeroHigh;
    }

    public double getPitchZeroHigh()
    {
        return pitchZeroHigh;
    }

    public double getRollZeroHigh()
    {
        return rollZeroHigh;
    }

    public double getYawOneHigh()
    {
        return yawOneHigh;
    }

    public double getPitchOneHigh()
    {
        return pitchOneHigh;
    }

    public double getRollOneHigh()
    {
        return rollOneHigh;
    }
}
