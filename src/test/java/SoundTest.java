/*
 * Checks the menu's sound entry on the held MIDlet. Choosing it relabels the entry, swaps the
 * sound command on the game canvas as well, stops the title tune and keeps it stopped, and writes
 * the setting to byte 1 of AppData record 1. savedSound reads that byte directly from the record
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** Job 5: the sound entry. */
public class SoundTest
{
	static byte savedSound() throws Exception
	{
		RecordStore store=RecordStore.openRecordStore("AppData",false);
		byte sound=store.getRecord(1)[1];
		store.closeRecordStore();
		return sound;
	}

	@Test
	public void soundEntryFlipsOnBothCanvasesStopsTheTunesAndIsSaved() throws Exception
	{
		Phone.start();
		Phone.hold();
		// A 4000 ms frame takes the title canvas past its splash, and the title tune starts.
		Phone.menu.onFrame(4000,0);
		Sound title=(Sound)Phone.field(SoundManager.class,"titleMusic");
		assertNotEquals(Sound.SOUND_STOPPED,title.getState());
		// The game canvas's own command list, used to show that the switch reaches a second
		// canvas.
		Vector<?> gameCommands=(Vector<?>)Phone.field(Phone.game,"commands");

		List list=Phone.menuOf(Phone.menu);
		Phone.choose(Phone.menu,"Sound: on");
		// The same List object is relabelled in place.
		assertEquals("Sound: off",list.getString(1));
		assertTrue(gameCommands.contains(AmoebaCanvas.soundOffCommand));
		assertFalse(gameCommands.contains(AmoebaCanvas.soundOnCommand));
		assertEquals(Sound.SOUND_STOPPED,title.getState());
		// While sound is off, asking for the title tune leaves it stopped.
		SoundManager.playTitleMusic();
		assertEquals(Sound.SOUND_STOPPED,title.getState());
		assertEquals(0,savedSound());

		// Choosing the relabelled entry turns sound back on and saves 1.
		Phone.choose(Phone.menu,"Sound: off");
		assertEquals("Sound: on",list.getString(1));
		assertTrue(gameCommands.contains(AmoebaCanvas.soundOnCommand));
		SoundManager.playTitleMusic();
		assertNotEquals(Sound.SOUND_STOPPED,title.getState());
		assertEquals(1,savedSound());
	}
}
