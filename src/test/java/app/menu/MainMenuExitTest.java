package app.menu;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Kept apart: the MIDlet it ends cannot be used again in the same JVM. */
public class MainMenuExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start();
		Emulator.select(MainApp.mainMenu.mainList, 3);
		Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainApp), 5000);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainApp);
	}
}
