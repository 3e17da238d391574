/*
 * Drives one connected remote through extension plug-ins by typing commands such as poke, ext on
 * and send, then awaiting the decoded events, listener calls or report requests the library
 * produces. A plain extension is identified by the code poked at 4a400fa, a Motion Plus by the one
 * at 4a600fa, and each must be enabled before its data is sent in report 0x32. WideExtension is
 * registered into the shared default factory and removed again in a finally block, so the
 * factory's contents do not carry over between tests. The later tests check how the payload size
 * and the enabled parts choose the report, and which codes the factory refuses.
 */
package gartalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Before;
import org.junit.Test;

import gartalin.event.WRClassicControllerExtensionEvent;
import gartalin.event.WRDrumExtensionEvent;
import gartalin.event.WRExtensionEvent;
import gartalin.event.WRGuitarExtensionEvent;
import gartalin.event.WRNunchukExtensionEvent;
import gartalin.event.WRStatusEvent;
import gartalin.event.WRWiiMotionPlusExtensionEvent;

/**
 * Extensions plugged into a connected Wii Remote, and the extension factory.
 */
public class ExtensionTest extends StandInTestBase {

	/**
	 * Tolerance for comparing the scaled doubles, which come from divisions and are not exact.
	 */
	private static final double DELTA = 1e-9;

	/** A Nunchuk's calibration: 512 at 0 g, 616 at 1 g; stick from 32 to 224, centered at 128. */
	private static final String NUNCHUK_CALIBRATION = "poke 4a40020 80 80 80 00 9a 9a 9a 00 e0 20 80 e0 20 80";


	/** An extension of a caller's own, with a payload of 6 or 16. */
	public static class WideExtension extends WiiRemoteExtension {
		/**
		 * Matches the plugged-in bytes 00 00 a4 ff 00 16 read big-endian, the same way bytesToLong
		 * turns 00 00 a4 20 01 01 into 0xa4200101 in GartaLinTest.
		 */
		static final long CODE = 0xa4ff0016L;

		public WideExtension(int payload, WiiRemote remote) {
			super(payload, remote);
		}

		/**
		 * Only 6 and 16 pass, so setExtensionPayload(16) below is taken and setExtensionPayload(7)
		 * is refused.
		 */
		public boolean isPayloadValid(int payload) {
			return payload == 6 || payload == 16;
		}

		public long getCode() {
			return CODE;
		}

		/**
		 * Makes no events; the tests using this extension only look at the reports the remote asks
		 * for.
		 */
		public WRExtensionEvent createWRExtensionEvent(WiiRemote remote, byte[] message, int start) {
			return null;
		}
	}

	@Before
	public void connect() throws Exception {
		// Every test starts with one remote already connected.
		connectOneRemote();
	}

	/** Plugs in the extension with the given code and enables it once it is connected. */
	private <T extends WiiRemoteExtension> T plugIn(String code, Class<T> type) throws Exception {
		// The code is poked before ext on, so it is in place when the remote reads the newly
		// inserted extension.
		type("poke 4a400fa " + code);
		type("ext on");
		T extension = await(type);
		remote.setExtensionEnabled(true);
		// Waiting for the report request means the remote has switched to 0x32 before a test sends
		// data in it.
		awaitLine("report 0x32");
		return extension;
	}

	@Test
	public void nunchukIsCalibratedAndDecoded() throws Exception {
		type(NUNCHUK_CALIBRATION);
		NunchukExtension nunchuk = plugIn("00 00 a4 20 00 00", NunchukExtension.class);
		assertEquals(128, nunchuk.getCalibrationData().analogXCenter());
		// Traced with the calibration above: stick X 0xb0 = 176 gives (176 - 128) / (224 - 128) =
		// 0.5 and Y 0x50 = 80 gives -48 / 96 = -0.5; X acceleration 0x80 << 2 = 512 is 0 g and Z
		// 0x9a << 2 = 616 is 1 g, their low bits being 0 in the last byte 01; in that byte bit 1
		// is clear, so C is pressed, and bit 0 is set, so Z is not.
		type("send a1 32 00 00 b0 50 80 80 9a 01");
		WRNunchukExtensionEvent e = await(WRNunchukExtensionEvent.class);
		assertEquals(0.5, e.getAnalogStickData().getX(), DELTA);
		assertEquals(-0.5, e.getAnalogStickData().getY(), DELTA);
		assertEquals(0, e.getAcceleration().getXAcceleration(), DELTA);
		assertEquals(1, e.getAcceleration().getZAcceleration(), DELTA);
		assertTrue(e.isPressed(WRNunchukExtensionEvent.C));
		// Holds because the buttons before this event were 0, so C counts as newly pressed.
		assertTrue(e.wasPressed(WRNunchukExtensionEvent.C));
		assertFalse(e.isPressed(WRNunchukExtensionEvent.Z));
		// Pulling the extension must both reach the listener and clear isExtensionConnected.
		type("ext off");
		awaitCall("extensionDisconnected NunchukExtension");
		assertFalse(remote.isExtensionConnected());
	}

