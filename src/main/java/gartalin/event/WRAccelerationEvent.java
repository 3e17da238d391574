package gartalin.event;

import gartalin.AccelerationConstants;
import gartalin.WiiRemote;

/**
 * An event representing the Wii Remote's current acceleration.
 */
public class WRAccelerationEvent extends WREvent {

	/**
	 * The X-axis acceleration.
	 */
	private double xAcceleration;

	/**
	 * The Y-axis acceleration.
	 */
	private double yAcceleration;

	/**
	 * The Z-axis acceleration.
	 */
	private double zAcceleration;

	/**
	 * Is the Wii Remote still?
	 */
	private boolean isStill;

	/**
	 * The pitch of the Remote (in radians)
	 */
	private double pitch;

	/**
	 * The roll of the Remote (in radians)
	 */
	private double roll;

	/**
	 * Creates a new WRAccelerationEvent with the given source and data byte
	 * array. This method should only be used when the Wii Remote is in
	 * non-interleaved mode.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param data
	 *            The data byte array
	 */
	public WRAccelerationEvent(WiiRemote source, byte[] data) {
		super(source);
		// Gives 10-bit readings. The top eight bits come from bytes 4 to 6; x's two low bits come
		// from bits 6-5 of byte 2. For example, data[4] = 0x80 and data[2] = 0x40 give 512 + 2 = 514.
		int xAcc = ((data[4] & 0xff) << 2) + ((data[2] & 0x60) >> 5);
		// y and z get only bit 1, from bits 5 and 6 of byte 3. So both are always even.
		int yAcc = ((data[5] & 0xff) << 2) + ((data[3] & 0x20) >> 4);
		int zAcc = ((data[6] & 0xff) << 2) + ((data[3] & 0x40) >> 5);
		initHelper(xAcc, yAcc, zAcc);

	}

	/**
	 * Creates a new WRAccelerationEvent with the given source and data byte
	 * arrays. This method should only be used when the Wii Remote is in
	 * interleaved mode.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param data1
	 *            The first data byte array, including the first acceleration
	 *            reading
	 * @param data2
	 *            The second data byte array, including the second acceleration
	 *            reading
	 */
	public WRAccelerationEvent(WiiRemote source, byte[] data1, byte[] data2) {
		super(source);
		int xAcc = interleavedXAcceleration(data1);
		int yAcc = interleavedYAcceleration(data2);
		int zAcc = interleavedZAcceleration(data1, data2);

		initHelper(xAcc, yAcc, zAcc);
	}

	/**
	 * Creates a new WRAccelerationEvent with the given source and
	 * accelerations.
	 * 
	 * @param source
	 *            The source, i.e. the Wii Remote this reading came from
	 * @param xAcceleration
	 *            The X-axis acceleration
	 * @param yAcceleration
	 *            The Y-axis acceleration
	 * @param zAcceleration
	 *            The Z-axis acceleration
	 */
	public WRAccelerationEvent(WiiRemote source, double xAcceleration, double yAcceleration, double zAcceleration) {
		super(source);
		this.xAcceleration = xAcceleration;
		this.yAcceleration = yAcceleration;
		this.zAcceleration = zAcceleration;
		initImplied();
	}
	
	/**
	 * Extracts the x-acceleration from the given byte array, assuming that it
	 * is the first byte array in an interleaved pair.
	 * @param data The byte array
	 * @return The x-acceleration in the byte array, assuming it is the first
	 * interleaved byte array
	 */
	private static int interleavedXAcceleration(byte[] data) {
		// Only the top eight bits are present here, so the value is a multiple of 4 from 0 to
		// 1020.
		return ((data[4] & 0xff) << 2);
	}
	
	/**
	 * Extracts the y-acceleration from the given byte array, assuming that it
	 * is the second byte array in an interleaved pair.
	 * @param data The byte array
	 * @return The y-acceleration in the byte array, assuming it is the second
	 * interleaved byte array
	 */
	private static int interleavedYAcceleration(byte[] data) {
		return ((data[4] & 0xff) << 2);
	}
	
	/**
	 * Extracts the z-acceleration from the given byte arrays, assuming they are
	 * a pair of interleaved byte arrays.
	 * @param data1 The first byte array
	 * @param data2 The second byte array
	 * @return The z-acceleration that can be inferred from the two arrays
	 */
	private static int interleavedZAcceleration(byte[] data1, byte[] data2) {
		// Bits 5 and 6 of the four bytes fill z bits 6-7, 8-9, 2-3 and 4-5 in that order. The low
		// two bits stay zero, as in the x and y values.
		return ((data1[2] & 0x60) << 1)
				| ((data1[3] & 0x60) << 3) | ((data2[2] & 0x60) >> 3)
				| ((data2[3] & 0x60) >> 1);
	}

