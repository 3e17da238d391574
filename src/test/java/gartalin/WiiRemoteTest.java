/*
 * Drives one connected Wii Remote through StandInTestBase, whose connectOneRemote runs before each
 * test and sets up a device and a remote with the recording listener added. Tests change the
 * remote's outputs and wait for the device to print the matching line (awaitLine), or type reports
 * into the device and wait for the listener to hear the decoded event (await, awaitCall). Both
 * waits take items off a queue and drop any that don't match. Lines a test expects must therefore
 * come in the order it waits for them, since a passed-over line is gone. A few tests build events
 * or sound buffers straight from bytes, and the button-map test opens a real window and drives it
 * with java.awt.Robot.
 */
package gartalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Before;
import org.junit.Test;

import gartalin.event.WRAccelerationEvent;
import gartalin.event.WRButtonEvent;
import gartalin.event.WRCombinedEvent;
import gartalin.event.WRIREvent;
import gartalin.event.WRStatusEvent;

/**
 * A connected Wii Remote: its input, its outputs and its memory.
 */
public class WiiRemoteTest extends StandInTestBase {

	/**
	 * Tolerance for decoded values that come out exact or nearly so here, such as 0, 1, 0.5 and
	 * -0.86 g.
	 */
	private static final double DELTA = 1e-9;


	@Before
	public void connect() throws Exception {
		connectOneRemote();
	}

	/** 40 bytes of signed 8-bit mono PCM at 4000 Hz. */
	private static AudioInputStream sound() {
		return new AudioInputStream(new ByteArrayInputStream(new byte[40]), new AudioFormat(4000, 8, 1, true, false), 40);
	}

	private void awaitSoundEnd() throws InterruptedException {
		// Polls every 10 ms for up to 5 seconds (500 tries) and then asserts, so a sound that
		// never ends fails here rather than at the 60-second timeout rule.
		for (int i = 0; i < 500 && remote.isPlayingSound(); i++)
			Thread.sleep(10);
		assertFalse(remote.isPlayingSound());
	}

	@Test
	public void disconnectEndsTheConnection() {
		remote.disconnect();
		assertFalse(remote.isConnected());
	}

	@Test
	public void aDroppedConnectionCallsDisconnected() throws Exception {
		// close makes the device drop its end of the connection; the listener's disconnected call
		// must then come, and the remote must report itself as not connected.
		type("close");
		awaitCall("disconnected");
		assertFalse(remote.isConnected());
	}

	@Test
	public void buttonEventsTellHeldAndJustPressedButtons() throws Exception {
		int a = WRButtonEvent.A, plus = WRButtonEvent.PLUS;
		// The listener turns each button event into this string as it arrives, and awaitCall
		// matches the whole string.
		buttonsHeardAs = e -> "A " + e.isPressed(a) + " " + e.wasPressed(a) + ", B " + e.isPressed(WRButtonEvent.B)
				+ ", PLUS " + e.isPressed(plus) + " " + e.wasPressed(plus)
				+ ", A+PLUS " + e.isPressed(a | plus) + " " + e.wasPressed(a | plus);
		type("send a1 30 00 08");
		awaitCall("A true true, B false, PLUS false false, A+PLUS false false");
		// The 10 in the first button byte adds PLUS, while A (08) stays held from the report
		// before.
		type("send a1 30 10 08");
		// A is still held but no longer new. The A+PLUS mask reads as pressed only once both are
		// held, and as just pressed here, where only PLUS is new.
		awaitCall("A true false, B false, PLUS true true, A+PLUS true true");
	}

	@Test
	public void accelerationIsCalibratedFromTheRemotesMemory() throws Exception {
		remote.setAccelerometerEnabled(true);
		// Waiting for this line means the report typed next is sent only after the device has
		// taken the mode change.
		awaitLine("report 0x31");
		// With the calibration from StandInTestBase, 80 (512) is 0 g on x and y and 9a (616) is 1
		// g on z. The remote therefore lies flat and still, with pitch and roll 0.
		type("send a1 31 00 00 80 80 9a");
		WRAccelerationEvent e = await(WRAccelerationEvent.class);
		assertEquals(0, e.getXAcceleration(), DELTA);
		assertEquals(0, e.getYAcceleration(), DELTA);
		assertEquals(1, e.getZAcceleration(), DELTA);
		assertTrue(e.isStill());
		assertEquals(0, e.getPitch(), DELTA);
		assertEquals(0, e.getRoll(), DELTA);
		// A set top bit in the second button byte must leave z at 1 g.
		type("send a1 31 00 80 80 80 9a");
		assertEquals(1, await(WRAccelerationEvent.class).getZAcceleration(), DELTA);
	}

