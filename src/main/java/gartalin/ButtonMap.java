package gartalin;

import java.util.TimerTask;

/**
 * Maps buttons of a Wii Remote and of its extension to keys, a mouse button or the mouse wheel,
 * which a WiiRemote presses through java.awt.Robot while all of the buttons are held. Add it with
 * WiiRemote.addButtonMap.
 */
public class ButtonMap
{
    private int wiiRemoteButtons;
    private int extension;
    private int extensionButtons;
    private int[] keys;
    private int mouseButton;
    private int scrollAmount;
    private int scrollInterval;

    /**
     * The task that turns the wheel while the map is held; set and cancelled by the WiiRemote.
     */
    TimerTask scrollTask;

    /**
     * Creates a button map.
     *
     * @param wiiRemoteButtons the Wii Remote's buttons (WRButtonEvent constants ORed), or 0
     * @param extension the extension the extension buttons belong to: 0 Nunchuk, 1 Classic
     * Controller, 2 Guitar, 3 Drums
     * @param extensionButtons that extension's buttons (its event's constants ORed), or 0
     * @param keys the key codes to press (java.awt.event.KeyEvent), or null
     * @param mouseButton the mouse button mask to press (java.awt.event.InputEvent), or -1 for none
     * @param scrollAmount the notches to turn the mouse wheel, or 0
     * @param scrollInterval the milliseconds between wheel turns while held, or -1 to turn it once
     * a press; a map that turns no wheel must use -1 too, since its release stops a wheel task
     * whenever the interval is not -1
     */
    public ButtonMap(int wiiRemoteButtons, int extension, int extensionButtons, int[] keys,
            int mouseButton, int scrollAmount, int scrollInterval)
    {
        this.wiiRemoteButtons = wiiRemoteButtons;
        this.extension = extension;
        this.extensionButtons = extensionButtons;
        this.keys = keys;
        this.mouseButton = mouseButton;
        this.scrollAmount = scrollAmount;
        this.scrollInterval = scrollInterval;
    }

    /** Returns the Wii Remote's buttons, or 0. */
    public int getWiiRemoteButtons()
    {
        return wiiRemoteButtons;
    }

    /** Returns the extension: 0 Nunchuk, 1 Classic Controller, 2 Guitar, 3 Drums. */
    public int getExtension()
    {
        return extension;
    }

    /** Returns the extension's buttons, or 0. */
    public int getExtensionButtons()
    {
        return extensionButtons;
    }

    /** Returns the key codes to press, or null. */
    public int[] getKeys()
    {
        return keys;
    }

    /** Returns the mouse button mask to press, or -1 for none. */
    public int getMouseButton()
    {
        return mouseButton;
    }

    /** Returns the notches to turn the mouse wheel, or 0. */
    public int getScrollAmount()
    {
        return scrollAmount;
    }

    /**
     * Returns the milliseconds between wheel turns, or -1 for one turn a press (and for a map
     * that turns no wheel).
     */
    public int getScrollInterval()
    {
        return scrollInterval;
    }
}
