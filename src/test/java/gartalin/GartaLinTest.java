/*
 * Starts WiiRemoteStandIn devices and checks how GartaLin finds and connects them: blocking with
 * findRemote and findBalanceBoard, in the background with findRemotes, and directly by address.
 * Background results pass through a queue that the listener fills with each discovered event and,
 * at the end, the found count, which nextFound takes in order. Tests wait for isFindInProgress to
 * turn false, since a second find is refused while one runs. The rest checks GartaLin's bit and
 * byte helpers and its console logging levels.
 */
package gartalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

import gartalin.event.WiiDeviceDiscoveredEvent;
import gartalin.event.WiiDeviceDiscoveryListener;
import standin.WiiRemoteStandIn;

/**
 * Finding and connecting devices, and GartaLin's helpers.
 */
public class GartaLinTest extends StandInTestBase {

	/** Records what a background find reports. */
	private final BlockingQueue<Object> found = new LinkedBlockingQueue<Object>();

	/**
	 * Each found device is passed to disconnectAfter before its event is queued; findFinished
	 * queues the count as an Integer, which callers cast in the order the find reports.
	 */
	private final WiiDeviceDiscoveryListener discoveryListener = new WiiDeviceDiscoveryListener() {
		public void wiiDeviceDiscovered(WiiDeviceDiscoveredEvent evt) {
			disconnectAfter(evt.getWiiDevice());
			found.add(evt);
		}

		public void findFinished(int numberFound) {
			found.add(numberFound);
		}
	};

	private Object nextFound() throws InterruptedException {
		// Fails after 20 seconds instead of blocking forever when the find reports nothing.
		Object o = found.poll(20, TimeUnit.SECONDS);
		if (o == null)
			fail("The find reported nothing");
		return o;
	}

	@Test
	public void findRemoteConnectsTheFirstWiiRemoteAndPassesOverOtherDevices() throws Exception {
		// The headset and the board come first, so findRemote must pass over both and connect
		// d[2].
		WiiRemoteStandIn[] d = startDevices("Some Headset", WiiRemoteStandIn.BALANCE_BOARD, WiiRemoteStandIn.WII_REMOTE);
		WiiRemote remote = disconnectAfter(GartaLin.findRemote());
		assertTrue(remote.isConnected());
		assertFalse(remote instanceof BalanceBoard);
		assertEquals(d[2].getAddress(), remote.getBluetoothAddress());
	}

	@Test
	public void findBalanceBoardConnectsABoard() throws Exception {
		// Here the Wii Remote comes first and must be passed over.
		WiiRemoteStandIn[] d = startDevices(WiiRemoteStandIn.WII_REMOTE, WiiRemoteStandIn.BALANCE_BOARD);
		BalanceBoard board = disconnectAfter(GartaLin.findBalanceBoard());
		assertTrue(board.isConnected());
		assertEquals(d[1].getAddress(), board.getBluetoothAddress());
	}

	@Test
	public void findRemotesReportsEachRemoteNumberedThenFinishes() throws Exception {
		WiiRemoteStandIn[] d = startDevices(WiiRemoteStandIn.WII_REMOTE, WiiRemoteStandIn.WII_REMOTE);
		// The two remotes arrive numbered 0 and 1 in the order the devices were started, then
		// findFinished reports 2.
		GartaLin.findRemotes(discoveryListener, 2);
		WiiDeviceDiscoveredEvent first = (WiiDeviceDiscoveredEvent) nextFound();
		WiiDeviceDiscoveredEvent second = (WiiDeviceDiscoveredEvent) nextFound();
		assertEquals(0, first.getNumber());
		assertEquals(d[0].getAddress(), first.getWiiDevice().getBluetoothAddress());
		assertEquals(1, second.getNumber());
		assertEquals(d[1].getAddress(), second.getWiiDevice().getBluetoothAddress());
		assertTrue(second.getWiiDevice().isConnected());
		// nextFound returns the boxed Integer 2, which equals the expected 2 as objects.
		assertEquals(2, nextFound());
		// The find thread may still be ending; waiting lets the next test start a find of its own.
		while (GartaLin.isFindInProgress())
			Thread.sleep(10);
	}

