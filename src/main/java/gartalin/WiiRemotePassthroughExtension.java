package gartalin;

/**
 * A WiiRemoteExtension that has a passthrough code at registers
 * 0x04a600fa to 0x04a600ff.
 *
 */
public abstract class WiiRemotePassthroughExtension extends WiiRemoteExtension {

    //passthrough device init
    //writing the value 0x55 to register 0x04a600f0 triggers the passthrough init process
    //then the passthrough code is read from registers 0x04a600fa to 0x04a600ff
    
    /**
     * Write PASSTHROUGH_INITIALIZE to this register to initiate passthrough.
     */
    static final int PASSTHROUGH_INIT_REGISTER = 0x04a600f0;
    /**
     * Writing this value to PASSTHROUGH_INIT_REGISTER starts the passthrough init, after which the
     * code can be read from PASSTHROUGH_CODE_REGISTER.
     */
    static final byte PASSTHROUGH_INITIALIZE = 0x55;

    /**
     * The passthrough code can be read from this register.
     */
    static final int PASSTHROUGH_CODE_REGISTER = 0x04a600fa;

    /**
     * Write the passthrough mode to this register in order to set the passthrough mode.
     */
    static final int PASSTHROUGH_CONTROL_REGISTER = 0x04a600fe;

    /**
     * Disabled passthrough.
     */
    static final byte PASSTHROUGH_DISABLED_MODE = 0x00;

    /**
     * Main passthrough mode.
     */
    static final byte PASSTHROUGH_MAIN_MODE = 0x04;

    /**
     * Nunchuck passthrough mode.
     */
    static final byte PASSTHROUGH_NUNCHUCK_MODE = 0x05;

    /**
     * Classic Controller passthrough mode.
     */
    static final byte PASSTHROUGH_CLASSIC_CONTROLLER_MODE = 0x07;

    /**
     * Only five bytes of the passthrough code are significant.
     * The long returned should be masked to PASSTHROUGH_CODE_MASK in order
     * to only consider those five bytes.
     */
    static final long PASSTHROUGH_CODE_MASK = 0xffffffff00ffL;

    /**
     * code and remote are passed to WiiRemoteExtension unchanged.
     */
    public WiiRemotePassthroughExtension(int code, WiiRemote remote) {
        super(code, remote);
    }

    /**
     * Gets the passthrough code read from PASSTHROUGH_CODE_REGISTER.
     *
     * @return The passthrough code read from PASSTHROUGH_CODE_REGISTER.
     */
    public abstract long getPassthroughCode();

}
