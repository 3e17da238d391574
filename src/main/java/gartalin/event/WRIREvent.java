package gartalin.event;

import gartalin.WiiRemote;

/**
 * An event representing the four lights the Wii Remote's IR camera sees: where each one is
 * (X from 0 to 1023, Y from 0 to 767), whether it is seen, and its size where the mode gives one.
 */
public class WRIREvent extends WREvent {

	/**
	 * Basic mode: 10 bytes, positions only.
	 */
	public static final int BASIC = 1;

	/**
	 * Extended mode: 12 bytes, positions and sizes.
	 */
	public static final int EXTENDED = 3;

	/**
	 * Full mode: 36 bytes over an interleaved pair of reports.
	 */
	public static final int FULL = 5;

	/**
	 * The value a coordinate has when its light is not seen.
	 */
	private static final int NOT_SEEN = 0x3ff;

	/**
	 * The X and Y positions of the four lights.
	 */
	private int[] x = new int[4], y = new int[4];

	/**
	 * The sizes of the four lights, -1 in basic mode.
	 */
	private int[] size = { -1, -1, -1, -1 };

	/**
	 * Creates a new WRIREvent from one report, in basic or extended mode.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param mode
	 *            The IR mode, BASIC or EXTENDED
	 * @param report
	 *            The report
	 * @param offset
	 *            The point in the report where the IR data starts
	 */
	public WRIREvent(WiiRemote source, int mode, byte[] report, int offset) {
		super(source);
		if (mode == EXTENDED) {
			for (int i = 0; i < 4; i++)
				readExtended(i, report, offset + 3 * i);
		} else {
			// Two lights every 5 bytes: X1, Y1 low bytes, the high bits of Y1, X1, Y2, X2, then
			// X2, Y2 low bytes.
			for (int i = 0; i < 4; i += 2) {
				int o = offset + 5 * (i / 2);
				int high = report[o + 2] & 0xff;
				x[i] = (report[o] & 0xff) + ((high & 0x30) << 4);
				y[i] = (report[o + 1] & 0xff) + ((high & 0xc0) << 2);
				x[i + 1] = (report[o + 3] & 0xff) + ((high & 0x03) << 8);
				y[i + 1] = (report[o + 4] & 0xff) + ((high & 0x0c) << 6);
			}
		}
	}

	/**
	 * Creates a new WRIREvent in full mode from an interleaved pair of reports: lights 0 and 1 are
	 * in the first, 2 and 3 in the second, 9 bytes each from index 5.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param mode
	 *            The IR mode, FULL
	 * @param first
	 *            The first report of the pair (0x3E)
	 * @param second
	 *            The second report of the pair (0x3F)
	 */
	public WRIREvent(WiiRemote source, int mode, byte[] first, byte[] second) {
		super(source);
		for (int i = 0; i < 4; i++)
			readExtended(i, i < 2 ? first : second, 5 + 9 * (i % 2));
	}

	/**
	 * Reads one light from 3 bytes: X low, Y low, then Y bits 9:8 in bits 7-6, X bits 9:8 in bits
	 * 5-4 and the size in bits 3-0.
	 */
	private void readExtended(int light, byte[] data, int o) {
		int high = data[o + 2] & 0xff;
		x[light] = (data[o] & 0xff) + ((high & 0x30) << 4);
		y[light] = (data[o + 1] & 0xff) + ((high & 0xc0) << 2);
		size[light] = high & 0x0f;
	}

	/**
	 * Returns the X position of the given light.
	 * 
	 * @param light
	 *            The light, 0 to 3
	 * @return The X position, 0 to 1023
	 */
	public int getX(int light) {
		return x[light];
	}

	/**
	 * Returns the Y position of the given light.
	 * 
	 * @param light
	 *            The light, 0 to 3
	 * @return The Y position, 0 to 767
	 */
	public int getY(int light) {
		return y[light];
	}

	/**
	 * Returns the size of the given light.
	 * 
	 * @param light
	 *            The light, 0 to 3
	 * @return The size, 0 to 15, or -1 in basic mode
	 */
	public int getSize(int light) {
		return size[light];
	}

	/**
	 * Is the given light seen? A light that is not seen reads all ones.
	 * 
	 * @param light
	 *            The light, 0 to 3
	 * @return Is it seen?
	 */
	public boolean isSeen(int light) {
		return !(x[light] == NOT_SEEN && y[light] == NOT_SEEN);
	}
}
