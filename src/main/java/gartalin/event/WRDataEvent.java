package gartalin.event;

import java.util.Arrays;

import gartalin.WiiRemote;

/**
 * An event representing a reply to a memory read (0x21): up to 16 bytes of data and an error
 * code.
 */
public class WRDataEvent extends WREvent {

	/**
	 * The error code, 0 when the read succeeded.
	 */
	private int errorCode;

	/**
	 * The data the reply carries.
	 */
	private byte[] data;

	/**
	 * Creates a new WRDataEvent from the given read reply.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reply came from
	 * @param report
	 *            The report: at index 4 the byte count less one (high nibble) and the error code
	 *            (low nibble), the data from index 7
	 */
	public WRDataEvent(WiiRemote source, byte[] report) {
		super(source);
		errorCode = report[4] & 0x0f;
		data = Arrays.copyOfRange(report, 7, 7 + ((report[4] & 0xf0) >> 4) + 1);
	}

	/**
	 * Returns the error code.
	 * 
	 * @return 0 if the read succeeded, otherwise the device's error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the data of this reply.
	 * 
	 * @return The data, 1 to 16 bytes
	 */
	public byte[] getData() {
		return data;
	}
}
