/*
 * Starts on the large device, taps Exit on the menu and waits until the emulator's current MIDlet
 * changes.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Host
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		start(true);
		waitFor("the menu", 10, () -> canvas.screen.state == 1);
		tap(canvas.screen.exitButton);
		waitFor("the MIDlet ended", 5, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
