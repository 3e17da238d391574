package gartalin.event;

import gartalin.WiiMotionPlusCalibrationData;
import gartalin.WiiMotionPlusExtension;
import gartalin.WiiRemote;
import gartalin.GartaLin;

/**
 * An event representing the Wii Motion Plus's current gyroscope data.<br>
 * Each velocity is computed from the raw value as
 * <pre>
 * velocity = (raw - zero) / one
 * </pre>
 * using the slow or fast calibration values depending on the slow-mode flag.
 */
public class WRWiiMotionPlusExtensionEvent extends WRExtensionEvent {

    /**
     * How quickly is the Remote spinning around its axis from left to right?
     */
    private double yawVelocity;

    /**
     * How quickly is the Remote spinning around its axis from front to back?
     */
    private double pitchVelocity;

    /**
     * How quickly is the Remote spinning around its axis from top to bottom?
     */
    private double rollVelocity;

    /**
     * Creates a new WRWiiMotionPlusExtensionEvent with the given source and data byte array.
     *
     * @param source The source, i.e. the {@link WiiRemote} this reading came from
     * @param data The data byte array
     * @param offset The point in the byte array where the relevant data starts.
     */
    public WRWiiMotionPlusExtensionEvent(WiiRemote source, byte[] data, int offset) {
        super(source);
        // Gives 14-bit readings from 0 to 16383. The low byte comes from bytes 0 to 2, and bits 2
        // to 7 of bytes 3 to 5 become bits 8 to 13. For example, data[0] = 0x10 and data[3] = 0x84
        // give 0x84 << 6 = 8448, plus 16 = 8464.
        int yawRaw = (data[0 + offset] & 0xff) + ((data[3 + offset] & 0xfc) << 6);
        int rollRaw = (data[1 + offset] & 0xff) + ((data[4 + offset] & 0xfc) << 6);
        int pitchRaw = (data[2 + offset] & 0xff) + ((data[5 + offset] & 0xfc) << 6);

        //each axis has a slow-mode flag that selects which calibration values apply
        boolean pitchSlow = GartaLin.areBitsOn(data[3 + offset], 0x1);
        // The flags share bytes with the high raw bits, but they sit in bits 0 and 1, which the
        // 0xfc masks above leave out.
        boolean yawSlow = GartaLin.areBitsOn(data[3 + offset], 0x2);
        boolean rollSlow = GartaLin.areBitsOn(data[4 + offset], 0x2);

        // The remote's passthrough extension must be a WiiMotionPlusExtension, or the cast throws
        // ClassCastException.
        WiiMotionPlusCalibrationData cal = ((WiiMotionPlusExtension) source.getPassthroughExtension()).getCalibrationData();
        //cal now contains calibration data about the motion plus

        yawVelocity = (yawRaw - (yawSlow ? cal.getYawZeroLow() : cal.getYawZeroHigh())) / (yawSlow ? cal.getYawOneLow() : cal.getYawOneHigh());
        rollVelocity = (rollRaw - (rollSlow ? cal.getRollZeroLow() : cal.getRollZeroHigh())) / (rollSlow ? cal.getRollOneLow() : cal.getRollOneHigh());
        pitchVelocity = (pitchRaw - (pitchSlow ? cal.getPitchZeroLow() : cal.getPitchZeroHigh())) / (pitchSlow ? cal.getPitchOneLow() : cal.getPitchOneHigh());
    }

    /**
     * Creates a new WRWiiMotionPlusExtensionEvent with the given source and angular velocities.
     *
     * @param source The source, i.e. the Remote this reading came from
     * @param yawVelocity the yaw
     * @param pitchVelocity the pitch
     * @param rollVelocity the roll
     */
    public WRWiiMotionPlusExtensionEvent(WiiRemote source, double yawVelocity, double pitchVelocity, double rollVelocity) {
        super(source);
        this.yawVelocity = yawVelocity;
        this.pitchVelocity = pitchVelocity;
        this.rollVelocity = rollVelocity;
    }

    /**
     * Returns the yaw velocity.
     *
     * @return The yaw velocity.
     */
    public double getYawVelocity() {
        return yawVelocity;
    }

    /**
     * Returns the roll velocity.
     *
     * @return The roll velocity.
     */
    public double getRollVelocity() {
        return rollVelocity;
    }

    /**
     * Returns the pitch velocity.
     *
     * @return The pitch velocity.
     */
    public double getPitchVelocity() {
        return pitchVelocity;
    }
}
