/*
 * Finds one Wii Remote, registers a listener that prints each kind of event, then turns on LED 1,
 * the accelerometer and the IR camera and asks for a status report. The main thread then blocks on
 * a latch until the listener's disconnected callback releases it. Event callbacks only print,
 * except the ones for extension connection and disconnection.
 */
package gartalin.example;

import java.util.concurrent.CountDownLatch;

import gartalin.GartaLin;
import gartalin.WiiRemote;
import gartalin.WiiRemoteExtension;
import gartalin.event.WRAccelerationEvent;
import gartalin.event.WRButtonEvent;
import gartalin.event.WRCombinedEvent;
import gartalin.event.WRExtensionEvent;
import gartalin.event.WRIREvent;
import gartalin.event.WRStatusEvent;
import gartalin.event.WiiRemoteListener;

/**
 * Finds a Wii Remote, lights LED 1, enables the accelerometer and the IR camera, and prints a line
 * for each event it hears until the remote disconnects.
 */
public class GartaLinExample {

	/**
	 * Index i names bit 1 << i of the WRButtonEvent mask: index 0 is TWO (0x0001), index 7 is HOME
	 * (0x0080) and index 12 is PLUS (0x1000). The empty entries at indexes 5 and 6 stand for bits
	 * 0x20 and 0x40, which have no constant and are skipped.
	 */
	private static final String[] BUTTON_NAMES = { "2", "1", "B", "A", "-", "", "", "HOME", "LEFT", "RIGHT",
			"DOWN", "UP", "+" };

	public static void main(String[] args) throws Exception {
		System.out.println("Looking for a Wii Remote...");
		final WiiRemote remote = GartaLin.findRemote();
		if (remote == null) {
			System.out.println("No Wii Remote found.");
			// Exiting here keeps the calls below from running on a null remote.
			System.exit(1);
		}
		System.out.println("Connected to " + remote.getBluetoothAddress());
		// The count of 1 is released once, by disconnected(), which lets main reach its exit.
		final CountDownLatch gone = new CountDownLatch(1);
		remote.addWiiRemoteListener(new WiiRemoteListener() {
			public void buttonInputReceived(WRButtonEvent evt) {
				// wasPressed is true only on the event where a button goes down, so holding A
				// prints one line, not one per report.
				for (int i = 0; i < BUTTON_NAMES.length; i++)
					if (!BUTTON_NAMES[i].isEmpty() && evt.wasPressed(1 << i))
						System.out.println("Button " + BUTTON_NAMES[i] + " pressed");
			}

			public void accelerationInputReceived(WRAccelerationEvent evt) {
				System.out.printf("Acceleration x %.2f y %.2f z %.2f g, pitch %.2f, roll %.2f%n", evt.getXAcceleration(),
						evt.getYAcceleration(), evt.getZAcceleration(), evt.getPitch(), evt.getRoll());
			}

			public void IRInputReceived(WRIREvent evt) {
				StringBuilder line = new StringBuilder("IR lights:");
				for (int i = 0; i < 4; i++)
					if (evt.isSeen(i))
						line.append(" " + i + " at (" + evt.getX(i) + ", " + evt.getY(i) + ")");
				System.out.println(line);
			}

			public void extensionInputReceived(WRExtensionEvent evt) {
				System.out.println("Extension input: " + evt.getClass().getSimpleName());
			}

			public void combinedInputReceived(WRCombinedEvent evt) {
			}

			public void statusReported(WRStatusEvent evt) {
				// The level is scaled by 100 and rounded, so 0.734 prints 73%.
				System.out.println("Status: battery " + Math.round(evt.getBatteryLevel() * 100) + "%, extension "
						+ evt.isExtensionConnected() + ", speaker " + evt.isSpeakerEnabled() + ", IR "
						+ evt.isIRSensorEnabled());
			}

			public void extensionConnected(WiiRemoteExtension extension) {
				System.out.println("Extension connected: " + extension.getClass().getSimpleName());
				try {
					// Any failure is caught and printed so it does not escape the callback.
					remote.setExtensionEnabled(true);
				} catch (Exception e) {
					System.out.println("Could not enable the extension: " + e.getMessage());
				}
			}

			public void extensionDisconnected(WiiRemoteExtension extension) {
				System.out.println("Extension disconnected: " + extension.getClass().getSimpleName());
			}

			public void extensionPartiallyInserted() {
				System.out.println("Extension partially inserted");
			}

			public void extensionUnknown() {
				System.out.println("Extension unknown");
			}

			public void disconnected() {
				System.out.println("Disconnected");
				gone.countDown();
			}
		});
		remote.setLEDIlluminated(0, true);
		remote.setAccelerometerEnabled(true);
		remote.setIRSensorEnabled(true, WRIREvent.BASIC);
		remote.requestStatus();
		// Waits here until disconnected() counts the latch down.
		gone.await();
		System.exit(0);
	}
}
