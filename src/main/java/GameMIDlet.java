import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the menu and game screens and drives both from one background thread; state 0 means the
 * menu is current, 1 the game.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
	private Display display;
	private MainMenuScreen menuScreen;
	private GameView gameScreen;
	
	private boolean firstRun=true;
	private int state=-1;
	private boolean exitRequested=false;
	private boolean stopped=false;
	private boolean newGame;
	
	private Thread gameThread;
	private HighScores highScores;

	private static String [] strings;
	public String getString(int id)
	{
		return strings[id];
	}
	
	public static String getExtraString(int id)
	{
		// Extra strings start at index 20 of the table, so id 0 reads strings[20].
		return strings[20+id];
	}
	
	public static int getExtraCount()
	{
		// Negative when the table holds fewer than 20 strings.
		return strings.length-20;
	}
		
	public GameMIDlet()
	{
		String locale=null;
		try
		{
			try
			{
				locale=System.getProperty("microedition.locale");
				// A null property makes length() throw, which is swallowed and leaves locale null,
				// so English is used; "en-US" becomes "en".
				if (locale.length()>2)
					locale=locale.substring(0,2);
			}
			catch (Exception ignore)
			{
			}

			String lang;
			if (locale!=null)
				lang="/"+locale.toLowerCase();
			else
				lang="/en";

			InputStream stream=getClass().getResourceAsStream(lang);
			if (stream==null)
				stream=getClass().getResourceAsStream("/en");

			DataInputStream dataStream=new DataInputStream(stream);
			// The table starts with a signed count byte, so it holds at most 127 strings; a
			// negative count throws and ends the MIDlet below.
			strings=new String[dataStream.readByte()];
			
			for (int i=0;i<strings.length;i++)
				strings[i]=dataStream.readUTF();

			stream.close();
			stream=null;
						
			stream=getClass().getResourceAsStream(lang+".hlp");
			if (stream==null)
				stream=getClass().getResourceAsStream("/en.hlp");

			String help=new DataInputStream(stream).readUTF();
			stream.close();
			
			stream=null;
			
			try
			{
				// Any failure only disables high scores; both screens check for null.
				highScores=new HighScores("HallOfFame","aaa",0,1,10,true);				
			}
			catch (Throwable ignore)
			{
				highScores=null;
			}
			
			display=Display.getDisplay(this);
			menuScreen=new MainMenuScreen();
			
			menuScreen.setMidlet(this);				
			menuScreen.setInfoText(help);
			menuScreen.setHighScores(highScores);
			menuScreen.initialize(null);				
			menuScreen.setCommandListener(menuScreen);				


			ImageLoader imageLoader=new ImageLoader();
			gameScreen=new GameView();
			gameScreen.setMidlet(this);							
			gameScreen.initialize(imageLoader);				
			gameScreen.setCommandListener(menuScreen);				
			
			
			SoundManager.loadSounds(this);
			menuScreen.setGameScreen(gameScreen);
					
			AmoebaCanvas.setContinueEnabled(gameScreen.isPlaying());
		}
		catch (Exception e)
		{
			// A missing or broken resource ends the MIDlet.
			e.printStackTrace();
			notifyDestroyed();
		}
	}
	
	
	private int pendingAction=-1;
	private boolean ending=false;
	private boolean paused=false;

	public void startApp()
	{
		try
		{
			// The loop that pauseApp stopped ends first, so one loop alone drives the screens.
			if (paused && gameThread!=null)
			{
				gameThread.join();
				gameThread=null;
			}
			ending=false;
			paused=false;
			stopped=false;
			if (firstRun)
			{
				menuScreen.start();
				BacklightControl.turnLightsOn();
				display.setCurrent(menuScreen);
				pendingAction=-1;
				state=0;
			}
			else
			{
				if (state==0)  // in the menu
					menuScreen.resume();
				else
					gameScreen.resume();
			}
		
			// startApp runs again after every resume; a new thread is started once the old one has
			// ended.
			if (gameThread==null)
			{
				gameThread=new Thread(this);
				gameThread.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
						
			notifyDestroyed();
		}
	}

	public void pauseApp()
	{
		// The run loop sees this, exits and pauses whichever screen is current.
		paused=true;
	}

	public void destroyApp(boolean unconditional)
	{		
		// Set before the exit request, so run cannot call notifyDestroyed while the platform is
		// already destroying the app.
		ending=true;
		exitRequested=true;
		try
		{
			if (gameThread!=null)
			{
				// join waits for both screens to stop.
				gameThread.join();
			}
		}
		catch (Exception ignore)
		{
		}
	}

	public void setNewGame(boolean newGame)
	{
		this.newGame=newGame;
		// Acted on by the game thread, not the caller's thread.
		pendingAction=1;
		// the main thread acts on the pending action in its loop
	}
	
	private void backToMenu()
	{
		// Already in the menu, so repeated requests do nothing.
		if (state==0) return;
		
		state=0;
		
		boolean enterHighScore=false;

		// A finished game is stopped and checked for a high score; an unfinished one is paused
		// unless already paused, so it can be resumed.
		if (gameScreen.isReady() && !gameScreen.isPlaying())
		{
			gameScreen.stop();

			AmoebaCanvas.setContinueEnabled(gameScreen.isPlaying());

		    if (highScores!=null)
			    if (highScores.qualifies(0,gameScreen.getResult()))
				    enterHighScore=true;
		}
		else
		{
			if (!gameScreen.isPaused())
			{
				gameScreen.pause();
			
				AmoebaCanvas.setContinueEnabled(gameScreen.isPlaying());
			}
			else
				AmoebaCanvas.setContinueEnabled(gameScreen.isPlaying());			
		}
			
		menuScreen.start();
		menuScreen.resetSplashTimer();

		if (enterHighScore)
			menuScreen.showNameEntry(0,gameScreen.getResult());
		else
			display.setCurrent(menuScreen);
		
	}
	
	private void processPendingAction()
	{
		// Cleared before it runs, even for unknown values, so each action runs once and one that
		// setNewGame queues meanwhile is kept.
		int action=pendingAction;
		pendingAction=-1;
		switch (action)
		{
			case 0: backToMenu();break;
			case 1: playGame();break;		
		}	
	}

	public void requestExit()
	{
		exitRequested=true;
	}

	private void playGame()
	{
		AmoebaCanvas.setContinueEnabled(true);
		menuScreen.stop();
	
		state=1;

		if (newGame)
		{
			// New game: stop any unfinished one, then start at the level read from high-score row
			// 0, slot 0, or 0 without high scores.
			if (!gameScreen.isReady() && !firstRun)
			{
				gameScreen.stop();
			}			
			
			gameScreen.repaint();
			
			if (highScores!=null)
				gameScreen.setLevel(highScores.getScore(0,0));
			else
				gameScreen.setLevel(0);

			gameScreen.start();
			display.setCurrent(gameScreen);
		}
		else
		{
			// Continue: a finished game restarts, an unfinished one resumes.
			if (gameScreen.isReady())
				gameScreen.start();
			else
				gameScreen.resume();
			display.setCurrent(gameScreen);
		}
			
		firstRun=false;
	}

	public void run()
	{
		boolean wasPlaying=gameScreen.isPlaying();

		while (!stopped && !paused)
		{
			boolean quit;

			quit=false;

			if (state==0) // in the menu
			{
				menuScreen.gameLoop();
				quit=menuScreen.isReady();				
				// A command may already have queued an action; only fill in the default.
				if (quit && pendingAction==-1) pendingAction=1; // play game!
			}
			else if (state==1)
			{
				gameScreen.gameLoop();
				quit=gameScreen.isReady();				
				if (quit && pendingAction==-1) pendingAction=0; // back to menu!
			}


			if (quit || pendingAction!=-1)
			{
				processPendingAction();
			}
			else
			{
				// Keep the Continue command in step with play state on quiet passes.
				if (wasPlaying!=gameScreen.isPlaying())
				{
					wasPlaying=gameScreen.isPlaying();
					AmoebaCanvas.setContinueEnabled(wasPlaying);			
				}
			}


			if (exitRequested)
			{

				if (state==0)
					menuScreen.stop();
				else
					gameScreen.stop();

				stopped=true;

			}
		}
	

		if (stopped)
		{
			gameScreen.onEnd();
			menuScreen.onEnd();
			// Only an exit from inside the app notifies the platform; destroyApp sets ending to
			// skip it.
			if (!ending) notifyDestroyed();
		}
	
		if (paused)
		{
			if (state==0)
				menuScreen.pause();
			else
				gameScreen.pause();
		}
	}
	
}
