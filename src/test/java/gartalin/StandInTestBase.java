package gartalin;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

import gartalin.event.WRAccelerationEvent;
import gartalin.event.WRButtonEvent;
import gartalin.event.WRCombinedEvent;
import gartalin.event.WRExtensionEvent;
import gartalin.event.WRIREvent;
import gartalin.event.WRStatusEvent;
import gartalin.event.WiiRemoteListener;
import standin.WiiRemoteStandIn;

/**
 * Starts Wii Remote stand-ins in this JVM, points the stand-in radio at them, and records what a
 * WiiRemoteListener hears and what a stand-in prints.
 */
public abstract class StandInTestBase {

	/** The accelerometer calibration: 512 at 0 g and 616 at 1 g on each axis. */
	static final String CALIBRATION = "poke 16 80 80 80 00 9a 9a 9a 00";

	private static int nextAddress = 1;

	/** A test that hangs fails. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private final List<WiiRemoteStandIn> devices = new ArrayList<WiiRemoteStandIn>();
	private final List<WiiDevice> connected = new ArrayList<WiiDevice>();

	/** The lines the stand-ins print. */
	final BlockingQueue<String> deviceLines = new LinkedBlockingQueue<String>();

	/** What the listener hears: events, extensions, and the names of the calls without one. */
	final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();

	/** What the listener records of a button event, asked in the listener as a caller does. */
	volatile Function<WRButtonEvent, Object> buttonsHeardAs = e -> e;

	final WiiRemoteListener listener = new WiiRemoteListener() {
		public void buttonInputReceived(WRButtonEvent evt) {
			heard.add(buttonsHeardAs.apply(evt));
		}

		public void accelerationInputReceived(WRAccelerationEvent evt) {
			heard.add(evt);
		}

		public void IRInputReceived(WRIREvent evt) {
			heard.add(evt);
		}

		public void extensionInputReceived(WRExtensionEvent evt) {
			heard.add(evt);
		}

		public void combinedInputReceived(WRCombinedEvent evt) {
			heard.add(evt);
		}

		public void statusReported(WRStatusEvent evt) {
			heard.add(evt);
		}

		public void extensionConnected(WiiRemoteExtension extension) {
			heard.add(extension);
		}

		public void extensionDisconnected(WiiRemoteExtension extension) {
			heard.add("extensionDisconnected " + extension.getClass().getSimpleName());
		}

		public void extensionPartiallyInserted() {
			heard.add("extensionPartiallyInserted");
		}

		public void extensionUnknown() {
			heard.add("extensionUnknown");
		}

		public void disconnected() {
			heard.add("disconnected");
		}
	};

	/**
	 * Starts stand-ins with the given names, calibrated, and makes them the devices in range, in
	 * that order.
	 */
	WiiRemoteStandIn[] startDevices(String... names) throws IOException {
		WiiRemoteStandIn[] started = new WiiRemoteStandIn[names.length];
		StringBuilder inRange = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			String address = String.format("0017AB%06X", nextAddress++);
			started[i] = new WiiRemoteStandIn(0, address, names[i], deviceLines::add);
			started[i].command(CALIBRATION);
			devices.add(started[i]);
			inRange.append(i == 0 ? "" : ",").append("localhost:").append(started[i].getPort());
		}
		System.setProperty("standin.devices", inRange.toString());
		return started;
	}

	/** Disconnects this device when the test ends. */
	<T extends WiiDevice> T disconnectAfter(T device) {
		connected.add(device);
		return device;
	}

	/** Starts one Wii Remote stand-in and connects to it with the listener added. */
	WiiRemote connectRemote(WiiRemoteStandIn device) throws IOException {
		WiiRemote remote = disconnectAfter(GartaLin.connectToRemote(device.getAddress()));
		remote.addWiiRemoteListener(listener);
		return remote;
	}

	/** The stand-in and the remote connected to it, in tests of one remote. */
	WiiRemoteStandIn device;
	WiiRemote remote;

	/** Starts one Wii Remote stand-in and connects the remote to it. */
	void connectOneRemote() throws IOException {
		device = startDevices(WiiRemoteStandIn.WII_REMOTE)[0];
		remote = connectRemote(device);
	}

	/** Types a command into the stand-in of connectOneRemote. */
	void type(String command) throws IOException {
		device.command(command);
	}

	/** Waits for the stand-ins to print the given line, passing over the others. */
	void awaitLine(String line) throws InterruptedException {
		for (String l; (l = deviceLines.poll(10, TimeUnit.SECONDS)) != null;) {
			if (l.equals(line)) {
				return;
			}
		}
		fail("The device did not print: " + line);
	}

	/** Waits for the listener to hear something of the given type, passing over the rest. */
	<T> T await(Class<T> type) throws InterruptedException {
		return await(type, t -> true);
	}

	/** Waits for the listener to hear something of the given type that matches. */
	<T> T await(Class<T> type, Predicate<T> matching) throws InterruptedException {
		for (Object o; (o = heard.poll(10, TimeUnit.SECONDS)) != null;) {
			if (type.isInstance(o) && matching.test(type.cast(o))) {
				return type.cast(o);
			}
		}
		fail("The listener did not hear a matching " + type.getSimpleName());
		return null;
	}

	/** Waits for the listener to hear the given call. */
	void awaitCall(String call) throws InterruptedException {
		await(String.class, call::equals);
	}

	@After
	public void stopDevices() throws IOException {
		for (WiiDevice d : connected) {
			d.disconnect();
		}
		for (WiiRemoteStandIn d : devices) {
			d.stop();
		}
	}
}
