/*
 * Runs the title canvas and the menus around it. If /splash.png loads, it shows that splash for
 * four seconds; after that comes a scrolling tiled background with the title image, which opens
 * the menu after about five more seconds or on a tap. commandAction routes commands: play and
 * continue raise startRequested, which isReady reports. Help, About and the high scores all share
 * scoreForm and remember returnScreen for Back. promptName and okCommand add a named score, save
 * it, then show the list. initialize must run before any command because it builds both forms, and
 * setGameScreen must run before a sound toggle or a scores view.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends AmoebaCanvas {
    private TextField nameField;
    private HighScores highScores;
    /**
     * paintGame clears and draws only while this is set; onFrame sets it on each splash frame and
     * drawSplash sets it after each title draw, so the screen keeps redrawing.
     */
    private boolean needsRepaint = true;
    private Image titleImage;
    private Form scoreForm;
    private Form nameForm;
    private SizeProvider sizeProvider;
    private int score;
    private GameScreen gameScreen;
    private String helpText;
    /**
     * Starts true and nothing resets it, not even start(), so the title music is started once per
     * instance, on the first frame after the splash ends.
     */
    private boolean soundStarted = true;
    private boolean startRequested;
    /**
     * Screen that Back on scoreForm goes to; it is null whenever scoreForm is not showing.
     */
    private Displayable returnScreen;
    private int menuChoice;

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setGameScreen(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    private void startGame() {
        startRequested = true;
        // newGame is true only for New Game. The call also queues the switch to the game.
        super.midlet.setNewGame(menuChoice == MENU_NEW_GAME);
        menuChoice = MENU_NONE;
    }

    /**
     * Milliseconds counted by onFrame. drawSplash reads it for the splash phases and onFrame for
     * the menu timeout; it is reset at the end of the splash, by resetSplashTimer and by Back to
     * this canvas.
     */
    private int timer = 0;

    public void resetSplashTimer() {
        timer = 0;
    }

    /**
     * The base class sees every command first, then one branch below handles this screen's
     * commands.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        super.commandAction( command, displayable);
        if (command == quitCommand) {
            super.midlet.requestExit();
        } else if ((displayable == scoreForm) && command == backCommand) {
            Display display = Display.getDisplay(super.midlet);
            // Restarting the timer on a return to this canvas makes the automatic showMenu fire
            // again about five seconds later.
            if (returnScreen == this) {
                timer = 0;
            }
            display.setCurrent( returnScreen);
            returnScreen = null;
            // Help, About and the scores all append to the same form, so emptying it here keeps
            // the next use from showing old text.
            while( scoreForm.size() > 0)
                scoreForm.delete(0);
        } else if (command == playCommand) {
            menuChoice = MENU_NEW_GAME;
            startGame();
        } else if (command == continueCommand) {
            menuChoice = MENU_CONTINUE;
            startGame();
        } else if (command == helpCommand) {
            // Help and About take the current screen as the return target; showScores gets its
            // target from the caller.
            scoreForm.setTitle(super.midlet.getString( 1));
            scoreForm.append(helpText);
            Display display = Display.getDisplay(super.midlet);
            returnScreen = display.getCurrent();
            display.setCurrent( scoreForm);
        } else if (command == highScoresCommand) {
            showScores( Display.getDisplay(super.midlet).getCurrent());
        } else if (command == aboutCommand) {
            scoreForm.setTitle(super.midlet.getString( 11));
            scoreForm.append("Amoebas v1.1.7\nCopyright 2002 Example Games\nwww.examplegames.example");
            Display display = Display.getDisplay(super.midlet);
            returnScreen = display.getCurrent();
            display.setCurrent( scoreForm);
        } else if (command == soundOnCommand || command == soundOffCommand) {
            // Flips saveData[1] between 0 and 1. A value of 1 means sound on.
            saveData[1]++;
            saveData[1] %= 2;
            // Both canvases refresh their commands, so the on/off choice shows the new state
            // everywhere, and then the setting is stored with saveData.
            this.updateCommands();
            gameScreen.updateCommands();
            SoundPlayer.setSoundEnabled( saveData[1] == 1);
            saveData();
        } else if (command == okCommand) {
            // With no HighScores set, the typed name is dropped and the scores form shows empty
            // text.
            if (highScores != null) {
                // score comes from promptName; addScore puts the name in rank order.
                highScores.addScore( 0, nameField.getString(), score);
                // Save failures are swallowed so the scores screen still appears.
                try {
                    highScores.save();
                } catch (Exception e) {
                }
            }
            // Passing this makes Back from the list return to the menu canvas and reset the timer.
            showScores(this);
        }
    }

    /**
     * Builds one text block with a line per entry, always for game index 0, using gameScreen's
     * formatting, e.g. "1. AAA - 50\n2. BBB - 20\n".
     */
    private void showScores( Displayable returnTo) {
        // time for the high scores
        scoreForm.setTitle(super.midlet.getString( 2));

        String text = "";
        if (highScores != null) {
            int game = 0;
            for( int iIndex = 0; iIndex < highScores.count(); iIndex++) {
                text += "" + (iIndex + 1) + ". " + highScores.getName( game, iIndex) + " - " + gameScreen.formatScore(highScores.getScore(game, iIndex)) + "\n";
            }
        }

        scoreForm.append(text);
        returnScreen = returnTo;
        Display.getDisplay(super.midlet).setCurrent( scoreForm);
    }


    /**
     * initData must be a SizeProvider or the cast throws ClassCastException. A missing splash
     * image is not an error: splashImage stays null and onFrame skips the splash.
     */
    public void initialize(Object initData) throws Exception {
        super.initialize( initData);
        sizeProvider = (SizeProvider)initData;

        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
            splashImage = null;
        }

        // init the dialogs
        scoreForm = new Form("");
        scoreForm.addCommand(backCommand);
        scoreForm.setCommandListener(this);

        // The name length from sizeProvider caps the field both through the constructor and
        // through setMaxSize.
        nameField = new TextField( super.midlet.getString(8), "", sizeProvider.getNameLength(), TextField.ANY);
        nameField.setMaxSize(sizeProvider.getNameLength());
        nameForm = new Form( super.midlet.getString(7));
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
    }

    public void setHighScores(HighScores highScores) {
        this.highScores = highScores;
    }

    /**
     * A failed load is only printed; with titleImage null, drawSplash draws nothing.
     */
    public void start() {
        try {
            // load assets
            titleImage =  Image.createImage("/title.png");
            tileImage =  Image.createImage("/titletile.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        menuChoice = MENU_NONE;
        startRequested = false;
        needsRepaint = true;
        // Reloads the images that stop() drops and clears the start flag, so isReady is
        // false again.
        super.start();
    }

    public void onReturnFromGame() {
    }

    private int tileOffset;
    private int frameCounter;
    private Image tileImage;
    private Image splashImage;

    /**
     * tileOffset steps by one whenever more than 20 ms have built up, and the remainder is
     * dropped; with 30 ms frames it steps once per frame.
     */
    public void onFrame(int msElapsed, int procTimeLeft) {
        try {
            frameCounter += msElapsed;
            if (frameCounter > 20) {
                frameCounter = 0;
                tileOffset++;
            }
            timer += msElapsed;

            // hold the splash image for four seconds before the title
            if (splashImage != null)
            {
                needsRepaint = true;
                // During the splash this return skips the menu timeout, the title music and the
                // sleep.
                if (timer < 4000) return;
                else
                {
                    // Clearing splashImage ends the splash for good, and restarting the timer
                    // makes the menu timeout count from the end of the splash.
                    splashImage = null;
                    timer = 0;
                }
            }
            // Fires when the updated timer is within one tick of 5000, e.g. between 4970 and 5000
            // with 30 ms ticks. stop() sets the timer to 100000 so this cannot fire afterwards.
            if (timer + msElapsed >= 5000 && timer <= 5000)
                showMenu();
            if (soundStarted)
            {
                soundStarted = false;
                SoundPlayer.playTitle();
            }

            switch (menuChoice) {
                case MENU_NEW_GAME:
                case MENU_CONTINUE:
                    break;
                case MENU_NONE:
                default:
                    // With no choice pending the loop sleeps 10 ms; any exception, including
                    // InterruptedException, is swallowed by the outer catch.
                    Thread.sleep(10);
                    break;
            }
        } catch (Exception e) {}
    }

    public void paintGame(Graphics g) {
        if (needsRepaint) {
            // Colour screens get a black background and monochrome screens a white one.
            if (Display.getDisplay(super.midlet).isColor()) {
                g.setColor( 0, 0, 0);
            } else {
                g.setColor( 255, 255, 255);
            }
            g.fillRect( 0, 0, getWidth(), getHeight());
        }

        if (needsRepaint) {
            needsRepaint = false;
            drawSplash(g);
        }
    }

    private void drawSplash(Graphics g) {
        if (titleImage == null) return;

        // determine where the splash image should start drawing
        int x = (getWidth() - sizeProvider.getWidth()) / 2;
        int y = (getHeight() - sizeProvider.getHeight()) / 2;

        if (splashImage != null)
        {
            // Splash phases by timer: from 0 to 999 only paintGame's clear shows, from 1000 to
            // 2999 the centred splash image, and from 3000 on a cleared screen until onFrame ends
            // the splash at 4000.
            if (timer >= 3000)
            {
                if (Display.getDisplay(super.midlet).isColor()) {
                    g.setColor( 0, 0, 0);
                } else {
                    g.setColor( 255, 255, 255);
                }
                g.fillRect( 0, 0, getWidth(), getHeight());
            }
            else if (timer >= 1000)
            {
                x += (sizeProvider.getWidth() - splashImage.getWidth()) / 2;
                y += (sizeProvider.getHeight() - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }

        // draw the tiled background
        if (tileImage != null) {
            g.setClip( x, y, sizeProvider.getWidth(), sizeProvider.getHeight());
            // The two extra columns and rows cover partial tiles and the upward shift, e.g. an
            // area 128 high with 16-pixel tiles gives 10 rows.
            int width = sizeProvider.getWidth() / tileImage.getWidth() + 2;
            int height = sizeProvider.getHeight() / tileImage.getHeight() + 2;
            // The background moves up one pixel per two tileOffset steps and wraps every tile
            // height, e.g. tileOffset 37 and height 16 give 18 % 16 = 2, so top = -2.
            int top = -(tileOffset / 2 % tileImage.getHeight());

            for( int iIndex = 0; iIndex < height; iIndex++) {
                int left = 0;
                for( int jIndex = 0; jIndex < width; jIndex++) {
                    g.drawImage( tileImage, x + left, y + top, Graphics.LEFT | Graphics.TOP);
                    left += tileImage.getWidth();
                }
                top += tileImage.getHeight();
            }
        }

        // Keeping this set makes the next paint redraw, so the background keeps scrolling.
        needsRepaint = true;
        x += (sizeProvider.getWidth() - titleImage.getWidth()) / 2;
        y += (sizeProvider.getHeight() - titleImage.getHeight()) / 2;

        g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A tap anywhere opens the menu without waiting for the timeout.
     */
    public void onPointerPressed(int x, int y) {
        showMenu();
    }

    public void showNotify() {
        super.showNotify();
        needsRepaint = true;
    }

    public void stop() {
        super.stop();
        SoundPlayer.stopMusic();
        timer = 100000;
        titleImage = null;
        tileImage = null;
    }

    /**
     * Clears the field so no earlier name is prefilled; the score is held until okCommand adds it.
     */
    public void promptName(int game, int score) {
        this.score = score;
        nameField.setString("");
        Display.getDisplay(super.midlet).setCurrent( nameForm);
    }

    /**
     * True from a New Game or Continue choice until start clears it.
     */
    public boolean isReady() {
        return startRequested;
    }

    /**
     * Values of menuChoice; only MENU_NEW_GAME makes startGame ask for a new game.
     */
    private static final int MENU_NONE = 0;
    private static final int MENU_NEW_GAME = 1;
    private static final int MENU_CONTINUE = 2;
}
