/*
 * Checks the held game's level screen: how keys move the selection, which levels a start key will
 * begin, and that a key sequence opens a level. Setup holds the MIDlet's thread once, so the tests
 * step the frames themselves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 7: the level screen. */
public class LevelTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.hold();
	}

	static String levelAfter(char key) throws Exception
	{
		Phone.press(Phone.game,key);
		// The names of the levels come after index 0 in the extra strings, so the selection is
		// offset by one.
		return GameMIDlet.getExtraString(1+Phone.number("selected"));
	}

	@Test
	public void levelChoiceCyclesAndStartsOnlyAnOpenLevel() throws Exception
	{
		Phone.levelScreen();
		// Starting from Easy, '8' moves down and '2' moves up, and both wrap around: Bonus goes
		// down to Easy, and Easy goes up to Bonus.
		assertArrayEquals(new String[] {"Medium","Hard","Bonus","Easy","Bonus","Hard"},
				new String[] {levelAfter('8'),levelAfter('8'),levelAfter('8'),levelAfter('8'),levelAfter('2'),levelAfter('2')});
		// Hard is not open, so '5' leaves the level screen where it is.
		Phone.press(Phone.game,'5');
		Phone.step(40);
		assertEquals(Phone.LEVELS,Phone.mode());

		levelAfter('8');
		levelAfter('8');
		// Two more '8' presses go from Hard to Easy, which is open. Key code -5 starts it, passes
		// through LOADING and reaches TURN two frames later.
		Phone.press(Phone.game,-5);
		Phone.step(40);
		assertEquals(Phone.LOADING,Phone.mode());
		Phone.step(40);
		Phone.step(40);
		assertEquals(Phone.TURN,Phone.mode());
	}

	@Test
	public void firstSecretCodeOpensMedium() throws Exception
	{
		Phone.levelScreen();
		for (char key : "999966633999".toCharArray())
			Phone.press(Phone.game,key);
		byte [] levels=(byte [])Phone.field(Phone.game,"openLevels");
		assertEquals(1,levels[1]);
		// Opening a level sets a 2000 ms flash and records which level was opened.
		assertEquals(2000,Phone.number("flashTimer"));
		assertEquals("Medium",GameMIDlet.getExtraString(1+Phone.number("unlockedIndex")));
	}
}
