package gartalin;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

import gartalin.event.WiiDeviceDiscoveredEvent;
import gartalin.event.WiiDeviceDiscoveryListener;

/**
 * Utility methods for GartaLin.
 */
public class GartaLin {
	/**
	 * Is a find in progress?
	 */
	private static boolean findInProgress = false;

	/**
	 * The local Bluetooth device being used to search for WiiDevices.
	 */
	private static LocalDevice localDevice = null;
	/**
	 * The WiiDeviceDiscoverer being used to search for WiiDevices.
	 */
	private static WiiDeviceDiscoverer discoverer = null;

	/**
	 * The exception to throw if Bluetooth initialization failed.
	 */
	private static IllegalStateException bluetoothNotInitialized = null;

	/**
	 * GartaLin's logger.
	 */
	static Logger LOGGER = Logger.getLogger("gartalin");
	/**
	 * The handler for the logger (for console logging).
	 */
	private static ConsoleHandler handler = null;

	/**
	 * Was the Wii Remote stack initialized?
	 */
	private static boolean initialized;

	/**
	 * A constant representing all discoverable devices.
	 */
	public static final int ALL = Integer.MAX_VALUE;

	/**
	 * Used when searching for devices to filter.
	 */
	public static final int WII_REMOTE = 0x1;

	/**
	 * Used when searching for devices to filter.
	 */
	public static final int BALANCE_BOARD = 0x2;

	/**
	 * The number of bits per byte.
	 */
	private static int BITS_PER_BYTE = 8;