	@Test
	public void accelerationGivesRollUpsideDownAndNoTiltWhileMoving() {
		// Built without any connection, from calibration 512 at 0 g and 612 at 1 g, so each g is
		// 100 counts.
		WiiRemote still = new WiiRemote(new AccelerationConstants(512, 512, 512, 612, 612, 612));
		// x 562 (0.5 g), y 512, z 426 (-0.86 g)
		WRAccelerationEvent upsideDown = new WRAccelerationEvent(still,
				new byte[] { (byte) 0xa1, 0x31, 0x40, 0x40, (byte) 0x8c, (byte) 0x80, 0x6a });
		// (562 - 512) / 100 = 0.5 and (426 - 512) / 100 = -0.86. With z negative, the expected
		// roll is 5π/6, past a right angle.
		assertEquals(0.5, upsideDown.getXAcceleration(), DELTA);
		assertEquals(-0.86, upsideDown.getZAcceleration(), DELTA);
		assertEquals(5 * Math.PI / 6, upsideDown.getRoll(), 1e-6);
		// x 712 (2 g)
		WRAccelerationEvent moving = new WRAccelerationEvent(still,
				new byte[] { (byte) 0xa1, 0x31, 0, 0, (byte) 0xb2, (byte) 0x80, (byte) 0x80 });
		// (712 - 512) / 100 = 2 g, so the event is not still, and pitch and roll are NaN instead
		// of a tilt.
		assertFalse(moving.isStill());
		assertTrue(Double.isNaN(moving.getPitch()));
		assertTrue(Double.isNaN(moving.getRoll()));
	}

	@Test
	public void basicIRWritesTheCameraAndDecodesTheLights() throws Exception {
		remote.setIRSensorEnabled(true, WRIREvent.BASIC);
		// The report mode, both camera enables and the camera writes must be printed in exactly
		// this order, because awaitLine discards the lines it passes over.
		awaitLine("report 0x36 continuous");
		awaitLine("ir camera on");
		awaitLine("ir camera 2 on");
		awaitLine("write 4b00000: 02 00 00 71 01 00 aa 00 64");
		awaitLine("write 4b0001a: 63 03");
		awaitLine("write 4b00033: 01");
		awaitLine("write 4b00030: 08");
		// Light 0 must read x 272 and y 288. In basic mode the size is -1.
		type("send a1 36 00 00 10 20 5f ff ff 00 00 0f ff ff");
		WRIREvent e = await(WRIREvent.class);
		assertTrue(e.isSeen(0));
		assertEquals(272, e.getX(0));
		assertEquals(288, e.getY(0));
		assertEquals(-1, e.getSize(0));
		assertFalse(e.isSeen(1));
		assertTrue(e.isSeen(2));
		// Light 2 at x 0 is still seen, so a zero coordinate does not mean a light is unseen.
		assertEquals(0, e.getX(2));
		assertFalse(e.isSeen(3));
	}

	@Test
	public void extendedAndFullIRDecodeSizesAndUnknownModesAreRefused() throws Exception {
		remote.setIRSensorEnabled(true, WRIREvent.EXTENDED);
		awaitLine("report 0x33 continuous");
		awaitLine("write 4b00033: 03");
		// After the three acceleration bytes, each light takes three bytes: light 0 is 10 20 55
		// (size 5) and light 3 is 01 02 03 (size 3).
		type("send a1 33 00 00 80 80 80 10 20 55 ff ff ff ff ff ff 01 02 03");
		WRIREvent extended = await(WRIREvent.class);
		assertEquals(272, extended.getX(0));
		assertEquals(288, extended.getY(0));
		assertEquals(5, extended.getSize(0));
		assertFalse(extended.isSeen(1));
		assertEquals(3, extended.getSize(3));

		remote.setIRSensorEnabled(true, WRIREvent.FULL);
		awaitLine("report 0x3e continuous");
		awaitLine("write 4b00033: 05");
		// Full mode sends one frame as a 0x3e report and then a 0x3f report. await returns a
		// single event holding light 0 from the first report and light 3 from the second.
		type("send a1 3e 00 00 80 10 20 55 00 00 00 00 00 00 ff ff ff ff ff ff ff ff ff");
		type("send a1 3f 00 00 80 ff ff ff ff ff ff ff ff ff 01 02 f3 00 00 00 00 00 00");
		WRIREvent full = await(WRIREvent.class);
		assertEquals(272, full.getX(0));
		assertEquals(5, full.getSize(0));
		assertFalse(full.isSeen(1));
		assertFalse(full.isSeen(2));
		assertEquals(0x301, full.getX(3));
		assertEquals(0x302, full.getY(3));

		try {
			// Mode 2 must be refused with IllegalArgumentException.
			remote.setIRSensorEnabled(true, 2);
			fail("Took IR mode 2");
		} catch (IllegalArgumentException expected) {
		}
		// Turning IR off goes back to report 0x30; the mode argument is passed, but the sensor
		// must read as off.
		remote.setIRSensorEnabled(false, WRIREvent.FULL);
		awaitLine("report 0x30 continuous");
		assertFalse(remote.isIRSensorEnabled());
	}

