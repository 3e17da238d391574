package gartalin;

/**
 * A sound made into ready-to-send speaker reports by WiiRemote.bufferSound or
 * WiiRemote.bufferADPCMSound, to be played with WiiRemote.playPrebufferedSound.
 */
public class PrebufferedSound
{
    private byte[][] reports;
    private int sampleRate, sampleSize;

    /**
     * Holds the given reports, with the sample rate (in Hz) and sample size (in bits) that pace
     * their playing.
     */
    public PrebufferedSound(byte[][] reports, int sampleRate, int sampleSize)
    {
        this.reports = reports;
        this.sampleRate = sampleRate;
        this.sampleSize = sampleSize;
    }

    /** Returns the number of reports. */
    public int numReports()
    {
        return reports.length;
    }

    /** Returns the report at the given index. */
    public byte[] getReport(int i)
    {
        return reports[i];
    }

    /** Returns the sample rate, in Hz. */
    public int getSampleRate()
    {
        return sampleRate;
    }

    /** Returns the sample size, in bits. */
    public int getSampleSize()
    {
        return sampleSize;
    }
}
