import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator with no window, and reaches its
 * screens as the phone would.
 */
public class Phone
{
	static GameMIDlet midlet;
	static MainMenuScreen menu;
	static GameView game;

	static synchronized GameMIDlet start() throws Exception
	{
		if (midlet==null)
		{
			Headless.main(new String[] {"--rms","memory","--appclassloader","system","GameMIDlet"});
			midlet=(GameMIDlet)MIDletBridge.getCurrentMIDlet();
			menu=(MainMenuScreen)field(midlet,"menuScreen");
			game=(GameView)field(midlet,"gameScreen");
		}
		return midlet;
	}

	/** Reads a private field of the owner, or a static one when the owner is a class. */
	static Object field(Object owner,String name) throws Exception
	{
		boolean isStatic=owner instanceof Class;
		for (Class<?> type=isStatic ? (Class<?>)owner : owner.getClass();type!=null;type=type.getSuperclass())
			try
			{
				Field field=type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(isStatic ? null : owner);
			}
			catch (NoSuchFieldException ignore)
			{
			}
		throw new NoSuchFieldException(name);
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static boolean waitFor(Condition condition,long millis) throws Exception
	{
		long end=System.currentTimeMillis()+millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis()>end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	static void press(AmoebaCanvas canvas,int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Opens the canvas's menu with a soft key and returns the List shown. */
	static List menuOf(AmoebaCanvas canvas) throws Exception
	{
		press(canvas,-6);
		waitFor(() -> current() instanceof List,3000);
		return (List)current();
	}

	static String[] labels(List list)
	{
		String[] labels=new String[list.size()];
		for (int i=0;i<labels.length;i++)
			labels[i]=list.getString(i);
		return labels;
	}

	/** Selects the entry of the canvas's open menu that bears this label. */
	static void choose(AmoebaCanvas canvas,String label) throws Exception
	{
		List list=(List)current();
		int index=java.util.Arrays.asList(labels(list)).indexOf(label);
		if (index<0)
			throw new AssertionError(label+" not in "+java.util.Arrays.toString(labels(list)));
		list.setSelectedIndex(index,true);
		canvas.commandAction(List.SELECT_COMMAND,list);
	}

	/** Opens New game from the title's menu and waits, with the MIDlet's own thread, for the level screen. */
	static void newGame() throws Exception
	{
		menuOf(menu);
		choose(menu,"New game");
		if (!waitFor(() -> current()==game && mode()==LEVELS,5000))
			throw new AssertionError("no level screen");
	}

	static final int TURN=0, PLAYER_WINS=4, PLAYER_LOSES=5, LEVELS=6, LOADING=7, TIME_OUT=8;

	static int mode() throws Exception
	{
		return (Integer)field(game,"mode");
	}

	static int number(String name) throws Exception
	{
		return (Integer)field(game,name);
	}

	static void step(int millis)
	{
		game.onFrame(millis,0);
	}

	/** Puts the held game on the level screen, as New game does. */
	static void levelScreen()
	{
		game.start();
		step(0);
		step(0);
	}

	/** On the level screen, moves down to the level, starts it and returns the new board. */
	static Grid play(int level) throws Exception
	{
		for (int i=0;i<level;i++)
			press(game,'8');
		press(game,'5');
		step(40);
		step(40);
		step(40);
		return (Grid)field(game,"board");
	}

	/** Gives every cell but the two corners the value, so one move decides the game. */
	static void fill(Grid board,int value)
	{
		int [] cells=board.getCells();
		for (int i=1;i<cells.length-1;i++)
			cells[i]=value;
	}

	/** From the level screen, starts Easy on a board that the player's first move covers, and makes it. */
	static Grid win() throws Exception
	{
		Grid board=play(0);
		fill(board,number("leftChoice"));
		turn('4');
		return board;
	}

	/** Takes the offered colour with the key and steps through the player's turn. */
	static void turn(char key)
	{
		press(game,key);
		step(40);
		step(40);
	}

	/** Stops the MIDlet's own thread, as the phone's pauseApp does, so a test can step frames. */
	static void hold() throws Exception
	{
		midlet.pauseApp();
		Thread.sleep(400);
	}
}
