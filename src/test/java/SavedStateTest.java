import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 14: what AppData, GameData and HallOfFame hold is read back at the next start. */
public class SavedStateTest
{
	@Test
	public void soundLevelsAndHighScoresAreReadBackByANewStart() throws Exception
	{
		Phone.start();
		Phone.hold();
		Phone.menuOf(Phone.menu);
		Phone.choose(Phone.menu,"Sound: on");

		Phone.levelScreen();
		Phone.win();

		Phone.menu.showNameEntry(0,77<<2);
		assertTrue(Phone.waitFor(() -> Phone.current() instanceof TextBox,3000));
		((TextBox)Phone.current()).setString("Bo");
		Phone.menu.commandAction(AmoebaCanvas.okCommand,Phone.current());

		// A new start: the commands and settings that AmoebaCanvas keeps are built afresh.
		AmoebaCanvas.playCommand=null;
		AmoebaCanvas.saveData=new byte[] {1,1,1};
		MainMenuScreen menu=new MainMenuScreen();
		menu.setMidlet(Phone.midlet);
		menu.initialize(null);
		assertEquals(0,AmoebaCanvas.saveData[1]);
		assertTrue(((Vector<?>)Phone.field(menu,"commands")).contains(AmoebaCanvas.soundOffCommand));

		GameView game=new GameView();
		game.setMidlet(Phone.midlet);
		game.initialize(new ImageLoader());
		assertEquals(1,((byte [])Phone.field(game,"openLevels"))[1]);

		HighScores scores=new HighScores("HallOfFame","aaa",0,1,10,true);
		assertEquals("Bo",scores.getName(0,0));
		assertEquals(77<<2,scores.getScore(0,0));
	}
}