	static {
		// initialize the local device and discoverer if possible

		handler = new ConsoleHandler();
		// The handler and the logger both start at WARNING, so only warnings and errors are
		// printed until a setConsoleLogging method changes them.
		handler.setLevel(Level.WARNING);
		LOGGER.addHandler(handler);
		LOGGER.setLevel(Level.WARNING);
		// Without this, records would also go to the root logger's console handler and be printed
		// twice.
		LOGGER.setUseParentHandlers(false);

		// If any step here throws, initialized stays false and the failure is kept as the cause of
		// bluetoothNotInitialized, which every connect and find method then throws.
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoverer = new WiiDeviceDiscoverer(localDevice.getDiscoveryAgent());
			initialized = true;
		} catch (Exception ex) {
			initialized = false;
			bluetoothNotInitialized = new IllegalStateException(
					"Bluetooth failed to initialize. There is probably a problem with your local Bluetooth stack or API.", ex);
		}
	}

	/**
	 * Does the given value have all the given bits turned on?
	 * 
	 * @param value
	 *            The value to check
	 * @param bits
	 *            The bits to check for
	 * @return True if the value has all the given bits turned on, false
	 *         otherwise
	 */
	public static boolean areBitsOn(int value, int bits) {
		// All bits in the mask must be set. A zero mask always yields true. For example, value
		// 0x0b with bits 0x03 is true, but with bits 0x05 it is false.
		return ((value & bits) == bits);
	}

	/**
	 * Does the given value have all the given bits set to the given value?
	 * 
	 * @param value
	 *            The value to check
	 * @param bits
	 *            The bits to check for
	 * @param bitsVal
	 *            The value to see if the bits have
	 * @return True if the value has all the given bits set to the given value,
	 *         false otherwise
	 */
	public static boolean areBitsVal(int value, int bits, int bitsVal) {
		// Bits of bitsVal outside the mask can never match. For example, value 0x0b, bits 0x0c and
		// bitsVal 0x08 gives true, since 0x0b & 0x0c = 0x08.
		return ((value & bits) == bitsVal);
	}

	/**
	 * Sets the given bits on the given byte.
	 * 
	 * @param b
	 *            The byte to set the bits on
	 * @param bits
	 *            The bits to set
	 * @param on
	 *            If true, the bits will turn on, if false, the bits will turn
	 *            off
	 * @return The resulting byte
	 */
	public static byte setBits(byte b, byte bits, boolean on) {
		// For example, b 0x0f with bits 0x03 gives 0x0f when on is true and 0x0c when on is false.
		if (on)
			return (byte) (b | bits);
		return (byte) (b & (byte) (~bits & 0xff));
	}

	/**
	 * Converts the given int into an array of bytes (big endian).
	 * 
	 * @param i
	 *            The int to convert to a byte array
	 * @return The resulting byte array
	 */
	public static byte[] intToBytes(int i) {
		return intToBytes(i, true);
	}

	/**
	 * Converts the given int into an array of bytes.
	 * 
	 * @param i
	 *            The int to convert to a byte array
	 * @param bigEndian
	 *            Convert to big endian byte array? If false, converted to
	 *            little endian
	 * @return The resulting byte array
	 */
	public static byte[] intToBytes(int i, boolean bigEndian) {
		// Each byte is taken from the low end after shifting. For example, 0x01020304 gives
		// {01,02,03,04} big endian and {04,03,02,01} little endian.
		byte[] b = new byte[4];
		if (bigEndian)
			for (int j = 0; j < b.length; j++)
				b[b.length - j - 1] = (byte) (i >> (BITS_PER_BYTE * j) & 0xff);
		else
			for (int j = 0; j < b.length; j++)
				b[j] = (byte) (i >> (BITS_PER_BYTE * j) & 0xff);
		return b;
	}

	/**
	 * Converts the given long into an array of bytes (big endian).
	 * 
	 * @param i
	 *            The long to convert to a byte array
	 * @return The resulting byte array
	 */
	public static byte[] longToBytes(long i) {
		return longToBytes(i, true);
	}

	/**
	 * Converts the given long into an array of bytes.
	 * 
	 * @param i
	 *            The long to convert to a byte array
	 * @param bigEndian
	 *            Convert to big endian byte array? If false, converted to
	 *            little endian
	 * @return The resulting byte array
	 */
	public static byte[] longToBytes(long i, boolean bigEndian) {
		// i is a long, so shifts up to 56 reach every byte. The byte order matches intToBytes,
		// only with eight bytes.
		byte[] b = new byte[8];
		if (bigEndian)
			for (int j = 0; j < b.length; j++)
				b[b.length - j - 1] = (byte) (i >> (BITS_PER_BYTE * j) & 0xff);
		else
			for (int j = 0; j < b.length; j++)
				b[j] = (byte) (i >> (BITS_PER_BYTE * j) & 0xff);
		return b;
	}

	/**
	 * Converts the given byte array to an int (big endian).
	 * 
	 * @param b
	 *            The byte array to convert (can be up to 4 bytes long)
	 * @return The resulting int
	 * @throws IllegalArgumentException
	 *             If the array is empty or the number of bytes is bigger
	 *             than 4 (java ints are 4 bytes)
	 */
	public static int bytesToInt(byte[] b) throws IllegalArgumentException {
		return bytesToInt(b, true);
	}

	/**
	 * Converts the given byte array to an int.
	 * 
	 * @param b
	 *            The byte array to convert (can be up to 4 bytes long)
	 * @param bigEndian
	 *            Taking in a big endian byte array? If false, taking in a
	 *            little endian byte array
	 * @return The resulting int
	 * @throws IllegalArgumentException
	 *             If the array is empty or the number of bytes is bigger
	 *             than 4 (java ints are 4 bytes)
	 */
	public static int bytesToInt(byte[] b, boolean bigEndian)
			throws IllegalArgumentException {
		// Accepts 1 to 4 bytes, and shorter arrays fill the low end. For example, {0x12,0x34}
		// gives 0x1234 big endian and 0x3412 little endian.
		if (b.length == 0)
			throw new IllegalArgumentException(
					"Array must contain at least one byte!");
		if (b.length > 4)
			throw new IllegalArgumentException(
					"Ints can only be 4 bytes long!");
		// Masking with 0xff stops sign extension, so {(byte)0xff} gives 255, not -1. A 4-byte
		// input with its top bit set still gives a negative int.
		int i = 0;
		if (bigEndian)
			for (int j = 0; b.length > j; j++)
				i |= (((b[j]) & 0xff) << (BITS_PER_BYTE * (b.length - j - 1)));
		else
			for (int j = 0; b.length > j; j++)
				i |= (((b[b.length - j - 1]) & 0xff) << (BITS_PER_BYTE * (b.length - j - 1)));
		return i;
	}

	/**
	 * Converts the given byte array to a long (big endian).
	 * 
	 * @param b
	 *            The byte array to convert (can be up to 8 bytes long)
	 * @return The resulting long
	 * @throws IllegalArgumentException
	 *             If the array is empty or the number of bytes is bigger
	 *             than 8 (java longs are 8 bytes)
	 */
	public static long bytesToLong(byte[] b) throws IllegalArgumentException {
		return bytesToLong(b, true);
	}

	/**
	 * Converts the given byte array to a long.
	 * 
	 * @param b
	 *            The byte array to convert (can be up to 8 bytes long)
	 * @param bigEndian
	 *            Taking in a big endian byte array? If false, taking in a
	 *            little endian byte array
	 * @return The resulting long
	 * @throws IllegalArgumentException
	 *             If the array is empty or the number of bytes is bigger
	 *             than 8 (java longs are 8 bytes)
	 */
	public static long bytesToLong(byte[] b, boolean bigEndian)
			throws IllegalArgumentException {
		// Same rules as bytesToInt, but with 1 to 8 bytes.
		if (b.length == 0)
			throw new IllegalArgumentException(
					"Array must contain at least one byte!");
		if (b.length > 8)
			throw new IllegalArgumentException(
					"Longs can only be 8 bytes long!");
		// Each byte is widened to long before shifting. An int shift takes its distance mod 32, so
		// shifts of 32 to 56 would otherwise land in the wrong place.
		long i = 0;
		if (bigEndian)
			for (int j = 0; b.length > j; j++)
				i |= (((long) ((b[j]) & 0xff)) << (BITS_PER_BYTE * (b.length - j - 1)));
		else
			for (int j = 0; b.length > j; j++)
				i |= (((long) ((b[b.length - j - 1]) & 0xff)) << (BITS_PER_BYTE * (b.length - j - 1)));
		return i;
	}

	/**
	 * Takes the given int and returns a String that represents that int in
	 * hex.
	 * 
	 * @param i
	 *            The int to convert
	 * @return A String that represents that int in hex
	 */
	public static String toHexString(int i) {
		// Integer.toHexString prints the unsigned value in lowercase with no padding. For example,
		// 10 gives "0xa" and -1 gives "0xffffffff".
		return ("0x" + Integer.toHexString(i));
	}

	/**
	 * Prints the given portion of the given byte array, in hex, to System.out.
	 * 
	 * @param b
	 *            The byte array to print
	 * @param start
	 *            The starting point to print
	 * @param end
	 *            The ending point to print
	 */
	public static void printHexArray(byte[] b, int start, int end) {
		System.out.println("---Hex dump---");
		// end is exclusive, and one byte is printed per line. The & 0xff makes negative bytes
		// print as 0x80 to 0xff instead of 0xffffff80 and so on.
		for (int i = start; i < end; i++)
			System.out.println(toHexString(b[i] & 0xff));
	}

	/**
	 * Prints the given byte array, in hex, to System.out.
	 * 
	 * @param b
	 *            The byte array to print
	 */
	public static void printHexArray(byte[] b) {
		printHexArray(b, 0, b.length);
	}

	/**
	 * Connects to the Wii Remote at the given address and returns the
	 * resulting WiiRemote object.
	 * 
	 * @param url
	 *            The Bluetooth address of the Wii Remote
	 * @return The connected Wii Remote.
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed
	 * @throws IOException
	 *             If connecting fails
	 */
	public static WiiRemote connectToRemote(String url)
			throws IllegalStateException, IOException {
		// The same stored exception instance is thrown on every call made after a failed
		// initialization.
		if (!initialized)
			throw bluetoothNotInitialized;
		try {
			// Builds a JSR-82 L2CAP connection URL, so url must be a bare Bluetooth address
			// without a scheme.
			return new WiiRemote("btl2cap://" + url);
		} catch (IOException ex) {
			// Logged here and then rethrown unchanged, so the caller still gets the original
			// IOException.
			LOGGER.log(Level.SEVERE,"Error connecting to remote.",ex);
			throw ex;
		}
	}

	/**
	 * Connects to the Wii Balance Board at the given address and returns the
	 * resulting BalanceBoard object.
	 * 
	 * @param url
	 *            The Bluetooth address of the Balance Board
	 * @return The connected Balance Board.
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed
	 * @throws IOException
	 *             If connecting fails
	 */
	public static BalanceBoard connectToBalanceBoard(String url)
			throws IllegalStateException, IOException {
		if (!initialized)
			throw bluetoothNotInitialized;
		try {
			return new BalanceBoard("btl2cap://" + url);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE,"Error connecting to balance board.",ex);
			throw ex;
		}
	}

	/**
	 * Starts searching for WiiDevices discoverable within Bluetooth range. This
	 * findDevice is synchronized, so only one findDevice operation may happen
	 * at any one time. This method should be used when you only need one Wii
	 * Device, since once the first device is found, the method will return.
	 * 
	 * @param deviceTypes
	 *            Which types of devices to search for (can be ORed together)
	 * @return The first WiiDevice found
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a find is already
	 *             in progress
	 * @throws InterruptedException
	 *             If the search was interrupted
	 * @throws IOException
	 *             If connecting failed
	 */
	public synchronized static WiiDevice findDevice(int deviceTypes) throws IllegalStateException,
			InterruptedException, IOException {
		if (!initialized)
			throw bluetoothNotInitialized;
		// Checked before setting the flag, so an asynchronous findDevices started earlier makes
		// this call fail rather than wait.
		if (findInProgress)
			throw new IllegalStateException(
					"Devices are already being found! Only one \"find\" operation "
							+ "may run at once.");
		// Set before searching, so a findDevices call made during this search is rejected.
		findInProgress = true;

		try {
			return findDeviceInternal(deviceTypes);
		} finally {
			findInProgress = false;
		}

	}

	/**
	 * Internal method to do the actual finding for us.
	 * 
	 * @param deviceTypes
	 *            The types of devices to search for
	 * @return The first found device
	 * @throws IllegalStateException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private synchronized static WiiDevice findDeviceInternal(int deviceTypes)
			throws IllegalStateException, InterruptedException, IOException {
		try {
			// Starts the search and then blocks until the discoverer reports a result. A
			// BluetoothStateException becomes an IllegalStateException that copies its stack trace
			// but does not attach it as the cause.
			discoverer.startSearch(deviceTypes);
			discoverer.waitForDiscovery();
		} catch (BluetoothStateException ex) {
			IllegalStateException ex2 = new IllegalStateException(
					"Error initializing bluetooth.");
			ex2.setStackTrace(ex.getStackTrace());
			throw ex2;
		}
		return discoverer.getDevice();
	}

	/**
	 * Starts searching for Wii Remotes discoverable within Bluetooth range.
	 * This findDevice is synchronized, so only one findDevice operation may
	 * happen at any one time. This method should be used when you only need
	 * one Wii Remote, since once the first device is found, the method will
	 * return.
	 * 
	 * @return The first WiiRemote found
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a find is already
	 *             in progress
	 * @throws InterruptedException
	 *             If the search was interrupted
	 * @throws IOException
	 *             If connecting failed
	 */
	public synchronized static WiiRemote findRemote()
			throws IllegalStateException, InterruptedException, IOException {
		// The cast throws ClassCastException if the returned device is not a WiiRemote.
		return (WiiRemote) findDevice(WII_REMOTE);
	}

	/**
	 * Starts searching for Balance Boards discoverable within Bluetooth range.
	 * This findDevice is synchronized, so only one findDevice operation may
	 * happen at any one time. This method should be used when you only need
	 * one Balance Board, since once the first device is found, the method
	 * will return.
	 * 
	 * @return The first BalanceBoard found
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a find is already
	 *             in progress
	 * @throws InterruptedException
	 *             If the search was interrupted
	 * @throws IOException
	 *             If connecting failed
	 */
	public synchronized static BalanceBoard findBalanceBoard()
			throws IllegalStateException, InterruptedException, IOException {
		return (BalanceBoard) findDevice(BALANCE_BOARD);
	}

	/**
	 * Spawns a new thread in which this method will start searching for
	 * WiiDevices discoverable within Bluetooth range. Once a device is found, a
	 * new WiiDeviceDiscoveredEvent will be fired in the given
	 * WiiDeviceDiscoveryListener. Only one findDevice may happen at a time, so
	 * if a findDevice is already in progress, an IllegalStateException will be
	 * thrown.
	 * 
	 * @param listener
	 *            The listener to be notified when a device is found
	 * @param deviceTypes
	 *            Which types of devices to search for (can be ORed together)
	 * @throws IllegalArgumentException
	 *             If no listener is provided
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a findDevice is
	 *             already in progress
	 */
	public static void findDevices(final WiiDeviceDiscoveryListener listener,
			final int deviceTypes) throws IllegalArgumentException,
			IllegalStateException {
		// With ALL (Integer.MAX_VALUE) as the count, the search in practice runs until stopFind is
		// called.
		findDevices(listener, deviceTypes, ALL);
	}

	/**
	 * Spawns a new thread in which this method will start searching for
	 * WiiDevices discoverable within Bluetooth range. Once a device is found, a
	 * new WiiDeviceDiscoveredEvent will be fired in the given
	 * WiiDeviceDiscoveryListener. Only one findDevice may happen at a time, so
	 * if a findDevice is already in progress, an IllegalStateException will be
	 * thrown.
	 * 
	 * @param listener
	 *            The listener to be notified when a device is found
	 * @param deviceTypes
	 *            Which types of devices to search for (can be ORed together)
	 * @param numDevices
	 *            The number of devices to search for
	 * @throws IllegalArgumentException
	 *             If no listener is provided
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a findDevice is
	 *             already in progress
	 */
	public static void findDevices(final WiiDeviceDiscoveryListener listener,
			final int deviceTypes, final int numDevices) throws IllegalArgumentException,
			IllegalStateException {
		// The state checks come before the listener check, so a null listener during an active
		// find gets an IllegalStateException.
		if (!initialized)
			throw bluetoothNotInitialized;
		if (findInProgress)
			throw new IllegalStateException(
					"Devices are already being found! Only one \"find\" operation "
							+ "may run at once.");
		if (listener == null)
			throw new IllegalArgumentException("You must specify a listener!");
		// Set on the calling thread before the worker starts, so a second call right after this
		// one already sees a find in progress.
		findInProgress = true;

		Thread findThread = new Thread(new Runnable() {
			public void run() {
				try {
					int numDevicesFound = 0;

					// The loop ends when stopFind clears the flag or numDevices devices have been
					// reported. A numDevices of zero or less reports nothing and goes straight to
					// findFinished(0).
					while (findInProgress && numDevicesFound < numDevices) {
						WiiDevice device;
						try {
							device = findDeviceInternal(deviceTypes);
						} catch (IOException ex) {
							device = null;
						}
						if (device != null) {
							// The index passed is the count before incrementing, so the first
							// device gets 0.
							WiiDeviceDiscoveredEvent devEvent = new WiiDeviceDiscoveredEvent(
									device, numDevicesFound);
							listener.wiiDeviceDiscovered(devEvent);
							numDevicesFound++;
						}
					}
					// Also called after stopFind, with the number of devices found so far.
					listener.findFinished(numDevicesFound);

				} catch (Exception ex) {
					LOGGER.log(Level.WARNING,"Error finding devices.",ex);
				}
				// Reached on both normal and exceptional exits, so a new find can start
				// afterwards.
				findInProgress = false;

			}
		});
		findThread.start();
	}

	/**
	 * Spawns a new thread in which this method will start searching for Wii
	 * Remotes discoverable within Bluetooth range. Once a device is found, a
	 * new WiiDeviceDiscoveredEvent will be fired in the given
	 * WiiDeviceDiscoveryListener. Only one findDevice may happen at a time, so
	 * if a findDevice is already in progress, an IllegalStateException will be
	 * thrown.
	 * 
	 * @param listener
	 *            The listener to be notified when a device is found
	 * @throws IllegalArgumentException
	 *             If no listener is provided
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a findDevice is
	 *             already in progress
	 */
	public static void findRemotes(WiiDeviceDiscoveryListener listener)
			throws IllegalArgumentException, IllegalStateException {
		findDevices(listener, WII_REMOTE);
	}

	/**
	 * Spawns a new thread in which this method will start searching for Wii
	 * Remotes discoverable within Bluetooth range. Once a device is found, a
	 * new WiiDeviceDiscoveredEvent will be fired in the given
	 * WiiDeviceDiscoveryListener. Only one findDevice may happen at a time, so
	 * if a findDevice is already in progress, an IllegalStateException will be
	 * thrown.
	 * 
	 * @param listener
	 *            The listener to be notified when a device is found
	 * @param numDevices
	 *            The number of devices to search for
	 * @throws IllegalArgumentException
	 *             If no listener is provided
	 * @throws IllegalStateException
	 *             If Bluetooth initialization failed, or if a findDevice is
	 *             already in progress
	 */
	public static void findRemotes(WiiDeviceDiscoveryListener listener,
			int numDevices) throws IllegalArgumentException,
			IllegalStateException {
		findDevices(listener, WII_REMOTE, numDevices);
	}

	/**
	 * Stops the find in progress (if any).
	 */
	public static void stopFind() {
		// The flag is cleared before stopping the search, so the background loop exits instead of
		// starting another search.
		findInProgress = false;
		discoverer.stopSearch();

	}

	/**
	 * Is findDevice in progress?
	 */
	public static boolean isFindInProgress() {
		return findInProgress;
	}

	/**
	 * Sets the level of messages that get displayed in the console. <br>
	 * Messages at level WARNING or higher will be displayed in the console.
	 */
	public static void setConsoleLoggingErrors() {
		handler.setLevel(Level.WARNING);

		// Level values grow with severity, and OFF is the largest. The logger level is only
		// lowered to WARNING, never raised, so a logger already at ALL keeps logging everything.
		if (LOGGER.getLevel().intValue() > Level.WARNING.intValue()) {
			LOGGER.setLevel(Level.WARNING);
		}
	}

	/**
	 * Sets the level of messages that get displayed in the console. <br>
	 * All log messages will be displayed in the console.
	 */
	public static void setConsoleLoggingAll() {
		handler.setLevel(Level.ALL);
		LOGGER.setLevel(Level.ALL);
	}

	/**
	 * No log messages will be displayed in the console.
	 */
	public static void setConsoleLoggingOff() {
		// Only the console handler is silenced, and the logger's own level is left as it was.
		handler.setLevel(Level.OFF);
	}

}
