/*
 * Runs a two-player colour-flood board game against the computer, from a loading screen through a
 * level-select menu to play and a result screen. onFrame drives a state machine held in state, in
 * updates of at least 30 ms. paintGame draws whatever that state shows, and keyDown feeds the
 * player's choices in, all sharing the board, level, score and sprite-pose fields. Each round the
 * player picks one of two offered colours to flood from the top-left corner, then the computer
 * floods from the bottom-right. Play ends when the board is fully claimed, time runs out or, on
 * the bonus level, the target cell is reached. Level unlock flags live in the GameData record
 * store: initialize reads them and a won level writes them back.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BoardGameCanvas extends GameScreen
{
  private SpriteMetrics metrics;
  
  /**
   * Set when a result screen has run for over 4000 ms; isReady reports it.
   */
  private boolean finished = false;
  /**
   * Points for the current level: the cells the player gains each turn plus a time bonus;
   * loadLevel resets it.
   */
  private int score;
  /**
   * Packs the score shifted left by two with the level in the low two bits; the bonus level leaves
   * it at 0.
   */
  private int result = 0;
  private boolean running;

  /**
   * Cells below numColors are free colours; a player's region is counted as that player's colour
   * plus numColors, which is how loadLevel derives player1Cell and player2Cell from the corners.
   */
  private Grid board;
  /**
   * Off-screen picture of the board: drawBoard fills it once per level, drawHighlight repaints the
   * mover's region after each turn, and drawGame copies it to the screen every paint.
   */
  private Image buffer;
  private Image[] digits;
  private Image[] tiles;
  private Image background;
  
  private int cols, rows;
  /**
   * Colours 0..3 currently held by the top-left and bottom-right players.
   */
  private int player1Cell, player2Cell;
  /**
   * The two free colours offered to the player, set by chooseTiles; LEFT picks choice1, RIGHT
   * picks choice2.
   */
  private int choice1, choice2;
  private int numColors;
  /**
   * Milliseconds spent in an end state; 0 marks the first update, when updateResult plays the end
   * sound.
   */
  private int phaseTime;
  private boolean showCursor;
  private Random random;
  
  private final int state0 = 0;  // player navigates cursor 
  private final int state1 = 1;  // wait for display time
  private final int state2 = 2;  // first player plays
  private final int state3 = 3;  // second player plays
  private final int state4 = 4;  // text: WIN
  private final int state5 = 5;  // text: LOSE
  private final int state8 = 8;  // text: TIME OUT
  private final int state6 = 6;  // level
  private final int state7 = 7;  // message
  
  /**
   * Milliseconds the player has spent choosing this turn; checked against timeLimit and used for
   * the time bonus.
   */
  private int elapsed;
  private int timeLimit;
  private int bonusFactor;
  private int state;
  /**
   * The state entered once the loading screen in state7 has done its loading work.
   */
  private int nextState;
  private int introFrames;
  
  /**
   * Percent threshold for a random computer move; see chooseMove for the odds it gives.
   */
  private int randomThreshold;

  private Image opponentSprite;
  private Image playerSprite;
  /**
   * Pose codes for each sprite: 0 even, 1 leading, 2 behind, 3 won, 4 lost; drawGame picks the
   * animation row and speed from them.
   */
  private int p1Y, p1TargetY, p1State;
  private int p2Y, p2TargetY, p2State;
  
  /**
   * Counts throttled updates; every blink and animation takes its phase from it.
   */
  private int tick;

  private final int phase0 = 0;
  private final int phase1 = 1;
  private final int phase2 = 2;
  private final int phase3 = 3;
  private final int phase4 = 4;
  
  /**
   * Collects frame times until 30 ms have passed, so game logic never runs on a shorter step.
   */
  private int frameTime;
  /**
   * Menu key sequences; initialize adds '0' to each digit to turn it into a key character code, so
   * initialize must run only once per instance. Matching sequence i sets unlock flag i + 1.
   */
  private int[][] patterns = { { 9, 9, 9, 9, 6, 6, 6, 3, 3, 9, 9, 9 }, 
      { 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 3, 3 },
      { 3, 4, 4, 4, 7, 7, 7, 7, 2, 2, 2, 6, 6, 6, 3, 3, 3, 3, 3, 8, 8, 8, 3, 3, 7, 7, 7 } };
  /**
   * Ring buffer of the latest menu keys, as long as the longest sequence; index is the slot the
   * next key goes into.
   */
  private int[] history;
  private int index;
  
  /**
   * Milliseconds left for the unlock message overlay; messageIndex selects which level name it
   * shows.
   */
  private int messageTimer;
  private int messageIndex;

  /**
   * One unlock flag per level, 1 meaning selectable; only the easy level starts unlocked. Stored
   * as record 1 of GameData.
   */
  private byte[] data = { 1, 0, 0, 0 };
  private int level;
  private Image[] levelImages;

  private Image playerImage;
  
  private Image tileImage;
  private Image bgImage;
  private Image arrowsImage;

  private boolean confirmed;
  /**
   * Bonus-level target cell; endTurn checks which player's region covers it.
   */
  private int cursorX, cursorY;

  public void initialize( Object reference ) throws Exception
  {
    super.initialize( reference );

    // The reference must be a SpriteMetrics, or the cast throws before any state is set.
    metrics = ( SpriteMetrics ) reference;
    cols = metrics.getColumns();
    rows = metrics.getRows();

    buffer = Image.createImage( metrics.getScreenWidth(), metrics.getScreenHeight() );
    board = new Grid( cols, rows, 4, System.currentTimeMillis() );
    // The offset keeps this seed apart from the one given to Grid in the same millisecond.
    random = new Random( System.currentTimeMillis() + 1000 );
    // chooseMove, chooseCounterMove and chooseTiles rely on four colours: two held by the players
    // and two left to offer.
    numColors = 4;

    // With the current tables max ends at 27, the longest sequence, so the ring buffer holds
    // exactly enough keys to match any of them.
    int max = 0;
    for( int i = 0; i < patterns.length; i++ )
    {
      for( int j = 0; j < patterns[ i ].length; j++ )
      {
        patterns[ i ][ j ] += '0';
      }
      if( patterns[ i ].length > max )
      {
        max = patterns[ i ].length;
      }
    }
    history = new int[ max ];
    index = 0;

    try
    {
      RecordStore store = RecordStore.openRecordStore( "GameData", true );
      // A new store gets the default flags as its first record, which has id 1, the id every later
      // getRecord and setRecord uses.
      if( store.getNumRecords() == 0 )
      {
        store.addRecord( data, 0, data.length );
      }
      else
      {
        data = store.getRecord( 1 );
      }
      store.closeRecordStore();
      store = null;
    }
    catch( Exception e )
    {
      // On failure data keeps its default, leaving only the easy level selectable.
      e.printStackTrace();
    }
  }
  
  /**
   * Unpacks result: for score 37 on level 1, result is 37 << 2 | 1 = 149 and this returns "2: 37".
   */
  public String formatScore( int result )
  {
    return "" + ( ( result & 0x03 ) + 1 ) + ": " + ( result >> 2 );
  }
  
  public int getResult()
  {
    return result;
  }
  
  public void keyDown( int key, int gameAction )
  {
    if( state == state6 )
    {
      // Menu navigation wraps: UP from level 0 with four images gives (0 + 4 - 1) % 4 = 3.
      if( key == '2' || gameAction == Canvas.UP )
      {
        level = ( level + levelImages.length - 1 ) % levelImages.length;
      }
      else if( key == '8' || gameAction == Canvas.DOWN )
      {
        level = ( level + 1 ) % levelImages.length;
      }
      else if( ( key == '5' || gameAction == Canvas.FIRE ) && data[ level ] == 1 )
      {
        confirmed = true;
      }

      // check secret code
      history[ index ] = key;
      for( int i = 0; i < patterns.length; i++ )
      {
        int idx = index;
        int j = patterns[ i ].length - 1;
        while( j >= 0 && history[ idx ] == patterns[ i ][ j ] )
        {
          j--;
          idx = ( idx + history.length - 1 ) % history.length;
        }
        // j reaching -1 means the last n keys equal all n entries of sequence i.
        if( j == -1 )
        {
          // The message only appears the first time a flag is set, not on repeated entry.
          if( data[ i + 1 ] == 0 )
          {
            data[ i + 1 ] = 1;
            messageIndex = i + 1;
            messageTimer = 2000;
          }
        }
      }
      index = ( index + 1 ) % history.length;
    }
    else if( state == state0 )
    {
      if( key == '4' || gameAction == Canvas.LEFT )
      {
        state = state1;
        player1Cell = choice1;
        showCursor = false;
      }
      else if( key == '6' || gameAction == Canvas.RIGHT )
      {
        state = state1;
        player1Cell = choice2;
        showCursor = false;
      }
    }
  }
  
  public void keyHeld( int key, int gameAction )
  {
  }
  
  public void keyUp( int key, int gameAction )
  {
  }

  /**
   * Every run starts on the loading screen, which then loads the menu images and switches to the
   * menu.
   */
  public void start()
  {
    finished = false;
    result = 0;
    running = true;
    state = state7;
    nextState = state6;
    introFrames = 0;
    super.start();
  }

  public void pause()
  {
    super.pause();
  }
  
  public void resume()
  {
    super.resume();
  }

  public void stop()
  {
    super.stop();
    unloadMenuImages();
    // Drops image references so both menu and level images can be reclaimed between runs.
    unloadImages();
  }
  
  public void onEnd()
  {
  }

  /**
   * Bonus-level turn end: whoever's region now covers the target cell wins; otherwise the turn
   * timer restarts and play moves to the given state.
   */
  private void endTurn( int state )
  {
    int c = board.getCell( cursorX, cursorY );

    // check whether somebody has played on a seed
    if( c == player1Cell + numColors )
    {
      phaseTime = 0;
      p2State = 4;
      p1State = 3;
      this.state = state4;      
    }
    else if( c == player2Cell + numColors )
    {
      phaseTime = 0;
      p2State = 3;
      p1State = 4;
      this.state = state5;      
    }
    else
    {
      elapsed = 0;
      this.state = state;
    }
  }

  private void playTurnTop( int elapsedTime )
  {
    // Counts the player's cells before the move, from the corner value, so the gain can be scored
    // afterwards.
    int count1 = board.countColor( board.getCell( 0, 0 ) );
    
    board.fillRegion( 0, 0, player1Cell, cols - 1, rows - 1 );
    
    // Counts how far the player's colour runs down the left column from the corner; past half the
    // rows, the player's sprite target moves to the top.
    int dx1 = 1;
    for( int j = 1; j < metrics.getRows(); j++ )
    {
      if( board.getCell( 0, j ) == board.getCell( 0, 0 ) )
      {
        dx1++;
      }
      else
      {
        break;
      }
    }
    if( dx1 > metrics.getRows() / 2 )
    {
      p1TargetY = metrics.getBoardTop() + 2;
    }

    if( level == 3 )
    {
      endTurn( state3 );
    }
    else
    {
      int player1 = board.countColor( player1Cell + numColors );
      int player2 = board.countColor( player2Cell + numColors );
      
      // Clamping to 1000 ms caps the bonus and avoids dividing by zero: on level 0 the most is 10
      // * 15000 / 1000 = 150, and answering at 5000 ms earns 30.
      if( elapsed < 1000 )
      {
        elapsed = 1000;
      }
      score += player1 - count1 + bonusFactor * timeLimit / elapsed;
      
      int percent1 = 100 * player1 / board.getCellCount();
      int percent2 = 100 * player2 / board.getCellCount();
      
      // Poses follow the share of the board: 30% against 18% is a lead of 12 points; 28% against
      // 25% leads because over half the board is claimed; 20% against 15% counts as even.
      if( percent1 - percent2 > 10 
          || ( percent1 + percent2 > 50 && percent1 > percent2 ) )
      {
        p1State = 1;
        p2State = 2;
      }
      else if( percent2 - percent1 > 10
          || ( percent1 + percent2 > 50 && percent2 > percent1 ) )
      {
        p1State = 2;
        p2State = 1;
      }
      else
      {
        p1State = 0;
        p2State = 0;
      }
  
      // The game ends once every cell belongs to one of the two regions.
      if( board.getCellCount() == player1 + player2 )
      {
        phaseTime = 0;
        // Only a strict majority wins; a tie falls to the lose branch.
        if( player1 > player2 )
        {
          p2State = 4;
          p1State = 3;
          state = state4;      
          // The first win on a level unlocks the next one and saves all flags at once; the bounds
          // check keeps the bonus level from indexing past data.
          if( level + 1 < data.length && data[ level + 1] == 0  )
          {
            data[ level + 1 ] = 1;
            messageIndex = level + 1;
            messageTimer = 2000;
            try
            {
              RecordStore store = RecordStore.openRecordStore( "GameData", false );
              try
              {
                store.setRecord( 1, data, 0, data.length );
              }
              finally
              {
                store.closeRecordStore();
              }
            }
            catch( Exception e )
            {
              e.printStackTrace();
            }
          }
        }
        else
        {
          phaseTime = 0;
          p2State = 3;
          p1State = 4;
          state = state5;      
        }
      }
      else
      {
        state = state3;
      }
    }
    // Only the player's region changed, so only its cells and borders are repainted on the buffer.
    drawHighlight( buffer.getGraphics(), player1Cell + numColors );
  }

  private void playTurnBottom( int elapsedTime )
  {
    // Normal levels pick the colour that scores best under chooseMove; the bonus level heads for
    // the target cell through chooseCounterMove.
    if( level < 3 )
    {
      player2Cell = chooseMove( 
          randomThreshold, 
          player1Cell, 
          player2Cell, 
          cols - 1, 
          rows - 1, 
          0, 
          0 );
    }
    else
    {
      player2Cell = chooseCounterMove(
          player1Cell,
          player2Cell,
          cols - 1,
          rows - 1,
          0,
          0,
          cursorX,
          cursorY );
    }
    board.fillRegion( cols - 1, rows - 1, player2Cell, 0, 0 );
  
    // Mirrors the left-column check from the bottom-right corner upwards; a long run moves the
    // opponent sprite target down.
    int dy2 = 1;
    int x2 = metrics.getColumns() - 1;
    int y2 = metrics.getRows() - 1;
    for( int i = metrics.getRows() - 2; i >= 0; i-- )
    {
      if( board.getCell( x2, i ) == board.getCell( x2, y2 ) )
      {
        dy2++;
      }
      else
      {
        break;
      }
    }
    if( dy2 > metrics.getRows() / 2 )
    {
      p2TargetY = rows * tiles[ 0 ].getHeight() - metrics.getSpriteHeight() - 2;
    }
  
    // The computer earns no score; this branch only updates poses and checks for the end of the
    // game.
    if( level == 3 )
    {
      endTurn( state0 );
    }
    else
    {
      int player1 = board.countColor( player1Cell + numColors );
      int player2 = board.countColor( player2Cell + numColors );
      
      int percent1 = 100 * player1 / board.getCellCount();
      int percent2 = 100 * player2 / board.getCellCount();
      
      if( percent1 - percent2 > 10 
          || ( percent1 + percent2 > 50 && percent1 > percent2 ) )
      {
        p1State = 1;
        p2State = 2;
      }
      else if( percent2 - percent1 > 10
          || ( percent1 + percent2 > 50 && percent2 > percent1 ) )
      {
        p1State = 2;
        p2State = 1;
      }
      else
      {
        p1State = 0;
        p2State = 0;
      }
  
      if( board.getCellCount() == player1 + player2 )
      {
        phaseTime = 0;
        if( player1 > player2 )
        {
          p2State = 4;
          p1State = 3;
          state = state4;      
          if( level + 1 < data.length && data[ level + 1] == 0  )
          {
            data[ level + 1 ] = 1;
            messageIndex = level + 1;
            messageTimer = 2000;
            try
            {
              RecordStore store = RecordStore.openRecordStore( "GameData", false );
              try
              {
                store.setRecord( 1, data, 0, data.length );
              }
              finally
              {
                store.closeRecordStore();
              }
            }
            catch( Exception e )
            {
              e.printStackTrace();
            }
          }
        }
        else
        {
          p2State = 3;
          p1State = 4;
          state = state5;      
        }
      }
      else
      {
        // The turn timer restarts only when control returns to the player.
        state = state0;
        elapsed = 0;
      }
    }
    // New options must exclude the colour the computer just took, so they are recomputed after its
    // move.
    chooseTiles();
    drawHighlight( buffer.getGraphics(), player2Cell + numColors );
  }

  private void updateResult( int elapsedTime )
  {
    if( phaseTime == 0 )
    {
      // Both LOSE and TIME OUT take the sad sound.
      if( state == state4 )
      {
        SoundPlayer.playHappyEnd();
      }
      else
      {
        SoundPlayer.playSadEnd();
      }
    }
    
    phaseTime += elapsedTime;
    
    if( phaseTime > 4000 )
    {
      if( level != 3 )
      {
        // Level 2 with score 120 packs to 120 << 2 | 2 = 482.
        result = ( score << 2 ) | level;
      }
      finished = true;
      running = false;
    }
  }

  public void onFrame( int aTime, int totalTime )
  {
    if( state == state7 )
    {
      introFrames++;
      // The first call only counts, leaving a frame for the loading label before the slow loading
      // on the second call.
      if( introFrames > 1 )
      {
        try
        {
          if( nextState == state6 )
          {
            loadMenuImages();
          }
          else
          {
            unloadMenuImages();
            loadLevel();
          }
        }
        catch( Exception e )
        {
        }
        // Runs even when loading threw, so the screen never stays on the loading label.
        state = nextState;
      }
      return;
    }

    // Frames of 16 ms each: the first returns at 16, the second processes a 32 ms step and resets
    // the total.
    this.frameTime += aTime;    
    if( this.frameTime < 30 )
    {
      return;
    }
    tick++;

    aTime = this.frameTime;
    this.frameTime = 0;
  
    // count down the message and move the sprites towards their targets
    messageTimer -= aTime;
    if( p1TargetY < p1Y )
    {
      p1Y--;
    }
    if( p2TargetY > p2Y )
    {
      p2Y++;
    }
    
    switch( state )
    {
    case state0:
      elapsed += aTime;
      // Running out of choosing time gives the opponent a win pose and shows TIME OUT.
      if( elapsed > timeLimit )
      {
        phaseTime = 0;
        p2State = 3;
        p1State = 4;
        state = state8;
      }
      break;
      
    // state1 lasts one update, so the turn label is set before the fill in state2 runs.
    case state1:
      state = state2;
      break;
      
    case state2:
      playTurnTop( aTime );
      break;
  
    case state3:
      playTurnBottom( aTime );
      break;
  
    case state4:
    case state5:
    case state8:
      updateResult( aTime );
      break;

    case state6:
      // Confirmation goes through the loading screen again, which this time unloads the menu and
      // loads the chosen level.
      if( confirmed )
      {
        state = state7;
        nextState = state0;
        elapsed = 0;
        introFrames = 0;
        confirmed = false;
      }
      break;
    }
  }
 
  private void loadLevel() throws Exception
  {
    score = 0;
    tiles = metrics.getTileImages();
    background = Image.createImage( "/gamebg.png" );
    playerSprite = metrics.getLeftAmoeba();
    digits = metrics.getNumberImages();
 
    running = true;

    // Random odds, time limit and bonus all harden with the level: 61%, 26% and 1% random moves;
    // 15, 7.5 and 5 seconds.
    if( level == 0 )
    {
      opponentSprite = metrics.getRightAmoebaEasy();
      randomThreshold = 60;
      timeLimit = 15000;
      bonusFactor = 10;
    }
    else if( level == 1 )
    {
      opponentSprite = metrics.getRightAmoebaMedium();
      randomThreshold = 25;
      timeLimit = 7500;
      bonusFactor = 20;
    }
    else if( level == 2 )
    {
      opponentSprite = metrics.getRightAmoebaHard();
      randomThreshold = 0;
      timeLimit = 5000;
      bonusFactor = 40;
    }
    else if( level == 3 )
    {
      score = 0;
      result = 0;
      opponentSprite = metrics.getRightAmoebaBonus();
      timeLimit = 5000;
      int delta = random.nextInt() % 100;
      if( delta < 0 ) delta = -delta;
      // Picks the middle cell, leaning left on even widths: 8 columns gives 3, 7 columns gives 3.
      cursorX = cols / 2;
      if( cols % 2 == 0 )
      {
        cursorX--;
      }
      cursorY = rows / 2;
      randomThreshold = 20;
    }
    
    board.randomize( 4, 0, 0, cols - 1, rows - 1 );
    // Corner values are region markers, so subtracting numColors yields the plain colour each
    // player holds.
    player1Cell = board.getCell( 0, 0 ) - numColors;
    player2Cell = board.getCell( cols - 1, rows - 1 ) - numColors;
    chooseTiles();
    state = state0;
    elapsed = 0;
    p2State = 0;
    p1State = 0;
    // Sprites start opposite the corners their targets move to when a region grows along its edge
    // column.
    p1Y = rows * tiles[ 0 ].getHeight() - metrics.getSpriteHeight() - 2;
    p2Y = metrics.getBoardTop() + 2;
    p1TargetY = p1Y;
    p2TargetY = p2Y;

    drawBoard( buffer.getGraphics() );
  }
  
  private void unloadImages()
  {
    tiles = null;
    background = null;
    playerSprite = null;
    digits = null;
    opponentSprite = null;
  }

  private void loadMenuImages() throws Exception
  {
    level = 0;
    confirmed = false;

    // The scrolling tile is optional; without it only the menu background is drawn.
    try
    {
      tileImage = Image.createImage( "/selecttile.png" );
    }
    catch( Exception ex )
    {
      tileImage = null;
    }
    bgImage = Image.createImage( "/selectbg.png" );
    arrowsImage = Image.createImage( "/arrows.png" );
    playerImage = Image.createImage( "/player.png" );
    levelImages = new Image[ 4 ];
    levelImages[ 0 ] = Image.createImage( "/easy.png" );
    levelImages[ 1 ] = Image.createImage( "/medium.png" );
    levelImages[ 2 ] = Image.createImage( "/hard.png" );
    levelImages[ 3 ] = Image.createImage( "/bonus.png" );

    // The state set here is overwritten by nextState in onFrame, which is state6 when this method
    // is called.
    state = state6;
  }

  private void unloadMenuImages()
  {
    arrowsImage = null;
    bgImage = null;
    tileImage = null;
    playerImage = null;
    for( int i = 0; levelImages != null && i < levelImages.length; i++ )
    {
      levelImages[ i ] = null;
    }
    levelImages = null;
  }
  
  public void paintGame( Graphics g )
  {
    if( state == state7 )
    {
      g.setColor( 0, 0, 0 );
      g.fillRect( 0, 0, getWidth(), getHeight() );
      drawLabel( g,
          getWidth() / 2, getHeight() / 2, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 8 ), 
          Graphics.BOTTOM | Graphics.HCENTER );
    }
    else if( state == state6 )
    {
      // A background smaller than the logical screen leaves margins, so the canvas is cleared
      // first.
      if( metrics.getScreenWidth() != bgImage.getWidth()
          || metrics.getScreenHeight() != bgImage.getHeight() )
      {
        g.setColor( 0, 0, 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
      }

      // Centres the logical screen: a 240-pixel canvas with a 176-pixel screen gives left = 32.
      int left = ( getWidth() - metrics.getScreenWidth() ) / 2;
      int top = ( getHeight() - metrics.getScreenHeight() ) / 2;
      g.setClip( left, top, metrics.getScreenWidth(), metrics.getScreenHeight() );

      if( tileImage != null )
      {
        int cols = metrics.getScreenWidth() / tileImage.getWidth() + 2;
        int rows = metrics.getScreenHeight() / tileImage.getHeight() + 2;
        // Shifts the tile grid up one pixel every four ticks, wrapping after one tile height; the
        // two extra rows and columns cover the gap this opens.
        int yy = -( ( tick / 4 ) % tileImage.getHeight() );
        for( int j = 0; j < rows; j++ )
        {
          int xx = 0;
          for( int i = 0; i < cols; i++ )
          {
            g.drawImage( tileImage, left + xx, top + yy, Graphics.LEFT | Graphics.TOP );
            xx += tileImage.getWidth();
          }
          yy += tileImage.getHeight();
        }
      }
      g.drawImage( bgImage, left, top, Graphics.LEFT | Graphics.TOP );
  
      // The level image is a vertical strip of frames shown through an h-high clip above yy:
      // unlocked levels blink between strips 1 and 2 every six ticks, locked ones show strip 3.
      // The easy image has two strips, and it is always unlocked.
      int frameA = ( tick / 6 ) % 2;
      if( data[ level ] == 0 )
      {
        frameA = 2;
      }
      frameA++;
  
      Image image = levelImages[ level ];
      int h = image.getHeight() / 3;
      if( level == 0 )
      {
        h = image.getHeight() / 2;
      }
      int xx = left + metrics.getLevelImageX();
      int yy = top + metrics.getLevelImageY();
      g.setClip( xx, yy - h, image.getWidth(), h );
      g.drawImage( image, xx, yy - frameA * h, Graphics.LEFT | Graphics.TOP );
  
      // The player picture alternates between its two strips every eight ticks.
      int frameP = tick / 8 % 2 + 1;
      h = playerImage.getHeight() / 2;
      xx = left + metrics.getPlayerImageX();
      yy = top + metrics.getPlayerImageY();
      g.setClip( xx, yy - h, playerImage.getWidth(), h );
      g.drawImage( playerImage, xx, yy - frameP * h, Graphics.LEFT | Graphics.TOP );
  
      g.setClip( left, top, metrics.getScreenWidth(), metrics.getScreenHeight() );
      // The prompt blinks on for eight ticks and off for eight.
      if( tick / 8 % 2 == 0 )
      {
        drawLabel( g,
            left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() - 4, 
            135, 213, 175, 
            GameMIDlet.getExtraString( 0 ), 
                  Graphics.BOTTOM | Graphics.HCENTER );
      }
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + 4, 
          118, 181, 221, 
          GameMIDlet.getExtraString( 1 + level ), 
                  Graphics.HCENTER | Graphics.TOP );
  
      
      // The arrow sheet holds two frames side by side: the up arrow shows the left half and bobs
      // up, the down arrow shows the right half and bobs down, each by 0 to 2 pixels.
      int w = arrowsImage.getWidth() / 2;
      h = arrowsImage.getHeight();
      int frame = 0;
      xx = left + metrics.getUpArrowX();
      yy = top + metrics.getUpArrowY() - ( tick / 4 ) % 3;
      g.setClip( xx, yy, w, h );
      g.drawImage( arrowsImage, xx - frame * w, yy, Graphics.LEFT | Graphics.TOP );
      frame = 1;
      xx = left + metrics.getDownArrowX();
      yy = top + metrics.getDownArrowY() + ( tick / 4 ) % 3;
      g.setClip( xx, yy, w, h );
      g.drawImage( arrowsImage, xx - frame * w, yy, Graphics.LEFT | Graphics.TOP );
    }
    else
    {
      drawGame( g );
    }

    // The unlock message sits over whatever screen is shown, the level name one font height plus 4
    // pixels below the heading.
    if( messageTimer > 0 )
    {
      int left = ( getWidth() - metrics.getScreenWidth() ) / 2;
      int top = ( getHeight() - metrics.getScreenHeight() ) / 2;
      // allgemeines clipping setzen. Dadurch werden automatisch alle Zeichenoperationen im Spielfeld durchgeführt. 
      g.setClip( left, top, metrics.getScreenWidth(), metrics.getScreenHeight() );
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() / 2, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 9 ), 
          Graphics.HCENTER | Graphics.BOTTOM );
      
      Font f = g.getFont();
      int fh = f.getHeight();
      fh += 4;
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() / 2 + fh, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 1 + messageIndex ),
          Graphics.HCENTER | Graphics.BOTTOM );
    }
  }
  
  /**
   * Draws text on a black box 4 pixels wider and taller than the text, centred horizontally on x,
   * so callers use HCENTER.
   */
  private void drawLabel( 
      Graphics g, 
      int x, 
      int y, 
      int r, 
      int gr, 
      int b, 
      String text, 
      int anchor )
  {
    Font f = metrics.getFont();
    g.setFont( f );
    int w = f.stringWidth( text );
    int h = f.getHeight();

    w += 4;
    h += 4;
    // With a 12-pixel font the box is 16 high: for a BOTTOM anchor it spans y - 14 to y + 2, for
    // TOP y - 2 to y + 14.
    int yy = h - 2;

    if( ( anchor & Graphics.TOP ) != 0 )
    {
      yy = 2;
    }
    g.setColor( 0, 0, 0 );
    g.fillRect( x - w / 2, y - yy, w, h );
    g.setColor( r, gr, b );
    g.drawString( text, x, y, anchor );
  }

  private void drawGame( Graphics g )
  {
    int left = ( getWidth() - metrics.getScreenWidth() ) / 2;
    int top = ( getHeight() - metrics.getScreenHeight() ) / 2;

    // allgemeines clipping setzen. Dadurch werden automatisch alle Zeichenoperationen im Spielfeld durchgeführt. 
    g.setClip( left, top, metrics.getScreenWidth(), metrics.getScreenHeight() );
    g.drawImage( buffer, left, top, Graphics.LEFT | Graphics.TOP );

    if( showCursor )
    {
      int frame = tick / 6 % 2;
      if( frame == 0 )
      {
        g.setColor( 0x80, 0x80, 0x80 );
        int w2 = tiles[ 0 ].getWidth();
        int h2 = tiles[ 0 ].getHeight();
        int cx = left + metrics.getBoardLeft() - 1;
        int cy = top + metrics.getBoardTop() - 1;
        g.drawRect( cx, cy, w2 + 1, h2 + 1 );
      }
    }
    if( level == 3 )
    {
      // On the bonus level the target cell outline blinks every 16 ticks.
      int frame = tick / 16 % 2;
      if( frame == 0 )
      {
        int w = tiles[ 0 ].getWidth();
        int h = tiles[ 0 ].getHeight();
        int xx = cursorX * w;
        int yy = cursorY * h;
        g.setColor( 255, 255, 255 );
        g.drawRect( left + metrics.getBoardLeft() + xx, top + metrics.getBoardTop() + yy, w, h );
      }
    }

    int w = metrics.getSpriteWidth();
    int h = metrics.getSpriteHeight();
    int fp1 = 8;
    switch( p1State )
    {
    case 0:
      fp1 = 8;
      break;
    case 1:
      fp1 = 6;
      break;
    case 2:
      fp1 = 10;
      break;
    case 3:
      fp1 = 4;
      break;
    case 4:
      fp1 = 12;
      break;
    }

    int left1 = left + metrics.getBoardLeft() + 2;
    int top1 = top + p1Y;
    left1 = left + metrics.getLeftSpriteX();
    top1 = top + metrics.getLeftSpriteY();
    // Each pose owns two animation frames, and a faster period means quicker flicker: 4 ticks when
    // won, 12 when lost.
    int frame1 = p1State * 2 + tick / fp1 % 2;
    g.setClip( left1, top1, w, h );
    // Frames run left to right then wrap to the next row: with 20-pixel frames on an 80-pixel
    // sheet, frame 5 sits at x 20 in row 1.
    int xx1 = left1 - ( ( frame1 * w ) % playerSprite.getWidth() );
    int yy1 =  top1 - ( ( ( frame1 * w ) / playerSprite.getWidth() * h  ) );
    g.drawImage( playerSprite, xx1, yy1, Graphics.LEFT | Graphics.TOP );

    int fp2 = 8;
    switch( p2State )
    {
    case 0:
      fp2 = 8;
      break;
    case 1:
      fp2 = 6;
      break;
    case 2:
      fp2 = 10;
      break;
    case 3:
      fp2 = 4;
      break;
    case 4:
      fp2 = 12;
      break;
    }
    // One tick longer period keeps the opponent's flicker out of step with the player's.
    fp2++;

    int left2 = left + metrics.getScreenWidth() - 2 - w;
    int top2 = top + p2Y;
    left2 = left + metrics.getRightSpriteX();
    top2  = top  + metrics.getRightSpriteY();
    int frame2 = p2State * 2 + tick / fp2 % 2;
    g.setClip( left2, top2, w, h );
    // The opponent sheet is laid out with the player sheet's width, so both sheets must share that
    // width.
    int xx2 = left2 - ( ( frame2 * w ) % playerSprite.getWidth() );
    int yy2 =  top2 - ( ( ( frame2 * w ) / playerSprite.getWidth() * h  ) );
    g.drawImage( opponentSprite, xx2, yy2, Graphics.LEFT | Graphics.TOP );

    g.setClip( left, top, metrics.getScreenWidth(), metrics.getScreenHeight() );
    // Player tiles
    if( state == state0 )
    {
      // Outlines around both offered colours blink every six ticks while the player chooses.
      if( tick / 6 % 2 == 1 )
      {
        g.setColor( 0x80, 0x80, 0x80 );
        int w2 = tiles[ 0 ].getWidth();
        int h2 = tiles[ 0 ].getHeight();
        int cx  = left + metrics.getChoice1X() - 1;
        int cy = top + metrics.getChoice1Y() - 1;
        g.drawRect( cx, cy, w2 + 1, h2 + 1 );
        cx  = left + metrics.getChoice2X() - 1;
        cy = top + metrics.getChoice2Y() - 1;
        g.drawRect( cx, cy, w2 + 1, h2 + 1 );
      }
      g.drawImage( tiles[ choice1 ], left + metrics.getChoice1X(), top + metrics.getChoice1Y(), Graphics.LEFT | Graphics.TOP );
      g.drawImage( tiles[ choice2 ], left + metrics.getChoice2X(), top + metrics.getChoice2Y(), Graphics.LEFT | Graphics.TOP );
    }
    else if( state == state4 ) // WIN
    {
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() / 2, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 5 ), 
          Graphics.BOTTOM | Graphics.HCENTER );
    }
    else if( state == state5 ) // LOST
    {
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() / 2, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 6 ), 
          Graphics.BOTTOM | Graphics.HCENTER );
    }
    else if( state == state8 ) // TIME OUT
    {
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() / 2, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 7 ), 
          Graphics.BOTTOM | Graphics.HCENTER );
    }
    
    // Score bzw. Phase
    if( state == state1 || state == state2 || state == state3 )
    {
      drawLabel( g,
          left + metrics.getScreenWidth() / 2, top + metrics.getScreenHeight() - 2, 
          255, 255, 255, 
          GameMIDlet.getExtraString( 8 ), 
          Graphics.BOTTOM | Graphics.HCENTER );
    }
    else
    {
      int copy = score;
      if( score < 0 ) score = 0;
      drawNumber( g, left + metrics.getScoreX(), top + metrics.getScoreY(), digits, metrics.getNumberWidth(), 4, copy );
    }      
    if( state == state0 )
    {
      // restliche Zeit anzeigen
      g.setClip( left, top, metrics.getScreenWidth(), metrics.getScreenHeight() );
      g.setColor( 255, 255, 255 );
      // Remaining time as a bar: width 100, limit 15000 and 6000 ms elapsed give 60 pixels.
      int value = metrics.getTimeBarWidth() * ( timeLimit - elapsed ) / timeLimit;
      int height = metrics.getTimeBarHeight();
      g.fillRect( left + metrics.getTimeBarX(), top + metrics.getTimeBarY(), value, height );
    }
  }
  
  /**
   * Offers the lowest and next lowest colours that neither player holds: players on 1 and 3 are
   * offered 0 and 2.
   */
  private void chooseTiles()
  {
    if( player1Cell != 0 && player2Cell != 0 )
    {
      choice1 = 0;
    }
    else if( player1Cell != 1 && player2Cell != 1 )
    {
      choice1 = 1;
    }
    else if( player1Cell != 2 && player2Cell != 2 )
    {
      choice1 = 2;
    }
    else if( player1Cell != 3 && player2Cell != 3 )
    {
      choice1 = 3;
    }
    if( player1Cell != 1 
        && player2Cell != 1 
        && choice1 != 1 )
    {
      choice2 = 1;
    }
    else if( player1Cell != 2 
        && player2Cell != 2 
        && choice1 != 2 )
    {
      choice2 = 2;
    }
    else if( player1Cell != 3 
        && player2Cell != 3 
        && choice1 != 3 )
    {
      choice2 = 3;
    }
  }
  
  private void drawBoard( Graphics g )
  {
    if( background != null )
    {
      g.drawImage( background, 0, 0, Graphics.LEFT | Graphics.TOP );
    }

    // fill background
    int[] c = board.getCells();
    int x, y;
    int i, j, k;

    k = 0;
    y = metrics.getBoardTop();
    for( j = 0; j < rows; j++ )
    {
      x = metrics.getBoardLeft();
      for( i = 0; i < cols; i++ )
      {
        // Tiles are indexed by raw cell value, so tiles needs an image for every free colour and
        // region marker.
        g.drawImage( tiles[ c[ k++ ] ], x, y, Graphics.TOP | Graphics.LEFT );
        x += tiles[ 0 ].getWidth();
      }
      y += tiles[ 0 ].getHeight();
    }

    int dx = tiles[ 0 ].getWidth() - 1;
    int dy = tiles[ 0 ].getHeight() - 1;
    int cc1 = player1Cell + numColors;
    int cc2 = player2Cell + numColors;

    // draw separators
    // vertical
    g.setColor( 0x00, 0x00, 0x00 );
    int w = tiles[ 0 ].getWidth();
    int h = tiles[ 0 ].getHeight();
    y = metrics.getBoardTop();
    for( j = 0; j < rows; j++ )
    {
      int idx = j * cols;
      x = metrics.getBoardLeft();
      for( i = 0; i < cols - 1; i++ )
      {
        int c0 = c[ idx ];
        int c1 = c[ idx + 1 ];

        // Draws a black line on the right edge of a tile where it meets a different neighbour and
        // either of them is a player region; borders between free colours stay open.
        if( ( c0 == cc1 || c1 == cc1 || c0 == cc2 || c1 == cc2 ) && c0 != c1 )
        {
          g.fillRect( x + dx, y, 1, h );
        }
        x += w;
        idx++;
      }
      y += h;
    }
    // horizontal
    y = metrics.getBoardTop();
    for( j = 0; j < rows - 1; j++ )
    {
      int idx = j * cols;
      x = metrics.getBoardLeft();
      for( i = 0; i < cols; i++ )
      {
        int c0 = c[ idx ];
        int c1 = c[ idx + cols ];

        if( ( c0 == cc1 || c1 == cc1 || c0 == cc2 || c1 == cc2 ) && c0 != c1 )
        {
          g.fillRect( x, y + dy, w, 1 );
        }
        x += w;
        idx++;
      }
      y += h;
    }
  }

  private void drawHighlight( Graphics g, int color )
  {
    int[] c = board.getCells();
    int x, y;
    int i, j, k;

    g.setColor( 0x00, 0x00, 0x00 );
    int w = tiles[ 0 ].getWidth();
    int h = tiles[ 0 ].getHeight();
    k = 0;
    y = metrics.getBoardTop();
    for( j = 0; j < rows; j++ )
    {
      x = metrics.getBoardLeft();
      for( i = 0; i < cols; i++ )
      {
        int t = c[ k ];
        // Only the given region's cells are redrawn; other cells keep their pixels on the buffer.
        if( t == color )
        {
          g.drawImage( tiles[ t ], x, y, Graphics.TOP | Graphics.LEFT );
        }
        x += w;
        k++;
      }
      y += h;
    }

    // highlight borders
    y = metrics.getBoardTop();
    // Vertical borders row by row, carrying the previous cell in t so each cell is read once.
    for( j = 0; j < rows; j++ )
    {
      k = j * cols;
      int t = c[ k ];
      x = metrics.getBoardLeft() + w - 1;
      for( i = 0; i < cols - 1; i++ )
      {
        int t1 = c[ k + 1 ];
        if( ( t == color || t1 == color ) && t != t1 )
        {
          g.fillRect( x, y, 1, h );
        }
        t = t1;
        x += w;
        k++;
      }
      y += h;
    }
    // highlight borders
    x = metrics.getBoardLeft();
    y = metrics.getBoardTop() + h - 1;
    for( i = 0; i < cols; i++ )
    {
      k = i;
      int t = c[ k ];
      for( j = 0; j < rows - 1; j++ )
      {
        int t1 = c[ k + cols ];
        if( ( t == color || t1 == color ) && t != t1 )
        {
          g.fillRect( x, y, w, 1 );
        }
        t = t1;
        y += h;
        k += cols;
      }
      x += w;
      // Horizontal borders column by column; y is rewound to the first row before the next column.
      y -= h * ( rows - 1 );
    }
  }
  
  /**
   * Draws charCount digits from the right; leading zeros use image 10 instead of image 0. For 47
   * in four places the images are 7, 4, 10, 10, and 0 still shows a single 0.
   */
  private void drawNumber( 
      Graphics g, 
      int x, 
      int y, 
      Image[] images, 
      int charWidth, 
      int charCount, 
      int n )
  {
    int x2 = x + ( charCount - 1 ) * charWidth;
    for( int i = 0; i < charCount; i++ )
    {
      int n3 = n % 10;
      n /= 10;
      if( n3 == 0 && i != 0 )
      {
        if( n == 0 )
        {
          n3 = 10;
        }
      }
      g.drawImage( images[ n3 ], x2, y, Graphics.LEFT | Graphics.TOP );
      x2 -= charWidth;
    }
  }

  private int chooseMove( 
      int randomFactor, 
      int player1, 
      int player2, 
      int width, 
      int height, 
      int startX, 
      int startY )
  {
    // Java's remainder keeps the dividend's sign, so the absolute value is near-uniform over 0 to
    // 99; threshold 60 then accepts 61 values.
    int value = random.nextInt() % 100;
    if( value < 0 ) value = -value;
    if( value <= randomFactor )
    {
      value = random.nextInt() % numColors;
      if( value < 0 ) value = -value;
      // Steps to the next colour neither player holds: with players on 1 and 2, a draw of 1
      // becomes 3.
      while( value == player1 || value == player2 )
      {
        value++;
        value = value % numColors;
      }
      return value;
    }
  
    // Greedy choice: the free colour with the highest countMoves result, ties keeping the lower
    // colour. With four colours and two excluded a move is always found.
    int bestScore = -1;
    int bestMove = -1;
  
    for( int i = 0; i < numColors; i++ )
    {
      if( i != player1 && i != player2 )
      {
        int score = board.countMoves( width, height, i, startX, startY );
        if( score > bestScore )
        {
          bestScore = score;
          bestMove = i;
        }
      }
    }
    return bestMove;
  }
  
  private int chooseCounterMove( 
      int player1,
      int player2,
      int width, 
      int height, 
      int originX,
      int originY,
      int targetX,
      int targetY )
  {
    int bestScore = Integer.MAX_VALUE;
    int bestMove = -1;
    
    int value = random.nextInt() % 100;
    if( value < 0 ) value = -value;
    // Only a draw of 0, about one in a hundred, gives a random colour; otherwise the colour with
    // the smallest nearestMarkedDistance to the target wins, ties keeping the lower colour.
    if( value > 0 )
    {
      for( int i = 0; i < numColors; i++ )
      {
        if( i != player1 && i != player2 )
        {
          int score = board.nearestMarkedDistance( width, height, i, originX, originY, targetX, targetY );
          if( bestMove == -1 || score < bestScore )
          {
            bestScore = score;
            bestMove = i;
          }
        }
      }
    }
    else
    {
      do
      {
        value = random.nextInt() % numColors;
        if( value < 0 ) value = -value;
      } 
      while( value == player1 || value == player2 );
      return value;
    }
  
    return bestMove;
  }

  public boolean isPlaying()
  {
    return running;
  }

  public boolean isReady()
  {
    return finished;
  }
}