	@Test
	public void statusReportsBatteryLEDsExtensionSpeakerAndIR() throws Exception {
		remote.setLEDIlluminated(1, true);
		remote.setIRSensorEnabled(true, WRIREvent.BASIC);
		remote.setSpeakerEnabled(true);
		type("battery 50");
		type("ext on");
		// Status reports from before the extension was plugged in are passed over until one shows
		// the extension.
		WRStatusEvent e = await(WRStatusEvent.class, s -> s.isExtensionConnected());
		// The battery level the device was given must read as 0.25 and not count as low.
		assertEquals(0.25, e.getBatteryLevel(), DELTA);
		assertFalse(e.isLEDIlluminated(0));
		assertTrue(e.isLEDIlluminated(1));
		assertTrue(e.isSpeakerEnabled());
		assertTrue(e.isIRSensorEnabled());
		assertFalse(e.isBatteryLow());
		type("ext off");
		// After ext off, whichever status report comes first must show no extension.
		remote.requestStatus();
		assertFalse(await(WRStatusEvent.class).isExtensionConnected());
	}

	@Test
	public void ledsLightOnTheDevice() throws Exception {
		remote.setLEDIlluminated(0, true);
		// One digit per light, light 0 first.
		awaitLine("leds 1000");
		remote.setLEDLights(new boolean[] { false, true, false, true });
		awaitLine("leds 0101");
		assertTrue(remote.isLEDIlluminated(3));
		assertArrayEquals(new boolean[] { false, true, false, true }, remote.getLEDLights());
	}

