/*
 * Runs a two-sided flood-fill board game on an MIDP canvas: a level-select screen, then rounds
 * where the player picks one of two free colours to fill from the top-left corner and the computer
 * fills from the bottom-right. onFrame drives a mode state machine and advances it at most one
 * step per pooled tick of at least 30 ms. keyDown only changes the selection or the mode, and
 * paintGame draws whatever the current mode needs. Cell values live in a Grid. drawGrid fully
 * redraws an off-screen board image when a level starts, and drawHighlight patches that image
 * after each fill. Level unlocks are held in openLevels and kept in record 1 of the "GameData"
 * record store, and a finished non-bonus level packs its score and level into getResult.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameView extends BaseGameScreen {

	/**
	 * Number of colours passed to board.randomize when a level starts.
	 */
	private static final int STARTING_PIECES = 4;
	
	/**
	 * Values for mode and nextMode. Only their distinctness matters, since every comparison is by
	 * equality.
	 */
	private final int MODE_TURN = 0;
	private final int MODE_CHOSEN = 1;
	private final int MODE_PLAY = 2;
	private final int MODE_OPPONENT_PLAY = 3;
	private final int MODE_PLAYER_WINS = 4;
	private final int MODE_PLAYER_LOSES = 5;
	private final int MODE_TIME_OUT = 8;
	private final int MODE_LEVELS = 6;
	private final int MODE_LOADING = 7;
	
	/**
	 * Colour indices that chooseTiles assigns to leftChoice and rightChoice.
	 */
	private final int CHOICE_0 = 0;
	private final int CHOICE_1 = 1;
	private final int CHOICE_2 = 2;
	private final int CHOICE_3 = 3;
	private final int CHOICE_4 = 4;

	/**
	 * The object passed to initialize. It supplies every size, offset and image used for layout,
	 * so all drawing positions come from it.
	 */
	private ImageLoader loader;
	
	/**
	 * finished and playing are reset in start and flipped only by tickEnd, once an end screen has
	 * shown for more than 4000 ms.
	 */
	private boolean finished = false;
	/**
	 * result holds the packed value built in tickEnd; score is the running total for the current
	 * level.
	 */
	private int score, result = 0;
	private boolean playing;
	
	private Grid board;
	private Image boardImage;
	private Graphics boardGraphics;
	private Image[] numberImages;
	private Image[] tileImages;
	private Image background;
	private int columns;
	private int rows;
	
	/**
	 * Colour indices from 0 to choiceCount-1. A cell owned by a side holds its colour plus
	 * choiceCount.
	 */
	private int playerColor;
	private int opponentColor;
	/**
	 * The two colours offered in MODE_TURN, filled in by chooseTiles.
	 */
	private int leftChoice;
	private int rightChoice;
	/**
	 * Boundary between free cell values (below it) and owned cell values (at or above it). It is
	 * also the number of colours pickMove chooses from.
	 */
	private int choiceCount;
	/**
	 * Milliseconds spent in an end mode. tickEnd uses the zero value to start the end music once.
	 */
	private int turnTimer;
	/**
	 * True from level start until the first choice, while drawBoard blinks an outline around the
	 * top-left cell.
	 */
	private boolean selectionActive;

	private Random random;
	
	/**
	 * Milliseconds spent in MODE_TURN. It drives the timer bar and the timeout, and playPlayerTurn
	 * divides by it to compute the speed bonus.
	 */
	private int idleTime;
	private int timeLimit;
	/**
	 * Speed-bonus weight, set per level in startLevel.
	 */
	private int bonusStep;
	private int mode;
	/**
	 * Mode to enter once the MODE_LOADING work in onFrame has run.
	 */
	private int nextMode;
	private int loadCounter;
	/**
	 * Chance out of 100 (roll 0..99, inclusive bound) that pickMove plays a random colour instead
	 * of the greedy one.
	 */
	private int threshold;
	
	/**
	 * Face indices 0..4 select sprite frames and blink rates in drawBoard. 0 is neutral, 1 and 2
	 * mark the leader and the trailer, 3 and 4 mark the winner and the loser.
	 */
	private int playerFace;
	/**
	 * Sprites slide one pixel per tick from their start rows toward these targets, which the fill
	 * code moves once a corner region covers more than half of its column.
	 */
	private int playerY;
	private int playerTargetY;
	
	private Image playerSprite;
	private int opponentFace;
	private int opponentY;
	private int opponentTargetY;
	
	private Image opponentSprite;
	
	/**
	 * Tick counter advanced once per pooled tick. Every blink and scroll animation divides it.
	 */
	private int frame;
	
	/**
	 * Milliseconds carried between onFrame calls until at least 30 have built up.
	 */
	private int pooledTime;
	
	/**
	 * Key sequences for the level screen. Row i, once typed, unlocks level i+1. initialize adds
	 * '0' to each entry so the rows compare directly with the key characters that keyDown stores.
	 */
	private int[][] patterns = new int[][] {
			{ 9, 9, 9, 9, 6, 6, 6, 3, 3, 9, 9, 9 },
			{ 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 3, 3},
			{ 3, 4, 4, 4, 7, 7, 7, 7, 2, 2, 2, 6, 6, 6,  3, 3, 3, 3, 3 , 8, 8, 8, 3, 3, 7, 7, 7,},
		};
	/**
	 * Ring buffer of recent level-screen keys, sized to the longest pattern. historyPos is the
	 * next slot to write.
	 */
	private int[] history;
	private int historyPos;
	
	/**
	 * Milliseconds left to show the "unlocked" overlay. unlockedIndex picks the level name shown
	 * in it.
	 */
	private int flashTimer;
	private int unlockedIndex;
	
	/**
	 * One byte per level: 1 means open, 0 means locked. By default only the first level is open.
	 * Loading replaces this with record 1 of the store.
	 */
	private byte[] openLevels = new byte[] {
			1, 0, 0, 0
	};
	
	/**
	 * Level index 0..3 from the menu. Index 3 is the bonus level, which uses the centre-cell rule
	 * and keeps no result.
	 */
	private int selected;
	
	private Image[] levelImages;
	private Image playerImage;
	private Image selectTile;
	private Image selectBackground;
	private Image arrowsImage;
	private boolean startRequested;
	/**
	 * Target cell of the bonus level. Reaching it with owned territory decides the round.
	 */
	private int cursorCol;
	private int cursorRow;
	
	public GameView() {
		
	}

	public void initialize(Object data) throws Exception {
		super.initialize(data);
		// initialize expects an ImageLoader here. A cast failure throws out of initialize before
		// any state is built.
		this.loader = (ImageLoader)data;
		columns = loader.getColumns();
		rows = loader.getRows();
		
		// The off-screen board has the full frame size, so drawBoard can blit it in one call at
		// the centred origin.
		boardImage = Image.createImage(loader.getFrameSize(), loader.getFrameSizeAlt());
		boardGraphics = boardImage.getGraphics();
		
		board = new Grid(columns, rows, 4, System.currentTimeMillis());
		// The seed is offset from the Grid's, so the two generators do not start from the same
		// time value.
		random = new Random(System.currentTimeMillis() + 1000);
		choiceCount = 4;
		int maxLength = 0;
		
		// The patterns are rewritten in place, so this loop must run only once per instance, or
		// the values would be shifted twice.
		for (int i = 0; i < patterns.length; i++) {
			for (int j = 0; j < patterns[i].length; j++) {
				patterns[i][j] += '0';
			}
			
			if (patterns[i].length > maxLength) {
				maxLength = patterns[i].length;
			}
		}
		
		history = new int[maxLength];
		historyPos = 0;
        
        try {
        	
            // Opens the store, creating it if needed. On first run the default openLevels becomes
            // record 1 (the first record id RMS assigns). Later runs read that record back. Any
            // failure is printed and the in-memory defaults stay.
            RecordStore rs = RecordStore.openRecordStore("GameData",true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(openLevels, 0, openLevels.length);
            }
            else {
            	openLevels = rs.getRecord(1);
            }
            
            System.out.println("" + openLevels.length);
            
            rs.closeRecordStore();
            rs = null;
        } 
        catch (Exception e) { 
            e.printStackTrace();
        }
	}
	
	/**
	 * Unpacks a value made by tickEnd. The low two bits are the level shown one-based, and the
	 * rest is the score. For example, 101 gives "2: 25".
	 */
	public String formatScore(int level) {
		return (level & 3) + 1 + ": " + (level >> 2);
	}

	public int getResult() {
		return result;
	}

	/**
	 * On the level screen, up and down wrap the selection (up from 0 gives (0+4-1)%4 = 3). Fire
	 * starts only an open level. Every key is then logged for pattern matching. In MODE_TURN, left
	 * or right picks a colour; other modes ignore keys.
	 */
	public void keyDown(int key, int keyCode) {
		
		if (mode == MODE_LEVELS) {
			if (key == '2' || keyCode == Canvas.UP) {
				selected = (selected + levelImages.length - 1) % levelImages.length;
			} else if (key == '8' || keyCode == Canvas.DOWN) {
				selected = (selected + 1) % levelImages.length;
			} else if (key == '5' || keyCode == Canvas.FIRE) {
				if (openLevels[selected] == 1) {
					startRequested = true;
				}
			}
			
			// Every key, arrows and fire included, goes into the ring, so a pattern must be typed
			// with no other key between its entries.
			history[historyPos] = key;
			
			// Walks each pattern backwards from its last entry while stepping the ring back from
			// the newest key. j reaches -1 only when the whole pattern matches the most recent
			// keys.
			for (int i = 0; i < patterns.length; i++) {
				int find = historyPos;
				int j = patterns[i].length - 1;
				
				while (j >= 0 && history[find] == patterns[i][j]) {
					find = (find + history.length - 1) % history.length;
					j--;
				}
				
				// Only a level that is still locked triggers the flash. The change is made in
				// memory; openLevels reaches the store only when a later win writes record 1.
				if (j == -1 && openLevels[i + 1] == 0) {
					openLevels[i + 1] = 1;
					unlockedIndex = i + 1;
					flashTimer = 2000;
				}
			}
			
			historyPos = (historyPos + 1) % history.length;
		} else if (mode == MODE_TURN) {
			if (key == '4' || keyCode == Canvas.LEFT) {
				mode = MODE_CHOSEN;
				playerColor = leftChoice;
				selectionActive = false;
			} else if (key == '6' || keyCode == Canvas.RIGHT) {
				mode = MODE_CHOSEN;
				selectionActive = false;
				playerColor = rightChoice;
			}
		}
	}

	public void keyHeld(int arg0, int arg1) {
	}

	public void keyUp(int arg0, int arg1) {
		
	}

	/**
	 * Starts in MODE_LOADING with MODE_LEVELS next, so the loading label shows before the level
	 * screen loads.
	 */
	public void start() {
		finished = false;
		result = 0;
		playing = true;
		mode = MODE_LOADING;
		nextMode = MODE_LEVELS;
		loadCounter = 0;
		
		super.start();
	}
	
	public void pause() {
		super.pause();
	}

	public void resume() {
		super.resume();
	}

	/**
	 * Frees both the menu and the level images, so the next start must reload them through
	 * MODE_LOADING.
	 */
	public void stop() {
		super.stop();
		
		releaseMenu();
		releaseImages();
	}

	public void onEnd() {
	}

	/**
	 * Bonus-level check. The cursor cell holding the player's owned value wins, and holding the
	 * opponent's loses. Otherwise play continues in nextMode with the turn timer cleared.
	 */
	private void checkBoard(int nextMode) {
		int leftCount = board.getCell(cursorCol, cursorRow);

		if (leftCount == playerColor + choiceCount) {
			turnTimer = 0;
			opponentFace = 4;
			playerFace = 3;
			mode = MODE_PLAYER_WINS;
		}
		else if (leftCount == opponentColor + choiceCount) {
			turnTimer = 0;
			opponentFace = 3;
			playerFace = 4;
			mode = MODE_PLAYER_LOSES;
		}
		else {
			idleTime = 0;
			mode = nextMode;
		}
	}
	
	/**
	 * Applies the chosen colour from the top-left corner, moves the player sprite, then scores,
	 * sets faces and decides the next mode. Finally it redraws the cells holding the player's
	 * owned value into boardImage.
	 */
	private void playPlayerTurn(int elapsed) {
	
		// nominalCount is read before the fill, so the difference after the fill is the number of
		// cells gained this turn.
		int nominalCount = board.countColor(board.getCell(0, 0));
		board.fillRegion(0, 0, playerColor, columns - 1, rows - 1);
		
		// Counts how far down the first column the top-left value runs, starting at row 0.
		int nominalPeak = 1;
		for (int i = 1; i < loader.getRows(); i++) {
			if (board.getCell(0, i) != board.getCell(0, 0)) {
				break;
			}
			
			nominalPeak++;
		}
		
		// When the top-left region runs more than half way down the first column, the sprite at
		// playerY is sent to the top of the board.
		if (nominalPeak > loader.getRows() / 2) {
			playerTargetY = loader.getBoardTop() + 2;
		}
		
		// The bonus level skips scoring and the whole-board test and is decided only by the centre
		// cell.
		if (selected == 3) {
			checkBoard(MODE_OPPONENT_PLAY);
		} else {
		
			int leftCount = board.countColor(playerColor + choiceCount);
			int rightCount = board.countColor(opponentColor + choiceCount);
			
			// Flooring idleTime at 3000 avoids division by zero and caps the bonus at
			// bonusStep*timeLimit/3000. On the easy level (10, 15000), a quick move adds 50, and
			// one that uses the full 15000 ms adds 10.
			if (idleTime < 3000) {
				idleTime = 3000;
			}
			
			if (leftCount - nominalCount != 0) {
				score += leftCount - nominalCount + (bonusStep * timeLimit / idleTime);
			}
			
			// Faces compare the two territories in whole percent. At 40 against 25 the player
			// leads by more than 10. At 30 against 25 the total is over 50 and the player is
			// ahead. At 20 against 15, neither rule applies and both faces are neutral.
			int leftScore = 100 * leftCount / board.getCellCount();
			int rightScore = 100 * rightCount / board.getCellCount();
			
			if (leftScore - rightScore > 10 || (leftScore + rightScore > 50 && leftScore > rightScore)) {
				playerFace = 1;
				opponentFace = 2;
			}
			else if (rightScore - leftScore > 10 || (leftScore + rightScore > 50 && rightScore > leftScore)) {
				playerFace = 2;
				opponentFace = 1;
			}
			else {
				playerFace = 0;
				opponentFace = 0;	
			}
			
			// The round ends only when every cell is owned. A tie counts as a loss, because the
			// win needs strictly more cells.
			if (board.getCellCount() == leftCount + rightCount) {
				turnTimer = 0;
				
				if (leftCount > rightCount) {
					opponentFace = 4;
					playerFace = 3;
					mode = MODE_PLAYER_WINS;
					
					// A win opens the next level, if one exists and is locked, and rewrites record
					// 1 with the whole array. A write failure is only printed, and the unlock
					// stays in memory.
					if (selected + 1 < openLevels.length && openLevels[selected + 1] == 0) {
						openLevels[selected + 1] = 1;
						unlockedIndex = selected + 1;
						flashTimer = 2000;
						
			            try {	
				            RecordStore rs = RecordStore.openRecordStore("GameData",false);
				            try {
				            	rs.setRecord(1, openLevels, 0, openLevels.length);
				            }
				            finally {
				            	rs.closeRecordStore();
				            }
			            }
			           catch (Exception e) { 
			                e.printStackTrace();
			            }
			        }						
				}
				else {
					turnTimer = 0;
					opponentFace = 3;
					playerFace = 4;
					mode = MODE_PLAYER_LOSES;
				}
					
			}
			else {
				mode = MODE_OPPONENT_PLAY;	
			} 
		}

		drawHighlight(boardGraphics, playerColor + choiceCount);
	}
	
	/**
	 * Picks and applies the opponent's colour from the bottom-right corner, then runs the same
	 * face and end tests as the player's turn. Afterwards it offers new choices and patches
	 * boardImage.
	 */
	private void playOpponentTurn(int elapsed) {
		
		// Levels 0..2 use the greedy or random pick with the level's threshold. The bonus level
		// picks by distance to the cursor cell.
		if (selected < 3) {
			opponentColor = pickMove(threshold, playerColor, opponentColor, columns - 1, rows - 1, 0, 0);
		} else {
			opponentColor = pickMoveScored(playerColor, opponentColor, columns - 1, rows - 1, 0, 0, cursorCol, cursorRow);
		}
		
		board.fillRegion(columns - 1, rows - 1, opponentColor, 0, 0);

		int nominalPeak = 1;
		// Counts upward from the bottom of the last column while cells match the bottom-right
		// value.
		for (int i = loader.getColumns() - 1, j = loader.getRows() - 1, k = loader.getRows() - 2; k >= 0; k--) {
			if (board.getCell(i, k) != board.getCell(i, j)) {
				break;
			}
			
			nominalPeak++;
		}
		
		if (nominalPeak > loader.getRows() / 2) {
			// Same bottom row that startLevel gives the player sprite.
			opponentTargetY = rows * tileImages[0].getHeight() - loader.getSpriteHeight() - 2;
		}
		
		if (selected == 3) {
			checkBoard(MODE_TURN);
		} else {
			int leftCount = board.countColor(playerColor + choiceCount);
			int rightCount = board.countColor(opponentColor + choiceCount);
			
			int leftScore = 100 * leftCount / board.getCellCount();
			int rightScore = 100 * rightCount / board.getCellCount();
			
			if (leftScore - rightScore > 10 || (leftScore + rightScore > 50 && leftScore > rightScore)) {
				playerFace = 1;
				opponentFace = 2;
			}
			else if (rightScore - leftScore > 10 || (leftScore + rightScore > 50 && rightScore > leftScore)) {
				playerFace = 2;
				opponentFace = 1;
			}
			else {
				playerFace = 0;
				opponentFace = 0;	
			}
			
			// The same end rules as the player's turn, with a tie again going to the player's
			// loss.
			if (board.getCellCount() == leftCount + rightCount) {
				turnTimer = 0;
				
				if (leftCount > rightCount) {
					opponentFace = 4;
					playerFace = 3;
					mode = MODE_PLAYER_WINS;
					
					if (selected + 1 < openLevels.length && openLevels[selected + 1] == 0) {
						openLevels[selected + 1] = 1;
						unlockedIndex = selected + 1;
						flashTimer = 2000;
						
			            try {	
				            RecordStore rs = RecordStore.openRecordStore("GameData",false);
				            try {
				            	rs.setRecord(1, openLevels, 0, openLevels.length);
				            }
				            finally {
				            	rs.closeRecordStore();
				            }
			            }
			           catch (Exception e) { 
			                e.printStackTrace();
			            }
			        }
				}
				else {
					opponentFace = 3;
					playerFace = 4;
					mode = MODE_PLAYER_LOSES;
				}
					
			}
			else {
				mode = MODE_TURN;
				idleTime = 0;
			}
		}
		
		// Runs in every case, so the choices drawn next exclude the colours both sides now hold.
		chooseTiles();		
		drawHighlight(boardGraphics, opponentColor + choiceCount);
	}
	
	/**
	 * Handles all three end modes. Music starts on the first tick, and after more than 4000 ms the
	 * view reports it is finished.
	 */
	private void tickEnd(int elapsed) {
		if (turnTimer == 0) {
			if (mode == MODE_PLAYER_WINS) {
				SoundManager.playHappyEndMusic();
			}
			else {
				SoundManager.playSadEndMusic();
			}
		}
		
		turnTimer += elapsed;
		
		if (turnTimer > 4000) {
			if (selected != 3) {
				// Packs the score above two bits holding the level index. Score 25 on level 1
				// gives (25<<2)|1 = 101, the value formatScore reads. The bonus level leaves
				// result at 0.
				result = (score << 2) | selected;
			}
			
			finished = true;
			playing = false;
		}
	}
	
	/**
	 * In MODE_LOADING, the pooled time and the frame counter are left untouched. Other modes tick
	 * only once at least 30 ms have pooled; for example, calls of 20 ms each tick every second
	 * call with elapsed 40.
	 */
	public void onFrame(int elapsed, int totalTime) {
		
		if (mode == MODE_LOADING) {
			loadCounter++;
			// The load runs only on the second tick in MODE_LOADING, so at least one tick passes
			// with the loading label before the blocking image loads.
			if (loadCounter > 1) {
				try {
					
					if (nextMode == MODE_LEVELS) {
						loadMenu();
					}
					else {
						releaseMenu();
						startLevel();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				mode = nextMode;
			}
			
			return;
		}
		
		// A tick always uses the full pooled time, so the timers and flashTimer still count real
		// milliseconds when calls are short.
		pooledTime += elapsed;
		if (pooledTime < 30) {
			return;
		}
		
		frame++;
		
		elapsed = pooledTime;
		pooledTime = 0;
		
		flashTimer -= elapsed;
		
		// Both sprites slide one pixel per tick toward their targets; playerY only moves up and
		// opponentY only moves down.
		if (playerTargetY < playerY) {
			playerY--;
		}
		if (opponentTargetY > opponentY) {
			opponentY++;
		}
		
		// One step per tick. MODE_TURN counts the choice timer, MODE_CHOSEN passes to MODE_PLAY a
		// tick later, MODE_PLAY applies the player's fill, MODE_OPPONENT_PLAY applies the
		// opponent's, and the three end modes run tickEnd.
		switch (mode) {
			case MODE_OPPONENT_PLAY:
				playOpponentTurn(elapsed);
				break;
			case MODE_TIME_OUT:
			case MODE_PLAYER_LOSES:
			case MODE_PLAYER_WINS:
				tickEnd(elapsed);
					
				break;
			case MODE_TURN:
				// idleTime counts up in the same tick that may end the turn, so while in MODE_TURN
				// it never exceeds timeLimit when the bar is drawn.
				idleTime += elapsed;
					
				// Letting the timer run out sets the end faces and goes to MODE_TIME_OUT without a
				// move.
				if (idleTime > timeLimit) {
					turnTimer = 0;
					playerFace = 4;
					opponentFace = 3;
					mode = MODE_TIME_OUT;
				}
					
				break;
			case MODE_CHOSEN:
				mode = MODE_PLAY;
				break;
			case MODE_PLAY:
				playPlayerTurn(elapsed);
					
				break;
			case MODE_LEVELS:
				// Going through MODE_LOADING lets the loading label show before startLevel blocks
				// on image loads.
				if (startRequested) {
					mode = MODE_LOADING;
					nextMode = MODE_TURN;
					
					idleTime = 0;
					loadCounter = 0;
					startRequested = false;
				}
				
				break;
			default:
				break;
		}	
	}
	
	/**
	 * Loads the level images once, sets the difficulty, deals a new board and resets the sprites
	 * and faces. It then renders the whole board image and enters MODE_TURN.
	 */
	private void startLevel() throws Exception {
		score = 0;
		
		// Game images stay cached across levels until stop clears them. background doubles as the
		// loaded flag.
		if (background == null) {
			tileImages = loader.loadTileImages();
			background = Image.createImage("/gamebg.png");
			playerSprite = loader.loadLeftAmoeba();
			numberImages = loader.loadNumberImages();
		}
		
		selectionActive = true;
		// A lower threshold means fewer random opponent moves. A shorter timeLimit with a larger
		// bonusStep keeps the speed bonus scaled to the level.
		if (selected == 0) {
			opponentSprite = loader.loadEasyAmoeba();
			threshold = 60;
			timeLimit = 15000;
			bonusStep = 10;
		}
		else if (selected == 1) {
			opponentSprite = loader.loadMedAmoeba();
			threshold = 25;
			timeLimit = 7500;
			bonusStep = 20;
		}
		else if (selected == 2) {
			opponentSprite = loader.loadHardAmoeba();
			threshold = 0;
			timeLimit = 5000;
			bonusStep = 40;
		} else if (selected == 3) {
			score = 0;
			result = 0;
			opponentSprite = loader.loadBonusAmoeba();
			timeLimit = 5000;
			
			int value = random.nextInt() % 100;
			
			if (value < 0) {
				value = -value;
			}
			
			// The centre cell, rounded down on odd sizes and taken left of centre on even ones. 8
			// columns give 4-1 = 3, and 7 give 3.
			cursorCol = columns / 2;
			
			if (columns % 2 == 0) {
				cursorCol--;
			}
			
			cursorRow = rows / 2;
			threshold = 20;
		}
		
		board.randomize(STARTING_PIECES, 0, 0, columns - 1, rows - 1);
		// The starting colours come from the dealt corner cells, less the choiceCount offset for
		// owned values.
		playerColor = board.getCell(0, 0) - choiceCount;
		opponentColor = board.getCell(columns - 1, rows - 1) - choiceCount;
		
		chooseTiles();
		
		mode = MODE_TURN;
		idleTime = 0;
		playerFace = 0;
		opponentFace = 0;
		// The player sprite starts at the bottom and the opponent at the top. Each later moves to
		// the other end.
		playerY = rows * tileImages[0].getHeight() - loader.getSpriteHeight() - 2;
		opponentY = loader.getBoardTop() + 2;
		playerTargetY = playerY;
		opponentTargetY = opponentY;
		
		drawGrid(boardGraphics);
		
		SoundManager.stopSound();
	}
	
	private void releaseImages() {
		tileImages = null;
		background = null;
		playerSprite = null;
		numberImages = null;
		opponentSprite = null;
	}
	
	/**
	 * Loads the menu art once and enters MODE_LEVELS. selectTile is optional: if it fails to load,
	 * paintGame skips the scrolling backdrop.
	 */
	private void loadMenu() throws Exception {
		selected = 0;
		startRequested = false;
		
		// playerImage serves as the menu's loaded flag. releaseMenu clears it so the next call
		// reloads everything.
		if (playerImage == null) {
			try {
				selectTile = Image.createImage("/selecttile.png");
			} catch (Exception e) {
				e.printStackTrace();
				selectTile = null;
			}
			
			selectBackground = Image.createImage("/selectbg.png");
			arrowsImage = Image.createImage("/arrows.png");
			playerImage = Image.createImage("/player.png");
			levelImages = new Image[4];
			levelImages[0] = Image.createImage("/easy.png");
			levelImages[1] = Image.createImage("/medium.png");
			levelImages[2] = Image.createImage("/hard.png");
			levelImages[3] = Image.createImage("/bonus.png");
		}
		
		mode = MODE_LEVELS;
	}
	
	private void releaseMenu() {
		arrowsImage = null;
		selectBackground = null;
		selectTile = null;
		playerImage = null;
		
		for (int i = 0; levelImages != null && i < levelImages.length; i++) {
			levelImages[i] = null;
		}
		
		levelImages = null;
	}
	
	/**
	 * Draws the loading label, the level screen or the board, depending on mode, then the unlock
	 * overlay over any of these while flashTimer is above 0.
	 */
	public void paintGame(Graphics arg0) {
		
		if (mode == MODE_LOADING) {
			arg0.setColor(0, 0, 0);
			arg0.fillRect(0, 0, getWidth(), getHeight());
			
			drawLabel(arg0, getWidth() / 2, getHeight() / 2, 255, 255, 255, GameMIDlet.getExtraString(8), Graphics.BOTTOM | Graphics.HCENTER);
		}
		else if (mode == MODE_LEVELS) {
			
			// When the menu art does not fill the frame, the whole canvas is cleared first so old
			// pixels do not show around it.
			if (loader.getFrameSize() != selectBackground.getWidth() || loader.getFrameSizeAlt() != selectBackground.getHeight()) {
				arg0.setColor(0, 0, 0);
				arg0.fillRect(0, 0, getWidth(), getHeight());
			}
			
			int destX = (getWidth() - loader.getFrameSize()) / 2;
			int destY = (getHeight() - loader.getFrameSizeAlt()) / 2;
			
			arg0.setClip(destX, destY, loader.getFrameSize(), loader.getFrameSizeAlt());
			
			if (selectTile != null) {
				// Two extra tiles each way cover the gap left when the rows are shifted up by d.
				int a = loader.getFrameSize() / selectTile.getWidth() + 2;
				int b = loader.getFrameSizeAlt() / selectTile.getHeight() + 2;
				// Scrolls the tiles up one pixel every 4 ticks, wrapping after one tile height.
				int d = -(frame / 4) % selectTile.getHeight();
				
				for (int i = 0; i < b; i++) {
					int c = 0;
					
					for (int j = 0; j < a; j++) {
						arg0.drawImage(selectTile, destX + c, destY + d, Graphics.TOP | Graphics.LEFT);
						c += selectTile.getWidth();
					}
					
					d += selectTile.getHeight();
				}
			}
			
			arg0.drawImage(selectBackground, destX, destY, Graphics.TOP | Graphics.LEFT);
			
			// Selects a band of the level image: 1 or 2 blink between the first two bands every 6
			// ticks, and a locked level uses band 3.
			int unlocked = (frame / 6) % 2;
			if (openLevels[selected] == 0) {
				unlocked = 2;
			}
			
			unlocked++;
			
			Image levelImage = levelImages[selected];
			// Each level image is a vertical strip of equal bands, and the easy image is cut in
			// halves. The clip shows one band above destY, and the image is shifted up by band
			// number times band height.
			int modification = levelImage.getHeight() / 3;
			if (selected == 0) {
				modification = levelImage.getHeight() / 2;
			}
			
			destX += loader.getLevelImageX();
			destY += loader.getLevelImageY();
			
			arg0.setClip(destX, destY - modification, levelImage.getWidth(), modification);
			arg0.drawImage(levelImage, destX, destY - (unlocked * modification), Graphics.TOP | Graphics.LEFT);
			
			// The player picture is a two-band strip that alternates bands every 8 ticks.
			int playerPos = 1 + ((frame / 8) % 2);
			modification = playerImage.getHeight() / 2;
			destX = destX - loader.getLevelImageX() + loader.getPlayerImageX();
			destY = destY - loader.getLevelImageY() + loader.getPlayerImageY();		
			
			arg0.setClip(destX, destY - modification, playerImage.getWidth(), modification);
			arg0.drawImage(playerImage, destX, destY - (playerPos * modification), Graphics.TOP | Graphics.LEFT);
			
			destX = (getWidth() - loader.getFrameSize()) / 2;
			destY = (getHeight() - loader.getFrameSizeAlt()) / 2;
			
			arg0.setClip(destX, destY, loader.getFrameSize(), loader.getFrameSizeAlt());
			
			if ((frame / 8) % 2 == 0) {
				drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() - 4, 135, 213, 175, GameMIDlet.getExtraString(0), Graphics.BOTTOM | Graphics.HCENTER);
			}
			
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + 4, 118, 181, 221, GameMIDlet.getExtraString(1 + selected), Graphics.TOP | Graphics.HCENTER);
			
			// The arrow image holds the up and down frames side by side. Each arrow bobs by 0..2
			// pixels, away from the list.
			modification = arrowsImage.getWidth() / 2;
			int anim = arrowsImage.getHeight();
			int frameIndex = 0;
			int dx = destX + loader.getUpArrowX();
			int dy = destY + loader.getUpArrowY() - ((frame / 4) % 3);
			
			arg0.setClip(dx, dy, modification, anim);
			arg0.drawImage(arrowsImage, dx - (frameIndex * modification), dy, Graphics.TOP | Graphics.LEFT);
			
			frameIndex = 1;
			dx = destX + loader.getDownArrowX();
			dy = destY + loader.getDownArrowY() + ((frame / 4) % 3);
			
			arg0.setClip(dx, dy, modification, anim);
			arg0.drawImage(arrowsImage, dx - (frameIndex * modification), dy, Graphics.TOP | Graphics.LEFT);
		}
		else {
			drawBoard(arg0);
		}
		
		if (flashTimer > 0) {
			int destX = (getWidth() - loader.getFrameSize()) / 2;
			int destY = (getHeight() - loader.getFrameSizeAlt()) / 2;
			
			arg0.setClip(destX, destY, loader.getFrameSize(), loader.getFrameSizeAlt());
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() / 2, 255, 255, 255, GameMIDlet.getExtraString(9), Graphics.BOTTOM | Graphics.HCENTER);
			int v = arg0.getFont().getHeight() + 4;
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() / 2 + v, 255, 255, 255, GameMIDlet.getExtraString(1 + unlockedIndex), Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
	
	/**
	 * Draws text over a black box with 2 px padding, centred on destX. With a font height of 12, h
	 * is 16, and a BOTTOM label's box runs from destY-14 to destY+2.
	 */
	private void drawLabel(Graphics arg0, int destX, int destY, int r, int g, int b, String message, int anchor) {
		
		Font font = loader.getFont();		
		arg0.setFont(font);
		
		int w = font.stringWidth(message) + 4;
		int h = font.getHeight() + 4;			
		int offset = h - 2;
		
		// The box is centred on destX. It sits above the baseline for BOTTOM anchors and below the
		// top for TOP anchors.
		if ((anchor & Graphics.TOP) != 0) {
			offset = 2;
		}
		
		arg0.setColor(0, 0, 0);
		arg0.fillRect(destX- (w / 2), destY - offset, w, h);
		arg0.setColor(r, g, b);
		arg0.drawString(message, destX, destY, anchor);
	}
	
	/**
	 * Blits the cached board, then draws the live overlays (outlines, sprites, choice tiles, end
	 * label, score or busy label, and timer bar) on top each frame.
	 */
	private void drawBoard(Graphics arg0) {
				
		int destX = (getWidth() - loader.getFrameSize()) / 2;
		int destY = (getHeight() - loader.getFrameSizeAlt()) / 2;
		
		arg0.setClip(destX, destY, loader.getFrameSize(), loader.getFrameSizeAlt());
		arg0.drawImage(boardImage, destX, destY, Graphics.TOP | Graphics.LEFT);
		
		// The top-left outline blinks on even 6-tick phases, and the choice outlines below blink
		// on odd ones.
		if (selectionActive) {
			if ((frame / 6) % 2 == 0) {
				arg0.setColor(128, 128, 128);
				int a = tileImages[0].getWidth();
				int b = tileImages[0].getHeight();
				
				arg0.drawRect(destX + loader.getBoardLeft() - 1, destY +loader.getBoardTop()  - 1, a + 1, b + 1);
			}
		}
		if (selected == 3) {
			if ((frame / 16) % 2 == 0) {
				int a = tileImages[0].getWidth();
				int b = tileImages[0].getHeight();
				
				int c = cursorCol * a;
				int d = cursorRow * b;
				
				arg0.setColor(255, 255, 255);
				arg0.drawRect(destX + loader.getBoardLeft()  + c, destY + loader.getBoardTop()  + d, a, b);
			}
		}
		
		int w = loader.getSpriteWidth();
		int h = loader.getSpriteHeight();
		
		// Ticks per blink frame for each face. The opponent's period gets one extra tick, so the
		// two sprites drift out of step.
		int anim = 8;
		switch (playerFace) {
			case 0:
				anim = 8;
				break;
			case 4:
				anim = 12;
				break;
			case 3:
				anim = 4;
				break;
			case 2:
				anim = 10;
				break;
			case 1:
				anim = 6;
		}
		
		int a = destX + loader.getBoardLeft() + 2;
		int b = destY + playerY;
		// Frame index c runs left to right and wraps into rows of the sheet. With w=20, a 60-wide
		// sheet, face 2 and blink 1, c is 5, giving x offset 100%60 = 40 and row 100/60 = 1.
		int c = playerFace * 2 + ((frame / anim) % 2);
		
		arg0.setClip(a,b,w,h);	
		arg0.drawImage(playerSprite, a - ((c * w) % playerSprite.getWidth()), b - (c * w / playerSprite.getWidth()) * h, Graphics.TOP | Graphics.LEFT);
		
		anim = 8;
		switch (opponentFace) {
			case 0:
				anim = 8;
				break;
			case 4:
				anim = 12;
				break;
			case 3:
				anim = 4;
				break;
			case 2:
				anim = 10;
				break;
			case 1:
				anim = 6;
		}
		
		anim++;
		a = destX + loader.getFrameSize() - 2 - w;
		b = destY + opponentY;
		c = opponentFace * 2 + ((frame / anim) % 2);
		
		arg0.setClip(a,b,w,h);	
		// Frame positions use playerSprite's width, so opponentSprite must be laid out at that same
		// width.
		arg0.drawImage(opponentSprite, a - ((c * w) % playerSprite.getWidth()), b - ((c * w / playerSprite.getWidth()) * h), Graphics.TOP | Graphics.LEFT);
		arg0.setClip(destX, destY, loader.getFrameSize(), loader.getFrameSizeAlt());
		
		if (mode == MODE_TURN) {
				
			if ((frame / 6) % 2 == 1) {
					
				arg0.setColor(128, 128, 128);
				int d = tileImages[0].getWidth();
				int e = tileImages[0].getHeight();

				arg0.drawRect(destX + loader.getLeftChoiceX() - 1, destY + loader.getLeftChoiceY() - 1, d + 1, e + 1);
				arg0.drawRect(destX + loader.getRightChoiceX() - 1, destY + loader.getRightChoiceY() - 1, d + 1, e + 1);
			}
				
			arg0.drawImage(tileImages[leftChoice], destX + loader.getLeftChoiceX(), destY + loader.getLeftChoiceY(), Graphics.TOP | Graphics.LEFT);
			arg0.drawImage(tileImages[rightChoice], destX + loader.getRightChoiceX(), destY + loader.getRightChoiceY(), Graphics.TOP | Graphics.LEFT);
		} else if (mode == MODE_PLAYER_WINS) {
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() / 2, 255, 255, 255, GameMIDlet.getExtraString(5), Graphics.BOTTOM | Graphics.HCENTER);
		} else if (mode == MODE_PLAYER_LOSES) {
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() / 2, 255, 255, 255, GameMIDlet.getExtraString(6), Graphics.BOTTOM | Graphics.HCENTER);
		} else if (mode == MODE_TIME_OUT) {
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() / 2, 255, 255, 255, GameMIDlet.getExtraString(7), Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		if (mode == MODE_CHOSEN || mode == MODE_PLAY || mode == MODE_OPPONENT_PLAY) {
			drawLabel(arg0, destX + loader.getFrameSize() / 2, destY + loader.getFrameSizeAlt() - 2, 255, 255, 255, GameMIDlet.getExtraString(8), Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			int v = score;
			
			if (score < 0) {
				score = 0;
			}
			
			// Draws the score as four digits at the loader's score position.
			drawNumber(arg0, destX + loader.getScoreX(), destY + loader.getScoreY(), numberImages, loader.getNumberWidth(), 4, v);
		}
		
		if (mode == MODE_TURN) {
			arg0.setClip(destX, destY, loader.getFrameSize(), loader.getFrameSizeAlt());
			arg0.setColor(255, 255, 255);
			
			// The bar shrinks linearly. With timerWidth 60, timeLimit 7500 and idleTime 2500, it
			// is 40 wide.
			int width = loader.getTimerWidth() * (timeLimit - idleTime) / timeLimit;
			int height = loader.getTimerHeight();
			
			arg0.fillRect(destX + loader.getTimerX(), destY + loader.getTimerY(), width, height);
		}
	}
	
	/**
	 * Offers the two colours neither side holds. leftChoice is the lowest free index; rightChoice
	 * is the lowest free one from 1 up other than leftChoice. With playerColor 0 and opponentColor
	 * 2 this gives 1 and 3. A choice whose conditions all fail keeps its previous value.
	 */
	private void chooseTiles() {
	
		if (playerColor != 0 && opponentColor != 0) {
			leftChoice = CHOICE_0;
		}
		else if (playerColor != 1 && opponentColor != 1) {
			leftChoice = CHOICE_1;
		}
		else if (playerColor != 2 && opponentColor != 2) {
			leftChoice = CHOICE_2;
		} 
		else if (playerColor != 3 && opponentColor != 3) {
			leftChoice = CHOICE_3;
		}
		
		if (playerColor != 1 && opponentColor != 1 && leftChoice != 1) {
			rightChoice = CHOICE_1;
		}
		else if (playerColor != 2 && opponentColor != 2 && leftChoice != 2) {
			rightChoice = CHOICE_2;
		} 
		else if (playerColor != 3 && opponentColor != 3 && leftChoice != 3) {
			rightChoice = CHOICE_3;
		} 	
	}
	
	/**
	 * Renders the whole board into boardImage: background, one tile per cell in row-major order,
	 * then 1 px black borders between unlike neighbours where either side is owned. Borders sit on
	 * the last pixel column or row of the left or upper cell.
	 */
	private void drawGrid(Graphics arg0) {
		if (background != null) {
			arg0.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		int[] grid = board.getCells();
		
		int w = 0;
		int h = loader.getBoardTop();
		for (int i = 0; i < rows; i++) {
			int a = loader.getBoardLeft();
			
			for (int j = 0; j < columns; j++) {
				arg0.drawImage(tileImages[grid[w]], a, h, Graphics.TOP | Graphics.LEFT);
				a += tileImages[0].getWidth();
				w++;
			}
			
			h += tileImages[0].getHeight();
		}
		
		int w0 = tileImages[0].getWidth() - 1;
		int h0 = tileImages[0].getHeight() - 1;
		int color1 = playerColor + choiceCount;
		int color2 = opponentColor + choiceCount;
		
		arg0.setColor(0, 0, 0);
		w = tileImages[0].getWidth();
		h = tileImages[0].getHeight();
		int v = loader.getBoardTop();
		
		for (int i = 0; i < rows; i++) {
			int b = i * columns;
			int a = loader.getBoardLeft();
			
			for (int j = 0; j < columns - 1; j++) {
				int cell1 = grid[b];
				int cell2 = grid[b + 1];
	
				if (cell1 == color1 || cell2 == color1 || cell1 == color2 || cell2 == color2) {
					if (cell1 != cell2) {
						arg0.fillRect(a + w0, v, 1, h);
					}
				}
				
				a += w;
				b += 1;
			}
			
			v += h;
		}
		
		v = loader.getBoardTop();
		
		for (int i = 0; i < rows - 1; i++) {
			int b = i * columns;
			int a = loader.getBoardLeft();
			
			for (int j = 0; j < columns; j++) {
				int cell1 = grid[b];
				int cell2 = grid[b + columns];
	
				if (cell1 == color1 || cell2 == color1 || cell1 == color2 || cell2 == color2) {
					if (cell1 != cell2) {
						arg0.fillRect(a, v + h0, w, 1);
					}
				}
				
				a += w;
				b += 1;
			}
			
			v += h;
		}
	}
	
	/**
	 * Incremental form of drawGrid for one value. It redraws only the cells holding that value and
	 * the borders between them and any unlike neighbour, so boardImage stays current after a fill
	 * without a full redraw.
	 */
	private void drawHighlight(Graphics arg0, int color) {
		
		int[] grid = board.getCells();
		
		arg0.setColor(0, 0, 0);
		int w = tileImages[0].getWidth();
		int h = tileImages[0].getHeight();
		int w0 = 0;
		int h0 = loader.getBoardTop();
		
		for (int i = 0; i < rows; i++) {
			int a = loader.getBoardLeft();
			
			for (int j = 0; j < columns; j++) {
				int cell = grid[w0];
	
				if (cell == color) {
					arg0.drawImage(tileImages[cell], a, h0, Graphics.TOP | Graphics.LEFT);
				}
				
				a += w;
				w0++;
			}

			h0 += h;
		}
		
		h0 = loader.getBoardTop();
		
		// cell1 carries the previous column's value along the row, so each pair needs only one new
		// array read.
		for (int i = 0; i < rows; i++) {
			int b = i * columns;
			int cell1 = grid[b];
			int a = loader.getBoardLeft() + w - 1;
			
			for (int j = 0; j < columns - 1; j++) {
				int cell2 = grid[b + 1];
	
				if (cell1 == color || cell2 == color) {
					if (cell1 != cell2) {
						arg0.fillRect(a, h0, 1, h);
					}
				}
								
				cell1 = cell2;
				a += w;
				b += 1;
			}
			
			h0 += h;
		}
		
		int v = loader.getBoardTop() + h - 1;
		
		for (int i = 0; i < rows - 1; i++) {
			int b = i * columns;
			int a = loader.getBoardLeft();
			
			for (int j = 0; j < columns; j++) {
				int cell1 = grid[b];
				int cell2 = grid[b + columns];
	
				if (cell1 == color || cell2 == color) {
					if (cell1 != cell2) {
						arg0.fillRect(a, v, w, 1);
					}
				}
				
				a += w;
				b += 1;
			}

			v += h;
		}
	}
	
	/**
	 * Draws len digits right to left, starting at the rightmost slot. source needs at least 11
	 * images, because leading zero positions use index 10. With 305 and len 4, the images are 5,
	 * 0, 3 and then 10.
	 */
	private void drawNumber(Graphics arg0, int destX, int destY, Image[] source, int charWidth, int len, int number) {
		
		destX = destX + (len - 1) * charWidth;
		
		for (int i = 0; i < len; i++) {
			int a = number % 10;
			number /= 10;
			// A zero at i = 0 is always drawn as 0, so a score of 0 still shows one digit.
			if (a == 0 && i != 0 && number == 0) {
				a = 10;
			}
			arg0.drawImage(source[a], destX, destY, Graphics.TOP | Graphics.LEFT);
			destX -= charWidth;
		}
	}
	
	/**
	 * Picks the opponent's next colour, excluding left and right (the colours both sides hold). x,
	 * y, offset and dir pass through to board.countMoves.
	 */
	private int pickMove(int threshold, int left, int right, int x, int y, int offset, int dir) {
		// The absolute value of nextInt()%100 lies in 0..99, so a threshold of 60 gives random
		// moves on 61 rolls in 100, and 0 on one roll in 100.
		int randomNumber = random.nextInt() % 100;
		if (randomNumber < 0) {
			randomNumber = -randomNumber;
		}
		
		// choose a random move--result is an integer in [0, choiceCount-1]
		if (randomNumber <= threshold) {
			int x1 = random.nextInt() % choiceCount;
			if (x1 < 0) {
				x1 = -x1;
			}
			// Steps forward around the colours past held ones. With four colours and two of them
			// held, at most two steps are needed.
			while (x1 == left || x1 == right) {
				x1 = (x1 + 1) % choiceCount;
			}
			return x1;
		}
		
		// choose a move that does best on the grid--result is an integer in [0, choiceCount-1]
		else {
			// Keeps the first colour with the highest countMoves value, so ties go to the lower
			// index.
			int probe = -1;
			int probe0 = -1;
			for (int i = 0; i < choiceCount; i++) {
				if (i != left && i != right) {
					int probeNew = board.countMoves(x, y, i, offset, dir);
					if (probeNew > probe) {
						probe = probeNew;
						probe0 = i;
					}
				}
			}
			return probe0;
		}
	}
	
	/**
	 * Bonus-level pick. On a roll of 0 it plays a random free colour. Otherwise it takes the free
	 * colour whose nearestMarkedDistance to (x2, y2) is smallest, ties going to the lower index.
	 */
	private int pickMoveScored(int left, int right, int x, int y, int offset, int dir, int x2, int y2) {
		// choose a move that does best on the grid--result is an integer in [0, choiceCount-1]
		int randomNumber = random.nextInt() % 100;
		if (randomNumber < 0) {
			randomNumber = -randomNumber;
		}
		
		if (randomNumber == 0) {
			int x1;
			
			do {
				x1 = random.nextInt() % choiceCount;
				if (x1 < 0) {
					x1 = -x1;
				}
			}
			while (x1 == left || x1 == right);
			
			return x1;
		}
		
		int probe = -1;
		int probe0 = -1;
		for (int i = 0; i < choiceCount; i++) {
			if (i != left && i != right) {
				// A smaller value is better here, unlike pickMove's count. The -1 start marks that
				// no candidate has been seen yet.
				int probeNew = board.nearestMarkedDistance(x, y, i, offset, dir, x2, y2);
				
				if (probe == -1 || probeNew < probe) {
					probe = probeNew;
					probe0 = i;
				}
			}
		}
		
		return probe0;
	}
	
	/**
	 * True from start until tickEnd finishes the end screen.
	 */
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Becomes true at the same moment isPlaying becomes false. getResult is final from then on.
	 */
	public boolean isReady() {
		return finished;
	}
}
