import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: Exit stops the current canvas and ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitStopsTheCanvasAndEndsTheMidlet() throws Exception
	{
		Phone.start();
		Phone.menuOf(Phone.menu);
		Phone.choose(Phone.menu,"Exit");
		assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet()!=Phone.midlet,5000));
		assertFalse((Boolean)Phone.field(Phone.menu,"started"));
	}
}