	@Test
	public void ledsRefuseLightsOutsideZeroToThree() throws Exception {
		// Each call is tried in turn. A light number outside 0 to 3, or an array that does not
		// hold four lights, must throw.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0)
					remote.setLEDIlluminated(4, true);
				else if (i == 1)
					remote.isLEDIlluminated(-1);
				else
					remote.setLEDLights(new boolean[3]);
				fail("Call " + i + " took a light outside 0 to 3");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void rumbleTurnsOnAndOff() throws Exception {
		remote.startVibrating();
		awaitLine("rumble on");
		assertTrue(remote.isVibrating());
		remote.stopVibrating();
		awaitLine("rumble off");
		// vibrateFor(50) turns rumble on and, 50 ms later, off again.
		remote.vibrateFor(50);
		awaitLine("rumble on");
		awaitLine("rumble off");
		// 300 ms in all, in pulses of 50 ms. The remote reports modulated vibration right away,
		// and the loop below allows up to 1 second for it to end.
		remote.modulatedVibrateFor(300, 50);
		assertTrue(remote.isModulatedVibrating());
		awaitLine("rumble on");
		awaitLine("rumble off");
		for (int i = 0; i < 100 && remote.isModulatedVibrating(); i++)
			Thread.sleep(10);
		assertFalse(remote.isModulatedVibrating());
		try {
			// Arguments are the time and then the interval, so an interval of 300 within 50 ms is
			// refused.
			remote.modulatedVibrateFor(50, 300);
			fail("Took an interval longer than the time");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void speakerIsSetUpAndPlaysTheSoundsBytes() throws Exception {
		remote.setSpeakerEnabled(true);
		// Enabling the speaker prints a fixed sequence: power on, mute, two configuration writes,
		// then unmute.
		awaitLine("speaker on");
		awaitLine("mute on");
		awaitLine("write 4a20001: 00 40 00 00 40 00 00");
		awaitLine("write 4a20008: 01");
		awaitLine("mute off");
		remote.playSound(sound(), WiiRemote.SF_PCM8S);
		// Playing rewrites the configuration block at 4a20001 before the sound's 40 bytes go out
		// as speaker data.
		awaitLine("write 4a20001: 00 40 00 0c 33 00 00");
		awaitLine("speaker data 40");
		awaitSoundEnd();
	}

	@Test
	public void prebufferedPCMAndADPCMSoundsPlay() throws Exception {
		remote.setSpeakerEnabled(true);
		remote.playPrebufferedSound(WiiRemote.bufferSound(sound()), WiiRemote.SF_PCM8S);
		awaitLine("speaker data 40");
		awaitSoundEnd();
		// ADPCM playback writes other configuration values before its data is sent.
		remote.playPrebufferedSound(WiiRemote.bufferADPCMSound(sound()), WiiRemote.SF_ADPCM4U);
		awaitLine("write 4a20001: 00 00 00 06 0c 00 00");
		awaitLine("speaker data 80");
		awaitSoundEnd();
		// contains looks only at lines not yet taken from the queue, so no such line may be left
		// unread.
		assertFalse(deviceLines.contains("speaker data 81"));
		// a large fall (-1 after 0) steps the prediction down, and the samples after it are coded from there
		AudioInputStream fall = new AudioInputStream(new ByteArrayInputStream(new byte[] { -1, 0, 0, 0, 0, 0, 0, 0 }),
				new AudioFormat(4000, 8, 1, true, false), 8);
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xf0, 0x7f, 0x09, 0x08, 0x08, 0, 0 },
				Arrays.copyOfRange(WiiRemote.bufferADPCMSound(fall).getReport(0), 3, 11));
	}

	@Test
	public void speakerRefusesPlayingWhileOffUnknownFormatsAndVolumesOutsideZeroToOne() throws Exception {
		// With the speaker off, playing a sound either way and stopping must each throw
		// IllegalStateException.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0)
					remote.playSound(sound(), WiiRemote.SF_PCM8S);
				else if (i == 1)
					remote.playPrebufferedSound(WiiRemote.bufferSound(sound()), WiiRemote.SF_PCM8S);
				else
					remote.stopSound();
				fail("Call " + i + " worked with the speaker off");
			} catch (IllegalStateException expected) {
			}
		}
		remote.setSpeakerEnabled(true);
		try {
			// 0x20 is not a format the remote accepts.
			remote.playSound(sound(), (byte) 0x20);
			fail("Took an unknown format");
		} catch (IllegalArgumentException expected) {
		}
		try {
			remote.setSpeakerVolume(1.5);
			fail("Took a volume above 1");
		} catch (IllegalArgumentException expected) {
		}
		remote.setSpeakerVolume(0.5);
		// A volume inside 0 to 1 rewrites the configuration block.
		awaitLine("write 4a20001: 00 40 00 00 7f 00 00");
		remote.muteSpeaker();
		awaitLine("mute on");
		assertTrue(remote.isSpeakerMuted());
		remote.setSpeakerEnabled(false);
		awaitLine("speaker off");
	}

	@Test
	public void memoryReadsAndWrites() throws Exception {
		// poke fills the device's memory with bytes 0 to 19 at 4a40020 without going through the
		// remote.
		type("poke 4a40020 00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f 10 11 12 13");
		byte[] address = GartaLin.intToBytes(0x4a40020);
		byte[] twenty = remote.readData(address, 20);
		for (int i = 0; i < 20; i++)
			assertEquals(i, twenty[i]);
		byte[] store = new byte[16];
		// Reads 6 bytes into store at offset 4, so store[4..9] gets 0 to 5 and the count 6 is
		// returned. The rest of store stays 0.
		assertEquals(6, remote.readData(address, store, 4, 6));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0 }, store);
		remote.startVibrating();
		// The written bytes must show on the device and read back the same.
		remote.writeData(GartaLin.intToBytes(0x4a40040), new byte[] { 0x12, 0x34 });
		awaitLine("write 4a40040: 12 34");
		assertArrayEquals(new byte[] { 0x12, 0x34 }, remote.readData(GartaLin.intToBytes(0x4a40040), 2));
	}

	@Test
	public void memoryRefusesBadArgumentsAndReportsDeviceErrors() throws Exception {
		byte[] address = GartaLin.intToBytes(0x4a40020);
		// Refused calls: a 3-byte address for read and for write, a length of 0 or 65536, offset
		// 10 plus 8 bytes past the end of a 16-byte array, and a 17-byte write.
		for (int i = 0; i < 6; i++) {
			try {
				if (i == 0)
					remote.readData(new byte[3], 1);
				else if (i == 1)
					remote.readData(address, 0);
				else if (i == 2)
					remote.readData(address, 65536);
				else if (i == 3)
					remote.readData(address, new byte[16], 10, 8);
				else if (i == 4)
					remote.writeData(new byte[3], new byte[1]);
				else
					remote.writeData(address, new byte[17]);
				fail("Call " + i + " took bad arguments");
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// 4a40100 lies outside what the device holds, and the device's error comes back as
			// IOException.
			remote.readData(GartaLin.intToBytes(0x4a40100), 4);
			fail("Read memory the device does not have");
		} catch (IOException expected) {
		}
	}

	@Test
	public void enableContinuousAsksForContinuousReports() throws Exception {
		remote.enableContinuous();
		// enableContinuous keeps report 0x30 but asks for it continuously.
		awaitLine("report 0x30 continuous");
		assertTrue(remote.isContinuousEnabled());
	}

	@Test
	public void combinedEventsHoldTheReportsParts() throws Exception {
		remote.setAccelerometerEnabled(true);
		type("send a1 31 00 08 80 80 9a");
		// Combined events without acceleration are passed over until one with it comes.
		WRCombinedEvent e = await(WRCombinedEvent.class, c -> c.getAccelerationEvent() != null);
		assertTrue(e.getButtonEvent().isPressed(WRButtonEvent.A));
		assertEquals(1, e.getAccelerationEvent().getZAcceleration(), DELTA);
		// Report 0x31 carries no IR or extension data, so those parts are null.
		assertNull(e.getIREvent());
		assertNull(e.getExtensionEvent());
	}

	@Test
	public void buttonMapsPressAndReleaseTheirKeys() throws Exception {
		final BlockingQueue<String> keys = new LinkedBlockingQueue<String>();
		Frame frame = new Frame();
		frame.setBounds(0, 0, 400, 300);
		frame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keys.add("pressed " + e.getKeyCode());
			}

			public void keyReleased(KeyEvent e) {
				keys.add("released " + e.getKeyCode());
			}
		});
		frame.setVisible(true);
		try {
			Robot robot = new Robot();
			// The pointer is moved into the frame and focus is requested, so the key events made
			// for the button map reach this frame's listener.
			robot.mouseMove(200, 150);
			robot.waitForIdle();
			frame.requestFocus();
			remote.addButtonMap(new ButtonMap(WRButtonEvent.A, 0, 0, new int[] { KeyEvent.VK_X }, -1, 0, -1));
			type("send a1 30 00 08");
			assertEquals("pressed " + KeyEvent.VK_X, keys.poll(10, TimeUnit.SECONDS));
			type("send a1 30 00 00");
			assertEquals("released " + KeyEvent.VK_X, keys.poll(10, TimeUnit.SECONDS));
			// two maps let go in one report both release
			remote.addButtonMap(new ButtonMap(WRButtonEvent.B, 0, 0, new int[] { KeyEvent.VK_Y }, -1, 0, -1));
			// 0c holds A (08) and B (04) at once.
			type("send a1 30 00 0c");
			type("send a1 30 00 00");
			Set<String> released = new HashSet<String>();
			// presses (and a held key's repeats) are passed over, up to ten key events in all
			for (int i = 0; i < 10 && released.size() < 2; i++) {
				String k = keys.poll(10, TimeUnit.SECONDS);
				if (k == null)
					break;
				if (k.startsWith("released"))
					released.add(k);
			}
			assertEquals(new HashSet<String>(Arrays.asList("released " + KeyEvent.VK_X, "released " + KeyEvent.VK_Y)), released);
			// a dropped connection lets go of a held map
			type("send a1 30 00 08");
			assertEquals("pressed " + KeyEvent.VK_X, keys.poll(10, TimeUnit.SECONDS));
			type("close");
			String k;
			// a held key's repeats are passed over, up to ten
			for (int i = 0; (k = keys.poll(10, TimeUnit.SECONDS)) != null && k.startsWith("pressed") && i < 10; i++)
				;
			assertEquals("released " + KeyEvent.VK_X, k);
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void theMouseGetsEveryCombinedEvent() throws Exception {
		final BlockingQueue<WRCombinedEvent> moves = new LinkedBlockingQueue<WRCombinedEvent>();
		WiiRemoteMouse mouse = new WiiRemoteMouse() {
			public void processMouseEvent(WRCombinedEvent event) {
				moves.add(event);
			}
		};
		// The mouse receives each combined event; here it gets one for a report where B (04) is
		// held.
		remote.setMouse(mouse);
		type("send a1 30 00 04");
		WRCombinedEvent e = moves.poll(10, TimeUnit.SECONDS);
		assertTrue(e.getButtonEvent().isPressed(WRButtonEvent.B));
	}
}