	@Test
	public void classicControllerSticksTriggersAndButtonsAreDecoded() throws Exception {
		// left stick 1..31..63, right stick 1..16..31
		type("poke 4a40020 fc 04 7c fc 04 7c f8 08 80 f8 08 80 00 00");
		plugIn("00 00 a4 20 01 01", ClassicControllerExtension.class);
		// the first report sets the triggers' zeros: both 0
		type("send a1 32 00 00 ef d0 81 00 ff ff");
		type("send a1 32 00 00 ef d0 e1 ef ff 6f");
		// The predicate skips the first report, which only sets the triggers' zeros, and takes the
		// one with A pressed.
		WRClassicControllerExtensionEvent e = await(WRClassicControllerExtensionEvent.class,
				c -> c.isPressed(WRClassicControllerExtensionEvent.A));
		assertEquals(0.5, e.getLeftAnalogStickData().getX(), DELTA);
		assertEquals(-0.5, e.getLeftAnalogStickData().getY(), DELTA);
		assertEquals(1, e.getRightAnalogStickData().getX(), DELTA);
		assertEquals(-1, e.getRightAnalogStickData().getY(), DELTA);
		assertEquals(1, e.getLeftTrigger(), DELTA);
		assertEquals(15 / 31., e.getRightTrigger(), DELTA);
		assertTrue(e.isPressed(WRClassicControllerExtensionEvent.A | WRClassicControllerExtensionEvent.ZL));
		assertTrue(e.wasPressed(WRClassicControllerExtensionEvent.A));
		assertFalse(e.isPressed(WRClassicControllerExtensionEvent.B));
	}

	@Test
	public void guitarStickWhammyAndFretsAreDecoded() throws Exception {
		plugIn("00 00 a4 20 01 03", GuitarExtension.class);
		// the first report sets the whammy bar's zero: 16
		type("send a1 32 00 00 21 20 00 10 ff ff");
		// Traced: whammy 0x1f & 0x1f = 31 with zero 16 gives (31 - 16) / (31 - 16) = 1; buttons bf
		// ef read as 0xbfef, inverted and masked to 0x4010, which is STRUM_DOWN | GREEN.
		type("send a1 32 00 00 3e 03 00 1f bf ef");
		// The first report's buttons ff ff invert to 0, so GREEN is new in the second and
		// wasPressed holds.
		WRGuitarExtensionEvent e = await(WRGuitarExtensionEvent.class,
				g -> g.isPressed(WRGuitarExtensionEvent.GREEN));
		assertEquals(1, e.getAnalogStickData().getX(), DELTA);
		assertEquals(-1, e.getAnalogStickData().getY(), DELTA);
		assertEquals(1, e.getWhammyBar(), DELTA);
		assertTrue(e.isPressed(WRGuitarExtensionEvent.STRUM_DOWN));
		assertFalse(e.isPressed(WRGuitarExtensionEvent.RED));
		assertTrue(e.wasPressed(WRGuitarExtensionEvent.GREEN));
	}

	@Test
	public void drumPadsSoftnessAndStickAreDecoded() throws Exception {
		plugIn("01 00 a4 20 01 03", DrumExtension.class);
		type("send a1 32 00 00 21 20 24 00 fb ef");
		WRDrumExtensionEvent e = await(WRDrumExtensionEvent.class);
		assertEquals(WRDrumExtensionEvent.GREEN, e.getSoftnessPad());
		assertEquals(1, e.getSoftness(), DELTA);
		// isOnlyPressed requires GREEN and PLUS with no other button.
		assertTrue(e.isOnlyPressed(WRDrumExtensionEvent.GREEN | WRDrumExtensionEvent.PLUS));
		assertFalse(e.isPressed(WRDrumExtensionEvent.RED));
		assertEquals(0, e.getAnalogStickData().getX(), DELTA);
		// pad codes 0x19 red, 0x11 yellow, 0x0f blue and 0x0e orange
		int[][] pads = { { 0x32, WRDrumExtensionEvent.RED }, { 0x22, WRDrumExtensionEvent.YELLOW },
				{ 0x1e, WRDrumExtensionEvent.BLUE }, { 0x1c, WRDrumExtensionEvent.ORANGE } };
		// Each pad's code byte goes in a report of its own and must come back as that pad being
		// the softness pad.
		for (int[] pad : pads) {
			type(String.format("send a1 32 00 00 21 20 %02x 00 ff ff", pad[0]));
			assertEquals(pad[1], await(WRDrumExtensionEvent.class).getSoftnessPad());
		}
	}

