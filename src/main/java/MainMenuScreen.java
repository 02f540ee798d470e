/*
 * Shows the title screen: a timed splash image, then the title over a scrolling tiled background.
 * Menu commands are handled here, and text pages (help, about, high scores) go through one shared
 * Form. Play and Continue set ready, which makes the run loop switch screens. splashTimer grows by
 * the frame time in onFrame and decides what paintSplash draws and when the menu opens;
 * needsRedraw decides whether paintGame draws at all. initialize must run before any command,
 * because it creates the form and name box, and setGameScreen must run before a sound toggle or
 * score listing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class MainMenuScreen extends AmoebaCanvas
{
	private HighScores highScores;
	private boolean needsRedraw=true;
	private Image titleImage;
	private Form menuForm;
	private TextBox nameBox;
	private int newScore;
	private int newScoreTable;
	private BaseGameScreen gameScreen;
	private String infoText;
	private boolean firstFrame=true;
	private boolean ready;
	private Displayable returnScreen;
	private int pendingAction;

	
	public void setInfoText(String infoText)
	{
		this.infoText=infoText;
	}
	
	public void setGameScreen(BaseGameScreen gameScreen)
	{
		this.gameScreen=gameScreen;
	}
	
	private void applyPendingAction()
	{
		// Action 1 (play) starts a new game, 2 (continue) continues; ready makes the run loop switch
		// screens.
		super.midlet.setNewGame(pendingAction==1);
		ready=true;
		// Back to 0 so onFrame resumes its 10 ms sleep.
		pendingAction=0;
	}


	public void onResumeGame()
	{
		splashTimer=0;
	}
	
	public synchronized void commandAction(Command c, Displayable d)
	{
		super.commandAction(c,d);

		if (c==quitCommand)
			super.midlet.requestExit();
		else if (d==menuForm && c==backCommand)
		{
			Display display=Display.getDisplay(midlet);
			if (returnScreen==this) // was info
				splashTimer=0;
			display.setCurrent(returnScreen);
			returnScreen=null;

			// Empties the shared form so the next page starts blank.
			while (menuForm.size()>0)
				menuForm.delete(0);
		}
		else if (c==playCommand)
		{
			pendingAction=1;
			applyPendingAction();
		}
		else if (c==continueCommand)
		{
			pendingAction=2;
			applyPendingAction();
		}
		else if (c==helpCommand)
		{
			while (menuForm.size()>0)
				menuForm.delete(0);

			menuForm.setTitle(midlet.getString(1));
			menuForm.append(infoText);

		    Display display=Display.getDisplay(midlet);			
		    // Saved so Back on the form returns to whatever was showing when Help was chosen.
		    returnScreen=display.getCurrent();
			display.setCurrent(menuForm);
		}
		else if (c==highScoresCommand)
			showScores(Display.getDisplay(midlet).getCurrent());

		else if (c==aboutCommand)
		{
			while (menuForm.size()>0)
				menuForm.delete(0);

			menuForm.setTitle(midlet.getString(11));
			menuForm.append("Amoebas v1.2.6\nCopyright 2003 Example Studio\nwww.studio.example");

	    Display display=Display.getDisplay(midlet);			
	    returnScreen=display.getCurrent();
			display.setCurrent(menuForm);

		}
		else if (c==soundOnCommand || c==soundOffCommand)
		{
			// Toggles between 0 and 1 (0 becomes 1, 1 becomes 0), and sound plays only when the
			// value is 1.
			saveData[1]++;
			saveData[1]%=2;
			updateCommands();
			// Both screens rebuild their commands so each shows the current sound state.
			gameScreen.updateCommands();
			SoundManager.setSoundEnabled(saveData[1]==1);			
            saveData();
		}
		else if (c==okCommand)
		{
			if (highScores!=null)
			{
				// Uses the table and score passed to showNameEntry.
				highScores.addScore(newScoreTable,nameBox.getString(),newScore);
				try
				{
                    // A failed save is ignored, so the list is still shown afterwards.
                    highScores.save();
				}
				catch (Exception ignore)
				{
				}
			}
			// Passing this makes Back on the list return to the menu canvas, not to the name box.
			showScores(this);
	    }
	}
	
	private void showScores(Displayable returnTo)
	{
		menuForm.setTitle(midlet.getString(2));
						
		// Each row reads like "1. NAME - 120", with table 0 and the score text coming from the
		// game screen's formatScore.
		String highs="";
		if (highScores!=null)
		    for (int i=0,table=0;i<highScores.count();i++)
		        highs+=""+(i+1)+". "+highScores.getName(table,i)+" - "+gameScreen.formatScore(highScores.getScore(table,i))+"\n";
		
		menuForm.append(highs);
		
		this.returnScreen=returnTo;		
	    Display.getDisplay(midlet).setCurrent(menuForm);
	}
	
	public void initialize(Object arguments) throws Exception
	{
		super.initialize(arguments);
		
		try
		{
			// Without a splash image the timed intro is skipped and onFrame goes straight to the
			// menu timing.
			splashImage=Image.createImage("/splash.png");
		}
		catch (Exception ignore)
		{
			splashImage=null;
		}
		
		menuForm=new Form("");
		menuForm.addCommand(backCommand);
		menuForm.setCommandListener(this);

		
		// Name entry takes at most 8 characters; constraint 0 puts no limit on the input type.
		nameBox=new TextBox(midlet.getString(8),"",8,0);
		nameBox.setMaxSize(8);
		nameBox.addCommand(okCommand);
		nameBox.setCommandListener(this);
	}
	
	public void setHighScores(HighScores highScores)
	{
		this.highScores=highScores;
	}
	
	public void start()
	{
		try
		{
	    	// Reloaded on every start, because stop clears titleImage; if loading fails,
	    	// titleImage stays null and paintSplash draws nothing.
	    	titleImage=Image.createImage("/title.png");
	    	tileImage=Image.createImage("/titletile.png");
		}
		catch (Exception ignore)
		{
		}		
		
		// ready stays false until Play or Continue is chosen, so the run loop keeps this screen.
		pendingAction=0;
		ready=false;
		needsRedraw=true;
		super.start();
	}
	
	

	private int splashTimer=0;
	private Image tileImage;
	private Image splashImage;	
	private int animOffset;
	private int animTicks;
	public void resetSplashTimer()
	{
		splashTimer=0;
	}
	
	public void onFrame(int frame,int gameTime)
	{
		try
		{
		    animTicks+=frame;
			// animOffset steps once the summed frame time passes 20, and the remainder is dropped:
			// with 15 per frame the totals are 15, then 30, which resets to 0, so it steps every
			// second frame.
			if (animTicks>20)
			{
				animTicks=0;
				animOffset++;
			}

		    
			splashTimer+=frame;			
			// The splash lasts until splashTimer reaches 4000; then it is dropped and the timer
			// restarts at 0 for the menu delay.
			if (splashImage!=null)
			{
				needsRedraw=true;
				if (splashTimer<4000)
					return;
				else
				{
					splashImage=null;
					splashTimer=0;
				}
			}
		
			// Fires on only one pass, the one where the timer first gets within one frame of 5000;
			// with a frame of 40, a timer of 4980 gives 5020>=5000 and 4980<=5000, but the next
			// pass at 5020 fails.
			if (splashTimer+frame>=5000 && splashTimer<=5000)
				showMenu();
							
			// firstFrame is never set back to true, so this instance starts the title music only
			// once.
			if (firstFrame)
			{
				firstFrame=false;
				SoundManager.playTitleMusic();
			}
			
			// The 10 ms sleep is skipped while a play or continue is pending.
			switch (pendingAction)
			{
				case 1:
				case 2:
					break;
				default:
					Thread.sleep(10L);
			}
		}
		catch (Exception ignore)
		{
		}
	}

	public void paintGame(Graphics graphics)
	{		
		// paintSplash sets needsRedraw again whenever the tiled title is drawn, so the scrolling
		// background repaints every frame.
		if (needsRedraw)
		{
			if (Display.getDisplay(midlet).isColor())
				graphics.setColor(0,0,0);         // color background fill
			else
				graphics.setColor(0xff,0xff,0xff); // mono background fill
	
			graphics.fillRect(0,0,getWidth(),getHeight());
		}
	
		if (needsRedraw)
		{
			needsRedraw=false;
			paintSplash(graphics);
		}
	}
	
	private void paintSplash(Graphics graphics)
	{
		if (titleImage==null) return;
		
		// Centres a 128-pixel box: a 176-pixel-wide screen gives xPos 24.
		int xPos=(getWidth()-128)/2;
		int yPos=(getHeight()-128)/2;
		
		if (splashImage!=null)
		{
			// Splash timeline: below 1000 only the background fill shows, from 1000 to 2999 the
			// splash image is drawn, and from 3000 the screen is blanked until onFrame drops the
			// splash at 4000.
			if (splashTimer>=3000)
			{
				if (Display.getDisplay(midlet).isColor())
					graphics.setColor(0,0,0);         // color background fill
				else
					graphics.setColor(0xff,0xff,0xff); // mono background fill
	
				graphics.fillRect(0,0,getWidth(),getHeight());
			}
			else if (splashTimer>=1000)
			{
				int drawX=(128-splashImage.getWidth())/2;
				int drawY=(128-splashImage.getHeight())/2;

				graphics.drawImage(splashImage,xPos+drawX,yPos+drawY,Graphics.TOP|Graphics.LEFT);
			}
		}
		else
		{
			if (tileImage!=null)
			{
			  // The clip stays set, so the title image drawn below is also limited to the
			  // 128-pixel box.
			  graphics.setClip(xPos,yPos,128,128);
			  // Two extra tiles per row and column cover the scroll shift; a 16-pixel tile gives
			  // 128/16+2 = 10.
			  int tilesX=128/tileImage.getWidth()+2;
			  int tilesY=128/tileImage.getHeight()+2;
			  // The background moves up one pixel for every two animOffset steps and wraps after
			  // one tile height.
			  int offY=-((animOffset/2)%tileImage.getHeight());
			  for (int y=0;y<tilesY;y++)
			  {
				  int offX=0;
			      for (int x=0;x<tilesX;x++)
			      {
					  graphics.drawImage(tileImage,xPos+offX,yPos+offY,Graphics.TOP|Graphics.LEFT);
					  offX+=tileImage.getWidth();
			      }
				  offY+=tileImage.getHeight();
			  }
			}
			
			needsRedraw=true;
			
			int drawX=(128-titleImage.getWidth())/2;
			int drawY=(128-titleImage.getHeight())/2;			

			graphics.drawImage(titleImage,xPos+drawX,yPos+drawY,Graphics.TOP|Graphics.LEFT);			
		}
	}
	

	/**
	 * Any key opens the menu.
	 */
	public void keyDown(int keyCode,int actionCode)
	{
		showMenu();
	}
	
	
	public void showNotify()
	{
		super.showNotify();
		needsRedraw=true;
	}
	
    public void stop()
    {
    	super.stop();
    	SoundManager.releaseSounds();
    	
    	// A timer far past 5000 stops the menu-opening check from firing and keeps paintSplash
    	// past the splash phases.
    	splashTimer=100000;
    	titleImage=null;
    	splashImage=null;
    }


    public void showNameEntry(int table,int score)
	{
	    newScore=score;
	    newScoreTable=table;
	    
	    Display.getDisplay(midlet).setCurrent(nameBox);
		// Same reason as in stop: the large timer keeps the timed menu from covering the name box.
		splashTimer=100000;
	}

    public boolean isReady()
    {
    	return ready;
    }

}
