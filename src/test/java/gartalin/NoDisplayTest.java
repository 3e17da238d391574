package gartalin;

import org.junit.Test;

import gartalin.event.WRButtonEvent;

/**
 * Runs in a JVM of its own without a display (java.awt.headless), where no java.awt.Robot and so
 * no button maps can be made.
 */
public class NoDisplayTest extends StandInTestBase {

	@Test
	public void eventsGoOnWithoutButtonMaps() throws Exception {
		connectOneRemote();
		type("send a1 30 00 08");
		await(WRButtonEvent.class, e -> e.isPressed(WRButtonEvent.A));
		type("send a1 30 00 04");
		await(WRButtonEvent.class, e -> e.isPressed(WRButtonEvent.B));
	}
}