	/** Connects a Wii Motion Plus through the periodic check and enables it. */
	private void plugInMotionPlus() throws Exception {
		// Nothing is poked at the plain extension's address, so the Motion Plus can only be found
		// through the passthrough check on 4a600fa.
		type("poke 4a400fa 00 00 00 00 00 00");
		type("poke 4a600fa 00 00 a6 20 00 05");
		remote.checkForPassthrough(50);
		await(WiiMotionPlusExtension.class);
		remote.checkForPassthrough(0);
		remote.setPassthroughExtensionEnabled(true);
		// With the Motion Plus alone the remote writes 04 here; with a Nunchuk behind it the later
		// test expects 05.
		awaitLine("write 4a600fe: 04");
		awaitLine("report 0x32");
	}

	@Test
	public void wiiMotionPlusGivesAngularVelocities() throws Exception {
		plugInMotionPlus();
		// yaw 8083 slow, roll 8071 fast, pitch 8043 slow; bits 1-0 of the last byte 10: gyro data
		type("send a1 32 00 00 93 87 6b 7f 7c 7e");
		WRWiiMotionPlusExtensionEvent e = await(WRWiiMotionPlusExtensionEvent.class);
		assertEquals(1, e.getYawVelocity(), DELTA);
		assertEquals(2, e.getRollVelocity(), DELTA);
		assertEquals(-1, e.getPitchVelocity(), DELTA);
	}

	@Test
	public void aNunchukBehindTheMotionPlusIsPassedThrough() throws Exception {
		plugInMotionPlus();
		type(NUNCHUK_CALIBRATION);
		type("poke 4a400fa 00 00 a4 20 00 00");
		// bit 0 of byte 4 tells an extension is plugged in behind
		type("send a1 32 00 00 93 87 6b 7f 7d 7e");
		// The Nunchuk is found from that data report alone, without an ext on.
		await(NunchukExtension.class);
		remote.setExtensionEnabled(true);
		awaitLine("write 4a600fe: 05");
		// the Nunchuk's bits as mode 5 moves them: C pressed, Z not
		type("send a1 32 00 00 b0 50 80 80 9b 04");
		WRNunchukExtensionEvent e = await(WRNunchukExtensionEvent.class);
		assertEquals(0.5, e.getAnalogStickData().getX(), DELTA);
		assertEquals(1, e.getAcceleration().getZAcceleration(), DELTA);
		assertTrue(e.isPressed(WRNunchukExtensionEvent.C));
		assertFalse(e.isPressed(WRNunchukExtensionEvent.Z));
		// isExtensionConnected stays true for a Nunchuk behind the Motion Plus.
		assertTrue(remote.isExtensionConnected());
	}

	@Test
	public void unknownAndPartlyInsertedExtensionsAreReported() throws Exception {
		type("poke 4a400fa 00 00 12 34 56 78");
		type("ext on");
		awaitCall("extensionUnknown");
		type("ext off");
		// Waits for a status report showing no extension before the all-ones code is poked and
		// plugged in again.
		await(WRStatusEvent.class, status -> !status.isExtensionConnected());
		type("poke 4a400fa ff ff ff ff ff ff");
		type("ext on");
		awaitCall("extensionPartiallyInserted");
		// After a partial insertion no extension object is kept.
		assertNull(remote.getExtension());
	}

