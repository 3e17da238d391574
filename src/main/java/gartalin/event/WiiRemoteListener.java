package gartalin.event;

import gartalin.WiiRemoteExtension;

/**
 * Hears the events of a Wii Remote. The library's caller implements it and adds it with
 * WiiRemote.addWiiRemoteListener.
 */
public interface WiiRemoteListener {

	/**
	 * Called with the buttons of every report that carries them.
	 */
	public void buttonInputReceived(WRButtonEvent evt);

	/**
	 * Called with the acceleration, while the accelerometer is enabled.
	 */
	public void accelerationInputReceived(WRAccelerationEvent evt);

	/**
	 * Called with the lights the camera sees, while the IR camera is enabled.
	 */
	public void IRInputReceived(WRIREvent evt);

	/**
	 * Called with the input of an enabled extension.
	 */
	public void extensionInputReceived(WRExtensionEvent evt);

	/**
	 * Called with all parts of every data report.
	 */
	public void combinedInputReceived(WRCombinedEvent evt);

	/**
	 * Called with every status report.
	 */
	public void statusReported(WRStatusEvent evt);

	/**
	 * Called when an extension is connected and calibrated.
	 */
	public void extensionConnected(WiiRemoteExtension extension);

	/**
	 * Called when an extension is pulled out.
	 */
	public void extensionDisconnected(WiiRemoteExtension extension);

	/**
	 * Called when an extension is not fully inserted or cannot be read.
	 */
	public void extensionPartiallyInserted();

	/**
	 * Called when an extension with an unregistered code is inserted.
	 */
	public void extensionUnknown();

	/**
	 * Called when the connection to the Wii Remote is lost.
	 */
	public void disconnected();
}
