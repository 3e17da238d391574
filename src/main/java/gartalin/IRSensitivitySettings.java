package gartalin;

/**
 * The two sensitivity blocks written to the IR camera when it is enabled: the first to
 * 0x04b00000, the second to 0x04b0001a.
 */
public class IRSensitivitySettings
{
    /**
     * The Wii's sensitivity level 3.
     */
    public static final IRSensitivitySettings WII_LEVEL_3 = new IRSensitivitySettings(
            new byte[]{0x02, 0x00, 0x00, 0x71, 0x01, 0x00, (byte) 0xaa, 0x00, 0x64},
            new byte[]{0x63, 0x03});

    private byte[] sensitivity1, sensitivity2;

    /**
     * Creates the settings from the two blocks, each 1 to 16 bytes long.
     */
    public IRSensitivitySettings(byte[] sensitivity1, byte[] sensitivity2)
    {
        this.sensitivity1 = sensitivity1;
        this.sensitivity2 = sensitivity2;
    }

    /** Returns the block written to 0x04b00000. */
    public byte[] getSensitivity1()
    {
        return sensitivity1;
    }

    /** Returns the block written to 0x04b0001a. */
    public byte[] getSensitivity2()
    {
        return sensitivity2;
    }
}
