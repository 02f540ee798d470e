/*
 * Plays games on the held GameView by pressing keys and stepping frames by hand, and checks the
 * board, the score, the mode and the opened levels against GameView's rules. Setup opens New game
 * once and holds the MIDlet's thread. Each test then goes back to the level screen and starts a
 * level through Phone, and many of them rewrite board cells before the first move to force a known
 * outcome. The last game test runs the separate BoardGameCanvas class through the same time-out
 * sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * Jobs 8 and 9, the scoring and end-of-game rules of GameView, and the time-out of the earlier
 * version's board.
 */
public class PlayTest
{
	/**
	 * The board is 16 by 13 cells.
	 */
	static final int CELLS=16*13;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.hold();
	}

	static byte [] levels() throws Exception
	{
		// The array is the game's own field, so when a test writes into it, the game sees the
		// change.
		return (byte [])Phone.field(Phone.game,"openLevels");
	}

	/** Takes the offered colour with the key and steps through the player's and the phone's turns. */
	static void move(char key)
	{
		// Two frames for the player's turn, then one for the phone's.
		Phone.turn(key);
		Phone.step(40);
	}

	@Test
	public void playFloodsWithTheChosenColourThePhoneAnswersAndTheLargerRegionWins() throws Exception
	{
		Phone.levelScreen();
		Grid board=Phone.play(0);
		int choice=Phone.number("rightChoice");
		int opponent=Phone.number("opponentColor");
		move('6');
		assertEquals(choice+4,board.getCell(0,0));
		int won=board.countColor(choice+4);
		// The score is the cells won beyond the starting one, plus a time bonus of 10*15000/3000,
		// which is 50, only if the region grew.
		assertEquals(won-1+(won>1 ? 10*15000/3000 : 0),Phone.number("score"));
		int answer=board.getCell(15,12)-4;
		// The phone's answer must differ from the player's colour and from opponentColor.
		assertTrue(answer!=choice && answer!=opponent);
		assertEquals(Phone.TURN,Phone.mode());

		// Alternates the two keys until the game leaves TURN; CELLS is an upper limit on the
		// turns.
		for (int turn=0;Phone.mode()==Phone.TURN && turn<CELLS;turn++)
			move(turn%2==0 ? '4' : '6');
		int player=board.countColor(board.getCell(0,0)), phone=board.countColor(board.getCell(15,12));
		// When the game ends, every cell belongs to one of the two regions.
		assertEquals(CELLS,player+phone);
		assertEquals(player>phone ? Phone.PLAYER_WINS : Phone.PLAYER_LOSES,Phone.mode());
		// 5000 ms after the end, the game is ready and the result is the score shifted left by
		// two.
		Phone.step(5000);
		assertTrue(Phone.game.isReady());
		assertEquals(Phone.number("score")<<2,Phone.game.getResult());
	}

	@Test
	public void aWinOpensTheNextLevelAndStoresIt() throws Exception
	{
		Phone.levelScreen();
		// Closing Medium first means only the win can set it open again.
		levels()[1]=0;
		Phone.win();
		assertEquals(Phone.PLAYER_WINS,Phone.mode());
		assertEquals(1,levels()[1]);
		RecordStore store=RecordStore.openRecordStore("GameData",false);
		// The win is saved at once as byte 1 of GameData record 1.
		assertEquals(1,store.getRecord(1)[1]);
		store.closeRecordStore();
	}

	@Test
	public void waitingPastTheTimeLimitEndsTheGameAsTimeOut() throws Exception
	{
		Sound sad=(Sound)Phone.field(SoundManager.class,"sadEndMusic");
		for (int game=0;game<2;game++)
		{
			Phone.levelScreen();
			Phone.play(0);
			// At exactly 15000 ms the game is still in TURN; the next 40 ms passes the limit.
			Phone.step(15000);
			assertEquals(Phone.TURN,Phone.mode());
			Phone.step(40);
			assertEquals(Phone.TIME_OUT,Phone.mode());
			// The sad tune is stopped by hand. The next frame must start it again, which shows the
			// time-out plays the tune in this game too; the loop repeats this for a second game.
			sad.stop();
			Phone.step(40);
			assertNotEquals(Sound.SOUND_STOPPED,sad.getState());
			assertFalse(Phone.game.isReady());
			// 4000 ms after the time-out the game is ready.
			Phone.step(4000);
			assertTrue(Phone.game.isReady());
		}
	}

	@Test
	public void theEarlierVersionsBoardAlsoTimesOutASecondGameWithTheTuneAndText() throws Exception
	{
		// Fills SoundPlayer's static tunes before one of them is read.
		SoundPlayer.loadSounds(Phone.midlet);
		Sound sad=(Sound)Phone.field(SoundPlayer.class,"sadEndMusic");
		BoardGameCanvas board=new BoardGameCanvas();
		board.setMidlet(Phone.midlet);
		board.initialize(new SpriteMetrics());
		for (int game=0;game<2;game++)
		{
			// Start, two frames to the level screen, '5' to begin, frames through loading, then
			// 15040 ms to pass the limit.
			board.start();
			board.onFrame(0,0);
			board.onFrame(0,0);
			board.keyDown('5',0);
			board.onFrame(40,0);
			board.onFrame(0,0);
			board.onFrame(0,0);
			board.onFrame(15040,0);
			sad.stop();
			board.onFrame(40,0);
			assertNotEquals(Sound.SOUND_STOPPED,sad.getState());
			assertFalse(board.isReady());
			board.onFrame(4000,0);
			assertTrue(board.isReady());
		}
	}

	/** A new Easy board where no colour but the phone's own touches a region. */
	static Grid stillBoard() throws Exception
	{
		Phone.levelScreen();
		Grid board=Phone.play(0);
		// Every cell but the corners gets the phone's colour, so neither offered choice touches
		// the player's region.
		Phone.fill(board,Phone.number("opponentColor"));
		return board;
	}

	@Test
	public void scoreAddsCellsWonAndATimeBonusOnlyWhenTheRegionGrows() throws Exception
	{
		Grid board=stillBoard();
		Phone.turn('4');
		// The region stays at one cell, so nothing is won and there is no bonus.
		assertEquals(1,board.countColor(board.getCell(0,0)));
		assertEquals(0,Phone.number("score"));

		board=stillBoard();
		// Puts the offered colour beside the corner so the move wins one cell. After 7500 ms the
		// bonus is 10*15000/7500, which is 20, for a score of 21.
		board.setCell(1,0,Phone.number("leftChoice"));
		Phone.step(7500);
		Phone.turn('4');
		assertEquals(1+10*15000/7500,Phone.number("score"));
	}

	@Test
	public void aCoveredBoardGoesToTheLargerRegionAndATieIsALoss() throws Exception
	{
		Grid board=stillBoard();
		levels()[1]=0;
		// Columns 0 to 7 get the player's coming colour and columns 8 to 15 the phone's owned
		// value, so after the move each side holds 104 cells.
		for (int y=0;y<13;y++)
			for (int x=0;x<16;x++)
				if (x+y>0)
					board.setCell(x,y,x<8 ? Phone.number("leftChoice") : Phone.number("opponentColor")+4);
		Phone.turn('4');
		assertEquals(CELLS/2,board.countColor(board.getCell(0,0)));
		assertEquals(Phone.PLAYER_LOSES,Phone.mode());
		// A tie is a loss, and Medium stays closed.
		assertEquals(0,levels()[1]);
	}

	static Grid bonus() throws Exception
	{
		Phone.levelScreen();
		// '2' moves up from Easy to Bonus, index 3, before the level starts.
		Phone.press(Phone.game,'2');
		Grid board=Phone.play(0);
		assertEquals(3,Phone.number("selected"));
		Phone.fill(board,Phone.number("rightChoice"));
		return board;
	}

	@Test
	public void bonusLevelEndsWhenARegionReachesTheCentre() throws Exception
	{
		Phone.levelScreen();
		// This key sequence opens Bonus.
		for (char key : "344477772226663333388833777".toCharArray())
			Phone.press(Phone.game,key);
		assertEquals(1,levels()[3]);

		Grid board=bonus();
		int choice=Phone.number("leftChoice");
		// Lays a path in the player's colour along the top row and down column 7 to cell (7,6), so
		// one move reaches it.
		for (int x=1;x<=7;x++)
			board.setCell(x,0,choice);
		for (int y=1;y<=6;y++)
			board.setCell(7,y,choice);
		move('4');
		assertEquals(Phone.PLAYER_WINS,Phone.mode());
		Phone.step(5000);
		assertTrue(Phone.game.isReady());
		// The result of the Bonus win is 0.
		assertEquals(0,Phone.game.getResult());

		// The phone draws no random move here, so it takes the colour that reaches the centre.
		Field random=GameView.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(Phone.game,new Random()
		{
			public int nextInt()
			{
				return 1;
			}
		});
		// With the fixed random and a board all in rightChoice, the player's '4' takes leftChoice
		// and gains nothing, and the phone's reply reaches (7,6).
		board=bonus();
		move('4');
		assertEquals(Phone.number("opponentColor")+4,board.getCell(7,6));
		assertEquals(Phone.PLAYER_LOSES,Phone.mode());
	}
}
