package gartalin;

import java.io.IOException;

/**
 * A Wii Balance Board. The board speaks the Wii Remote's protocol, so it is connected and used as
 * a WiiRemote.
 */
public class BalanceBoard extends WiiRemote
{
    /**
     * Connects to the Balance Board at the given Bluetooth URL.
     *
     * @param url the Bluetooth URL of the device
     * @throws IOException if connecting fails
     */
    BalanceBoard(String url) throws IOException
    {
        super(url);
    }
}
