import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10 and 11, and the rules of the high-score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	static String[] lines() throws Exception
	{
		// Waits for the listing form and then reads its single text item one line per entry.
		Phone.waitFor(() -> Phone.current() instanceof Form,3000);
		Form form=(Form)Phone.current();
		assertEquals("High scores",form.getTitle());
		return ((StringItem)form.get(0)).getText().split("\n");
	}

	@Test
	public void job10_aResultThatQualifiesIsEnteredByNameInRank() throws Exception
	{
		HighScores table=(HighScores)Phone.field(Phone.midlet,"highScores");
		// Job11's listing shows this entry as "Top - 3: 1000": the low two bits appear as 3 and
		// the rest as 1000. It ranks first and sits above the result that follows.
		table.addScore(0,"Top",1000<<2|2);
		Phone.newGame();
		Phone.hold();
		Phone.win();
		Phone.step(5000);
		int result=Phone.game.getResult();
		// The result is 256 shifted left by two, and the listing shows it as "1: 256".
		assertEquals((206+50)<<2,result);

		// Restarting the MIDlet brings up the name box for the finished result.
		Phone.midlet.startApp();
		assertTrue(Phone.waitFor(() -> Phone.current() instanceof TextBox,5000));
		TextBox box=(TextBox)Phone.current();
		// Names are limited to eight characters.
		assertEquals(8,box.getMaxSize());
		box.setString("Ann");
		Phone.menu.commandAction(AmoebaCanvas.okCommand,box);
		assertEquals("2. Ann - 1: 256",lines()[1]);

		// A new object reads the store back, which shows that OK saved the table.
		HighScores stored=new HighScores("HallOfFame","aaa",0,1,10,true);
		assertEquals("Ann",stored.getName(0,1));
		assertEquals(result,stored.getScore(0,1));
	}

	@Test
	public void job11_highScoresListsTheTenEntries() throws Exception
	{
		// If job10 left the listing showing, Back returns to the menu first.
		if (Phone.current() instanceof Form)
			Phone.menu.commandAction(AmoebaCanvas.backCommand,Phone.current());
		Phone.waitFor(() -> Phone.current()==Phone.menu,3000);
		Phone.menuOf(Phone.menu);
		Phone.choose(Phone.menu,"High scores");
		assertArrayEquals(new String[] {"1. Top - 3: 1000","2. Ann - 1: 256","3. aaa - 1: 0","4. aaa - 1: 0","5. aaa - 1: 0",
				"6. aaa - 1: 0","7. aaa - 1: 0","8. aaa - 1: 0","9. aaa - 1: 0","10. aaa - 1: 0"},lines());
	}

	@Test
	public void rulesRankOrderTiesQualifyingAndTheDropOfTheLast() throws Exception
	{
		// A three-entry table filled with "-" and 0. A score of 0 does not qualify, because it has
		// to beat the last entry.
		HighScores scores=new HighScores("Rules","-",0,1,3,true);
		assertFalse(scores.qualifies(0,0));
		assertTrue(scores.qualifies(0,1));

		scores.addScore(0,"a",5);
		scores.addScore(0,"b",9);
		// c ties with a and goes below it.
		scores.addScore(0,"c",5);
		assertEquals("b a c",scores.getName(0,0)+" "+scores.getName(0,1)+" "+scores.getName(0,2));
		// 5 only equals the last entry, so it does not qualify.
		assertFalse(scores.qualifies(0,5));

		// d goes in between b and a, and c drops out.
		scores.addScore(0,"d",7);
		assertEquals("b d a",scores.getName(0,0)+" "+scores.getName(0,1)+" "+scores.getName(0,2));
		assertEquals(5,scores.getScore(0,2));
	}
}
