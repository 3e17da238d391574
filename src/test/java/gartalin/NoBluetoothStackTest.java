/*
 * Checks that, with no Bluetooth stack to be found, each of the four ways to connect to or find a
 * device fails with an IllegalStateException, and that all four calls throw the very same
 * exception object.
 */
package gartalin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import gartalin.event.WiiDeviceDiscoveredEvent;
import gartalin.event.WiiDeviceDiscoveryListener;

/**
 * Runs in a JVM of its own without the stand-in radio's settings, so that no Bluetooth stack can
 * be found.
 */
public class NoBluetoothStackTest {

	@Test
	public void everyConnectAndFindThrowsTheStoredIllegalStateException() throws Exception {
		IllegalStateException first = null;
		for (int i = 0; i < 4; i++) {
			try {
				if (i == 0)
					GartaLin.connectToRemote("0017AB000001");
				else if (i == 1)
					GartaLin.connectToBalanceBoard("0017AB000001");
				else if (i == 2)
					GartaLin.findRemote();
				else
					GartaLin.findRemotes(new WiiDeviceDiscoveryListener() {
						public void wiiDeviceDiscovered(WiiDeviceDiscoveredEvent evt) {
						}

						public void findFinished(int numberFound) {
						}
					});
				fail("Call " + i + " did not throw");
			} catch (IllegalStateException e) {
				if (first == null)
					first = e;
				// assertSame, not assertEquals: the first caught exception is kept, and each later
				// one must be that same object.
				assertSame(first, e);
			}
		}
	}
}