	@Test
	public void onlyOneFindRunsAtOnceAndStopFindEndsIt() throws Exception {
		startDevices();
		try {
			// A null listener is refused before any find starts, as the next assert checks.
			GartaLin.findRemotes(null);
			fail("A null listener was taken");
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(GartaLin.isFindInProgress());
		GartaLin.findRemotes(discoveryListener);
		assertTrue(GartaLin.isFindInProgress());
		try {
			// Both the background and the blocking find are refused while one runs.
			GartaLin.findDevices(discoveryListener, GartaLin.ALL);
			fail("A second background find started");
		} catch (IllegalStateException expected) {
		}
		try {
			GartaLin.findRemote();
			fail("A find started while another runs");
		} catch (IllegalStateException expected) {
		}
		GartaLin.stopFind();
		// No device was started, so the stopped find reports 0 found.
		assertEquals(0, nextFound());
		while (GartaLin.isFindInProgress())
			Thread.sleep(10);
		// an interrupted find leaves no find in progress
		Thread.currentThread().interrupt();
		try {
			// With the thread's interrupt flag set, findRemote throws InterruptedException and
			// must still leave no find in progress.
			GartaLin.findRemote();
			fail("An interrupted find went on");
		} catch (InterruptedException expected) {
		}
		assertFalse(GartaLin.isFindInProgress());
	}

	@Test
	public void connectToRemoteConnectsByAddress() throws Exception {
		WiiRemoteStandIn[] d = startDevices(WiiRemoteStandIn.WII_REMOTE);
		WiiRemote remote = connectRemote(d[0]);
		assertTrue(remote.isConnected());
		assertEquals(d[0].getAddress(), remote.getBluetoothAddress());
		// Any thread not alive before the bad connect and named Timer-, the names java.util.Timer
		// gives its threads, must end within 10 seconds.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			// No device has this address, so the connect fails with IOException.
			GartaLin.connectToRemote("0017ABFFFFFF");
			fail("Connected to an address no device has");
		} catch (IOException expected) {
		}
		// a failed connect leaves no timer thread of its own running
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				t.join(10000);
				assertFalse(t.getName() + " still runs", t.isAlive());
			}
		}
	}

	@Test
	public void connectToBalanceBoardConnectsByAddress() throws Exception {
		WiiRemoteStandIn[] d = startDevices(WiiRemoteStandIn.BALANCE_BOARD);
		BalanceBoard board = disconnectAfter(GartaLin.connectToBalanceBoard(d[0].getAddress()));
		assertTrue(board.isConnected());
	}

	@Test
	public void bytesAndBitsConvertBothWaysInBothByteOrders() {
		// 0x0b is 1011 in binary: bits 0 and 1 are on, bit 2 of 0x05 is off, and masked with 0x0c
		// it gives 0x08.
		assertTrue(GartaLin.areBitsOn(0x0b, 0x03));
		assertFalse(GartaLin.areBitsOn(0x0b, 0x05));
		assertTrue(GartaLin.areBitsVal(0x0b, 0x0c, 0x08));
		assertFalse(GartaLin.areBitsVal(0x0b, 0x0c, 0x0c));
		// 0x0c with 0x03 turned on gives 0x0f, and 0x0f with 0x03 turned off gives 0x0c.
		assertEquals(0x0f, GartaLin.setBits((byte) 0x0c, (byte) 0x03, true));
		assertEquals(0x0c, GartaLin.setBits((byte) 0x0f, (byte) 0x03, false));
		// Big-endian by default; false gives little-endian.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, GartaLin.intToBytes(0x01020304));
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, GartaLin.intToBytes(0x01020304, false));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 }, GartaLin.longToBytes(0x0102030405060788L));
		assertArrayEquals(new byte[] { (byte) 0x88, 7, 6, 5, 4, 3, 2, 1 }, GartaLin.longToBytes(0x0102030405060788L, false));
		assertEquals(0x12ff, GartaLin.bytesToInt(new byte[] { 0x12, (byte) 0xff }));
		assertEquals(0xff12, GartaLin.bytesToInt(new byte[] { 0x12, (byte) 0xff }, false));
		// Six bytes read big-endian give 0xa4200101, the form of the extension codes.
		assertEquals(0xa4200101L, GartaLin.bytesToLong(new byte[] { 0, 0, (byte) 0xa4, 0x20, 1, 1 }));
		assertEquals(0x0102030405060788L, GartaLin.bytesToLong(GartaLin.longToBytes(0x0102030405060788L, false), false));
		assertEquals("0xa", GartaLin.toHexString(10));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			GartaLin.printHexArray(new byte[] { 1, (byte) 0x80 });
		} finally {
			System.setOut(stdout);
		}
		// A header line, then each byte in toHexString form; %n matches println's line separator.
		assertEquals(String.format("---Hex dump---%n0x1%n0x80%n"), printed.toString());
	}

	@Test
	public void bytesToIntAndLongRefuseEmptyAndTooLongArrays() {
		// The first two go to bytesToInt and the last two to bytesToLong: empty arrays and arrays
		// longer than 4 or 8 bytes.
		byte[][] bad = { {}, new byte[5], {}, new byte[9] };
		for (int i = 0; i < bad.length; i++) {
			try {
				if (i < 2)
					GartaLin.bytesToInt(bad[i]);
				else
					GartaLin.bytesToLong(bad[i]);
				fail("Took an array of " + bad[i].length + " bytes");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void consoleLoggingSetsTheHandlersLevel() {
		Logger logger = GartaLin.LOGGER;
		// The first handler is the one the console methods change.
		Handler handler = logger.getHandlers()[0];
		try {
			GartaLin.setConsoleLoggingAll();
			assertEquals(Level.ALL, handler.getLevel());
			GartaLin.setConsoleLoggingErrors();
			assertEquals(Level.WARNING, handler.getLevel());
			// Errors-only sets the handler to WARNING while the logger itself stays at ALL.
			assertEquals(Level.ALL, logger.getLevel());
			GartaLin.setConsoleLoggingOff();
			assertEquals(Level.OFF, handler.getLevel());
		} finally {
			// Leaves the logger at WARNING and the handler at errors only for the tests that
			// follow.
			logger.setLevel(Level.WARNING);
			GartaLin.setConsoleLoggingErrors();
		}
	}
}
