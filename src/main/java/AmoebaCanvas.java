/*
 * Base full-screen game canvas with a frame timer, pause handling, a soft-key menu and a stored
 * sound setting. setMidlet must come before initialize, which loads or creates the save record,
 * builds the shared static commands once and queues them; start then resets the timer. gameLoop
 * runs one frame per call: it measures the elapsed time, folds it into a rolling average, passes
 * both to onFrame and repaints while this canvas is current. Soft keys open a List built from the
 * command Vector, and a selection is forwarded to the listener given to setCommandListener. The
 * empty methods are hooks for subclasses.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class AmoebaCanvas extends FullCanvas implements CommandListener {
	private boolean paused = true;
	protected GameMIDlet midlet;
	boolean started = false;
	/**
	 * Running sums of capped frame times, one per slot; a slot is read and zeroed when sampleIndex
	 * reaches it, so in steady state it holds the last five deltas.
	 */
	private int[] samples = new int[5];
	private int average = 20;
	private int sampleIndex;
	private int baseValue = 20;
	/**
	 * Upper bound in milliseconds for one frame's delta, so a stall counts as at most 500.
	 */
	private int maxDelta = 500;
	/**
	 * Total of capped deltas since the last reset, passed to onFrame.
	 */
	private int elapsed;
	static Command playCommand;
	static Command continueCommand;
	static Command helpCommand;
	static Command quitCommand;
	static Command backCommand;
	static Command aboutCommand;
	static Command soundOnCommand;
	static Command soundOffCommand;
	static Command highScoresCommand;
	static Command okCommand;
	/**
	 * Sound byte the menu currently shows; updateCommands compares it with saveData[1] to detect a
	 * toggle.
	 */
	byte soundState;
	/**
	 * Shared by all instances; read only when updateCommands runs.
	 */
	static boolean continueEnabled = false;
	private List commandList;
	/**
	 * Commands are kept here instead of on the canvas; row i of commandList maps to element i.
	 */
	private Vector commands;
	private Command resumeCommand;
	private CommandListener commandListener;
	private Image softkeyImage;

	public AmoebaCanvas() {
	}

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public void initialize(Object state) throws Exception {
		// Per-instance back command attached only to the menu List, so leaving the menu returns to
		// the canvas through commandAction.
		resumeCommand = new Command(midlet.getString(5), Command.BACK, 2);
		commandList = new List("Amoebas", Choice.IMPLICIT);
		commandList.addCommand(resumeCommand);
		commandList.setCommandListener(this);
		commands = new Vector();

		// The commands and save bytes are static, so the record store is read and the commands are
		// built only on the first initialize of any instance.
		if (playCommand == null) {
			RecordStore recordStore;
			try {
				// Created if absent; an empty store gets the default bytes as its first record,
				// which RMS numbers 1, and otherwise record 1 replaces the defaults. Any failure
				// is printed and the defaults stay.
				recordStore = RecordStore.openRecordStore("AppData", true);
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(saveData, 0, saveData.length);
				}
				else {
					saveData = recordStore.getRecord(1);
				}
				recordStore.closeRecordStore();
				recordStore = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Index 1 of the save bytes is the sound flag, 1 meaning on.
			SoundManager.setSoundEnabled(saveData[1] == 1);
			soundState = saveData[1];
			okCommand = new Command(midlet.getString(4), Command.OK, 1);
			backCommand = new Command(midlet.getString(5), Command.BACK, 2);
			continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			playCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
			highScoresCommand = new Command(midlet.getString(2), Command.SCREEN, 5);
			helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
			soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
			soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
			aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
			quitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
		}

		// addCommand sorts by priority, so the menu order comes from the priorities and not from
		// this call order.
		this.addCommand(playCommand);
		this.addCommand(helpCommand);
		this.addCommand(highScoresCommand);
		if (saveData[1] == 1) {
			this.addCommand(soundOnCommand);
		}
		else {
			this.addCommand(soundOffCommand);
		}

		soundState = saveData[1];
		if (aboutCommand != null) {
			this.addCommand(aboutCommand);
		}

		this.addCommand(quitCommand);
		// Loaded once per instance; a missing resource makes createImage throw out of initialize.
		if (softkeyImage == null) {
			softkeyImage = Image.createImage("/softkey.png");
		}

	}

	public void paintGame(Graphics g) {
	}

	public void keyDown(int keyCode, int action) {
	}

	public void keyUp(int keyCode, int action) {
	}

	public void keyHeld(int keyCode, int action) {
	}

	public void start() {
		this.updateCommands();
		this.started = true;
		this.paused = false;
		this.reset();
		// Starting the clock here makes the first delta cover only the time since start.
		this.lastTime = System.currentTimeMillis();
	}

	/**
	 * The sums start again from zero, then slot j receives baseValue (5 - j) times, giving
	 * {100, 80, 60, 40, 20} for baseValue 20.
	 */
	private void reset() {
		this.elapsed = 0;
		this.sampleIndex = 0;
		this.samples = new int[this.samples.length];

		for(int i = this.samples.length - 1; i >= 0; --i) {
			for(int j = i; j >= 0; --j) {
				this.samples[j] += this.baseValue;
			}
		}

		this.average = this.baseValue;
	}

	// Rolling average of frame times over the sample window, with each step capped at maxDelta.
	private void update(int delta) {
		// Example: a 3000 ms stall is counted as 500.
		delta = delta > this.maxDelta ? this.maxDelta : delta;
		this.elapsed += delta;

		for(int i = 0; i < this.samples.length; ++i) {
			this.samples[i] += delta;
		}

		// Integer division over the slot's sum; after reset with baseValue 20 and a first delta of
		// 20, slot 0 holds 100 + 20, giving 24.
		int avg = this.samples[this.sampleIndex] / this.samples.length;
		this.samples[this.sampleIndex] = 0;
		this.sampleIndex = (this.sampleIndex + 1) % this.samples.length;
		this.average = avg;
	}

	public void pause() {
		if (!this.paused) {
			this.paused = true;
		}

	}

	public void resume() {
		this.paused = false;
		this.started = true;
		this.updateCommands();
		// Restarting the clock keeps the paused interval out of the next delta.
		this.lastTime = System.currentTimeMillis();
	}

	public void stop() {
		this.started = false;
		this.paused = false;
	}

	public void onEnd() {
	}

	/**
	 * Default save bytes, replaced by record 1 when the store already holds one; the field shares
	 * its name with the saveData method, which Java allows.
	 */
	static byte[] saveData = new byte[]{1, 1, 1};

	public void saveData() {
		try {
			// Opens without creating, so if the store was never created the write fails and is
			// only printed. Only record 1 is written.
			RecordStore recordStore = RecordStore.openRecordStore("AppData", false);
			recordStore.setRecord(1, saveData, 0, saveData.length);
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onFrame(int average, int elapsed) {
	}

	public boolean isPaused() {
		return this.paused;
	}

	public boolean isReady() {
		return true;
	}

	public void paint(Graphics g) {
		if (this.started) {
			this.paintGame(g);
		}
		else {
			// Before start the screen is cleared to black on colour displays and to white on
			// others.
			if (Display.getDisplay(this.midlet).isColor()) {
				g.setColor(0, 0, 0);
			}
			else {
				g.setColor(255, 255, 255);
			}

			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		// The clip is reset so one left by paintGame cannot cut off the soft-key image.
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// Anchored by its bottom-left corner, 2 pixels in from the left and 1 pixel above the
		// bottom edge.
		g.drawImage(this.softkeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		// -6 and -7 are the soft keys and only open the menu. -5 is reported as key '5' with
		// game action FIRE.
		if (keyCode != -7 && keyCode != -6) {
			if (keyCode == -5) {
				this.keyDown(KEY_NUM5, FIRE);
			}
			else {
				this.keyDown(keyCode, this.getGameAction(keyCode));
			}
		}
		else {
			this.showMenu();
		}

	}

	protected void keyReleased(int keyCode) {
		// Same mapping as keyPressed, but soft-key releases and repeats are ignored.
		if (keyCode != -7 && keyCode != -6) {
			if (keyCode == -5) {
				this.keyUp(KEY_NUM5, FIRE);
			}
			else {
				this.keyUp(keyCode, this.getGameAction(keyCode));
			}
		}

	}

	protected void keyRepeated(int keyCode) {
		if (keyCode != -7 && keyCode != -6) {
			if (keyCode == -5) {
				this.keyHeld(KEY_NUM5, FIRE);
			}
			else {
				this.keyHeld(keyCode, this.getGameAction(keyCode));
			}
		}

	}

	public void hideNotify() {
		// Hiding the canvas, for example when the menu List is shown, pauses a running game.
		if (this.started && !this.isPaused()) {
			this.pause();
		}

	}

	public void showNotify() {
		// Any paused state is lifted here, including one set by a direct pause call.
		if (this.started && this.isPaused()) {
			this.resume();
		}

	}

	private long lastTime;

	public void gameLoop() {
		try {
			if (!this.isPaused()) {
				long newTime = System.currentTimeMillis();
				// The difference is cast to int, and update then caps it at maxDelta.
				int delta = (int)(newTime - this.lastTime);
				this.update(delta);
				this.lastTime = newTime;
				this.onFrame(this.average, this.elapsed);
				// While another screen is current and the game is not paused, timing and onFrame
				// still run but the repaint is replaced by a 100 ms sleep.
				if (Display.getDisplay(this.midlet).getCurrent() == this) {
					this.repaint();
					this.serviceRepaints();
				}
				else {
					Thread.sleep(100L);
				}
			}
			else {
				Thread.sleep(100L);
			}

			// A 1 ms sleep on every path yields to other threads; any exception, including an
			// interrupt, is printed and the frame ends.
			Thread.sleep(1L);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The sound entry is swapped in place so it keeps its menu position. The continue command is
	 * removed first, so it appears at most once and only while continueEnabled is set.
	 */
	void updateCommands() {
		// A mismatch means the menu still shows the old sound entry. Example: soundState 1 and
		// saveData[1] 0 swaps soundOnCommand for soundOffCommand.
		if (this.soundState != saveData[1]) {
			if (this.soundState == 1) {
				this.replaceCommand(soundOnCommand, soundOffCommand);
			}
			else {
				this.replaceCommand(soundOffCommand, soundOnCommand);
			}

			this.soundState = saveData[1];
		}

		this.removeCommand(continueCommand);
		if (continueEnabled) {
			this.addCommand(continueCommand);
		}

	}

	/**
	 * Takes effect the next time updateCommands runs, from start, resume or showMenu.
	 */
	public static void setContinueEnabled(boolean state) {
		continueEnabled = state;
	}

	// Commands are kept in a private list ordered by priority and shown in a menu screen.
	public void addCommand(Command command) {
		// Overrides Displayable.addCommand, so nothing reaches the system command bar; the Vector
		// exists only after initialize. Duplicates are ignored, and a new command goes before the
		// first one of strictly greater priority, so equal priorities keep call order. Example:
		// priorities 1, 2, 5 plus a new 3 give 1, 2, 3, 5.
		if (!this.commands.contains(command)) {
			int index = -1;

			for(int i = 0; i < this.commands.size(); ++i) {
				if (((Command)this.commands.elementAt(i)).getPriority() > command.getPriority()) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				this.commands.addElement(command);
			}
			else {
				this.commands.insertElementAt(command, index);
			}

		}
	}

	public void replaceCommand(Command oldCommand, Command newCommand) {
		int index = -1;

		for(int i = 0; i < this.commands.size(); ++i) {
			// Matched by identity; the List row is relabelled only while the menu is filled, and
			// its rows follow the Vector order.
			if (this.commands.elementAt(i) == oldCommand) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			this.commands.setElementAt(newCommand, index);
			if (this.commandList.size() > 0) {
				this.commandList.set(index, newCommand.getLabel(), null);
			}
		}

	}

	public void removeCommand(Command command) {
		// The List is not touched; the change shows on the next showMenu.
		this.commands.removeElement(command);
	}

	public void setCommandListener(CommandListener listener) {
		// Replaces the Displayable listener; menu selections go here, and a selection with none
		// set throws NullPointerException.
		this.commandListener = listener;
	}

	public void showMenu() {
		Display display = Display.getDisplay(this.midlet);
		// Does nothing while the menu is already shown. The rows are rebuilt from the Vector each
		// time so row indexes match element indexes for commandAction.
		if (display.getCurrent() != this.commandList) {
			this.updateCommands();
			if (this.commandList.size() > 0) {
				for(; this.commandList.size() > 0; this.commandList.delete(0)) {
				}
			}

			for(int i = 0; i < this.commands.size(); ++i) {
				this.commandList.append(((Command)this.commands.elementAt(i)).getLabel(), null);
			}

			display.setCurrent(this.commandList);
		}
	}

	public void onResumeGame() {
	}

	public void commandAction(Command command, Displayable source) {
		// && binds tighter than ||, so the resume command is handled from any source and SELECT
		// only from the menu List.
		if (source == this.commandList && command == List.SELECT_COMMAND || command == this.resumeCommand) {
			if (command == this.resumeCommand) {
				this.onResumeGame();
				// Returns to the canvas, then empties the List so replaceCommand stops relabelling
				// stale rows.
				Display.getDisplay(this.midlet).setCurrent(this);

				while(this.commandList.size() > 0) {
					this.commandList.delete(0);
				}
			}
			else {
				// The chosen Command is passed with this canvas as the source; the current screen
				// is not changed here.
				this.commandListener.commandAction((Command)this.commands.elementAt(this.commandList.getSelectedIndex()), this);
			}
		}

	}
}
