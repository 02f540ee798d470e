/*
 * Checks pausing while the MIDlet's own thread drives the game. The soft key menu and pauseApp
 * must stop the game clock, Back and Continue must restart it, and repeated pause and start must
 * not add a second driving thread. advancing samples the game's idleTime over 300 ms, so it shows
 * only whether some thread is stepping frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 12: pause and continue, with the MIDlet's own thread running the game. */
public class PauseTest
{
	static boolean advancing() throws Exception
	{
		int idle=Phone.number("idleTime");
		Thread.sleep(300);
		// True only if idleTime grew during the 300 ms sleep.
		return Phone.number("idleTime")>idle;
	}

	/** The MIDlet's own threads that drive the screens. */
	static long loops()
	{
		// Counts the live threads that have GameMIDlet.run somewhere on their stack.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(frame -> frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run"))).count();
	}

	@Test
	public void softKeyPausesBackAndContinueResumeNewGameStartsAfresh() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.press(Phone.game,'5');
		assertTrue(Phone.waitFor(() -> Phone.mode()==Phone.TURN,3000));
		assertTrue(advancing());

		List list=Phone.menuOf(Phone.game);
		assertEquals("Continue",list.getString(0));
		// Opening the menu pauses the game.
		assertTrue(Phone.waitFor(() -> Phone.game.isPaused(),3000));
		assertTrue(!advancing());
		// Resumes through the resume command; the next step resumes through the Continue entry of
		// the list.
		Phone.game.commandAction((Command)Phone.field(Phone.game,"resumeCommand"),list);
		assertTrue(Phone.waitFor(() -> Phone.current()==Phone.game,3000));
		assertTrue(advancing());

		Phone.menuOf(Phone.game);
		Phone.choose(Phone.game,"Continue");
		assertTrue(Phone.waitFor(() -> Phone.current()==Phone.game,3000));
		assertTrue(advancing());

		Phone.midlet.pauseApp();
		assertTrue(Phone.waitFor(() -> Phone.game.isPaused(),3000));
		assertTrue(!advancing());
		Phone.midlet.startApp();
		assertTrue(advancing());
		// A second pause and start. The count that follows must find exactly one run loop, so the
		// restarts did not leave two threads.
		Phone.midlet.pauseApp();
		Phone.midlet.startApp();
		assertTrue(advancing());
		assertEquals(1,loops());

		Phone.menuOf(Phone.game);
		Phone.choose(Phone.game,"New game");
		// New game goes back to the level screen instead of resuming.
		assertTrue(Phone.waitFor(() -> Phone.current()==Phone.game && Phone.mode()==Phone.LEVELS,3000));
	}
}
