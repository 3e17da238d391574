package gartalin;

import gartalin.event.WRCombinedEvent;

/**
 * A mouse driven by a Wii Remote. The library's caller writes one and hands it to
 * WiiRemote.setMouse; the remote then passes it every combined event.
 */
public abstract class WiiRemoteMouse
{
    /**
     * Moves or clicks the mouse for the given event.
     *
     * @param event the combined event of one data report
     */
    public abstract void processMouseEvent(WRCombinedEvent event);
}