	@Test
	public void extensionPayloadChangesTheReport() throws Exception {
		// The prototype has payload 6 and no remote; the finally block takes its code out of the
		// shared factory again.
		WiiRemoteExtensionFactory.getDefault().registerWiiRemoteExtension(new WideExtension(6, null));
		try {
			try {
				// Nothing is plugged in yet, so enabling throws IllegalStateException.
				remote.setExtensionEnabled(true);
				fail("Enabled an extension that is not connected");
			} catch (IllegalStateException expected) {
			}
			plugIn("00 00 a4 ff 00 16", WideExtension.class);
			// Payload 16 makes the remote ask for report 0x34.
			remote.setExtensionPayload(16);
			awaitLine("report 0x34");
			try {
				remote.setExtensionPayload(7);
				fail("Took a payload the extension refuses");
			} catch (IllegalArgumentException expected) {
			}
			try {
				// No passthrough extension is enabled, so its payload cannot be set.
				remote.setPassthroughExtensionPayload(6);
				fail("Set the payload of a passthrough extension that is not enabled");
			} catch (IllegalStateException expected) {
			}
			remote.setExtensionEnabled(false);
			try {
				// Once the extension is disabled even the valid payload 6 is refused.
				remote.setExtensionPayload(6);
				fail("Set the payload of a disabled extension");
			} catch (IllegalStateException expected) {
			}
		} finally {
			WiiRemoteExtensionFactory.getDefault().removeExtension(WideExtension.CODE);
		}
	}

	@Test
	public void reportsAreChosenByWhatTheyMustCarry() throws Exception {
		WiiRemoteExtensionFactory.getDefault().registerWiiRemoteExtension(new WideExtension(6, null));
		try {
			plugIn("00 00 a4 ff 00 16", WideExtension.class);
			remote.setExtensionPayload(16);
			remote.setAccelerometerEnabled(true);
			// 16 extension bytes plus the accelerometer select report 0x35.
			awaitLine("report 0x35");
			for (int mode : new int[] { 1, 3, 5 }) {
				try {
					// No report carries IR data in any mode together with those, so each mode
					// throws and IR stays off.
					remote.setIRSensorEnabled(true, mode);
					fail("IR mode " + mode + " found a report for 16 extension bytes and the accelerometer");
				} catch (IllegalStateException expected) {
				}
				assertFalse(remote.isIRSensorEnabled());
			}
			remote.setExtensionPayload(6);
			// With 6 extension bytes, IR mode 1 fits in report 0x37.
			remote.setIRSensorEnabled(true, 1);
			awaitLine("report 0x37 continuous");
		} finally {
			WiiRemoteExtensionFactory.getDefault().removeExtension(WideExtension.CODE);
		}
	}

	@Test
	public void theFactoryCreatesRegisteredExtensions() {
		WiiRemoteExtensionFactory factory = WiiRemoteExtensionFactory.getDefault();
		WideExtension prototype = new WideExtension(6, null);
		factory.registerWiiRemoteExtension(prototype);
		try {
			assertTrue(factory.isExtensionRegistered(WideExtension.CODE));
			boolean listed = false;
			for (long code : factory.getRegisteredCodes())
				listed |= code == WideExtension.CODE;
			assertTrue(listed);
			// The factory makes a new instance, not the prototype, carrying the prototype's
			// payload 6.
			WiiRemoteExtension made = factory.createWiiRemoteExtension(WideExtension.CODE, null);
			assertTrue(made instanceof WideExtension);
			assertNotSame(prototype, made);
			assertEquals(6, made.getPayload());
		} finally {
			factory.removeExtension(WideExtension.CODE);
		}
		// After removal the code is unknown and the factory makes nothing.
		assertFalse(factory.isExtensionRegistered(WideExtension.CODE));
		assertNull(factory.createWiiRemoteExtension(WideExtension.CODE, null));
	}

	@Test
	public void theFactoryRefusesReservedAndDuplicateCodes() {
		// The first three claim a reserved code, as main or passthrough code, and the last two
		// repeat the codes of the Nunchuk and Motion Plus already registered; each must throw
		// IllegalArgumentException.
		WiiRemoteExtension[] refused = { new NunchukExtension(6, null) {
			public long getCode() {
				return WiiRemoteExtension.NOTHING_INSERTED;
			}
		}, new NunchukExtension(6, null) {
			public long getCode() {
				return WiiRemoteExtension.PARTIALLY_INSERTED;
			}
		}, new WiiMotionPlusExtension(6, null) {
			public long getPassthroughCode() {
				return WiiRemoteExtension.PARTIALLY_INSERTED;
			}
		}, new NunchukExtension(6, null), new WiiMotionPlusExtension(6, null) };
		for (WiiRemoteExtension e : refused) {
			try {
				WiiRemoteExtensionFactory.getDefault().registerWiiRemoteExtension(e);
				fail("Registered " + e.getClass());
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