	/**
	 * Helper method that does the acceleration-to-doubles calculations.
	 * @param xAcc The x-acceleration
	 * @param yAcc The y-acceleration
	 * @param zAcc The z-acceleration
	 */
	private void initHelper(int xAcc, int yAcc, int zAcc) {
		AccelerationConstants cal = getSource().getAccelerationConstants();
		// Calibrated as (raw - zero) / one. For example, raw 614 with zero 512 and one 102 gives
		// 1.0.
		xAcceleration = ((xAcc - (cal.xZero())) / cal.xOne());
		yAcceleration = ((yAcc - (cal.yZero())) / cal.yOne());
		zAcceleration = ((zAcc - (cal.zZero())) / cal.zOne());
		initImplied();
	}

	/**
	 * A helper method that deduces some non-acceleration attributes.
	 */
	private void initImplied() {
		isStill = isStill(xAcceleration, yAcceleration, zAcceleration);
		// Pitch and roll are only derived when the vector's magnitude is near 1 g, since the tilt
		// is then read from gravity alone. Otherwise both are NaN.
		if (isStill) {
			// Values just outside ±1 are clamped, since Math.asin returns NaN for them.
			if (yAcceleration > 1.)
				pitch = Math.PI / 2;
			else if (yAcceleration < -1.)
				pitch = -Math.PI / 2;
			else
				pitch = Math.asin(yAcceleration);
			if (xAcceleration > 1.)
				roll = Math.PI / 2;
			else if (xAcceleration < -1.)
				roll = -Math.PI / 2;
			else {
				roll = Math.asin(xAcceleration);
				// A negative z means the remote is upside down, so roll is mirrored. Adding 2π and
				// taking the remainder maps the result into [0, 2π). For example, x = -0.5 with z
				// > 0 gives 11π/6, and x = 0.5 with z < 0 gives 5π/6.
				if (zAcceleration < 0.)
					roll = Math.PI - roll;
				roll = (roll + 2 * Math.PI) % (2 * Math.PI);
			}
		} else {
			pitch = Double.NaN;
			roll = Double.NaN;
		}
	}

	/**
	 * Returns true if the Wii Remote is still. (i.e. no acceleration except
	 * gravity is acting upon it)
	 * 
	 * @return True if the Wii Remote is still, false otherwise
	 */
	public boolean isStill() {
		return isStill;
	}

	/**
	 * Is the Remote still in the given position? Estimates based on the
	 * absolute value of the acceleration vector.
	 * 
	 * @param xAcceleration
	 *            The x-acceleration of the Wii Remote
	 * @param yAcceleration
	 *            The y-acceleration of the Wii Remote
	 * @param zAcceleration
	 *            The z-acceleration of the Wii Remote
	 * @return Whether or not the Wii Remote is still (based on the given
	 *         accelerations)
	 */
	private static boolean isStill(double xAcceleration, double yAcceleration,
			double zAcceleration) {
		// estimate based on absolute value
		double a = Math.sqrt(xAcceleration * xAcceleration
				+ yAcceleration * yAcceleration + zAcceleration * zAcceleration);
		// Both bounds are exclusive, so a magnitude of exactly 0.7 or 1.4 counts as moving.
		if (a > 0.7 && a < 1.4)
			return true;
		return false;
	}

	/**
	 * Returns the X-axis acceleration.
	 * 
	 * @return The X-axis acceleration
	 */
	public double getXAcceleration() {
		return xAcceleration;
	}

	/**
	 * Returns the Y-axis acceleration.
	 * 
	 * @return The Y-axis acceleration
	 */
	public double getYAcceleration() {
		return yAcceleration;
	}

	/**
	 * Returns the Z-axis acceleration.
	 * 
	 * @return The Z-axis acceleration
	 */
	public double getZAcceleration() {
		return zAcceleration;
	}

	/**
	 * Gets the pitch of the Remote (if it is still), NaN if the remote is not
	 * still
	 * 
	 * @return The pitch of the Remote (if it is still), NaN if the remote is
	 *         not still
	 */
	public double getPitch() {
		return pitch;
	}

	/**
	 * Gets the roll of the Remote (if it is still), NaN if the remote is not
	 * still
	 * 
	 * @return The roll of the remote (if it is still), NaN if the remote is
	 *         not still
	 */
	public double getRoll() {
		return roll;
	}
}
