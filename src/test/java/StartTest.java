/*
 * Checks the title canvas of the held MIDlet, from the splash to the menu, help and about screens.
 * centreAfterFrame advances the canvas by a given time, paints it into an off-screen image and
 * reads the centre pixel, so the splash, black and title phases are told apart by colour. The
 * tests run in name order. open shows a menu entry's form, returns to the menu with Back, and
 * hands the form's text back as a new form's title, so a caller reads it with getTitle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

/** Jobs 1 to 4: start, menu, help and about, on the title canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	/**
	 * RGB colours expected at the screen centre: black, the splash and the title.
	 */
	static final int BLACK=0x000000, SPLASH=0xc8c8c8, TITLE=0x3ca03c;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		Phone.hold();
	}

	static int centreAfterFrame(int millis)
	{
		Phone.menu.onFrame(millis,0);
		Image image=Image.createImage(Phone.menu.getWidth(),Phone.menu.getHeight());
		Phone.menu.paint(image.getGraphics());
		int [] rgb=new int[1];
		image.getRGB(rgb,0,1,Phone.menu.getWidth()/2,Phone.menu.getHeight()/2,1,1);
		// Masks off the alpha byte so only the RGB value is compared.
		return rgb[0]&0xffffff;
	}

	static Form open(String entry) throws Exception
	{
		List list=Phone.menuOf(Phone.menu);
		Phone.choose(Phone.menu,entry);
		Phone.waitFor(() -> Phone.current() instanceof Form,3000);
		Form form=(Form)Phone.current();
		assertEquals(entry,form.getTitle());
		String text=((StringItem)form.get(0)).getText();
		Phone.menu.commandAction(AmoebaCanvas.backCommand,form);
		assertTrue("Back returns to the menu",Phone.waitFor(() -> Phone.current()==list,3000));
		return new Form(text);
	}

	@Test
	public void job1_startShowsSplashThenTitleAndStartsTheTuneOnce() throws Exception
	{
		assertEquals("New game",Phone.midlet.getString(10));
		assertEquals("Easy",GameMIDlet.getExtraString(1));
		Sound title=(Sound)Phone.field(SoundManager.class,"titleMusic");

		// The frames add up as follows: black at 500 ms, splash at 1500, black again at 3500, and
		// the title at 4000, when the tune starts.
		Phone.menu.resetSplashTimer();
		assertEquals(BLACK,centreAfterFrame(500));
		assertEquals(SPLASH,centreAfterFrame(1000));
		assertEquals(BLACK,centreAfterFrame(2000));
		assertEquals(Sound.SOUND_STOPPED,title.getState());
		assertEquals(TITLE,centreAfterFrame(500));
		assertNotEquals(Sound.SOUND_STOPPED,title.getState());

		SoundManager.stopSound();
		// After the tune is stopped, a later frame does not start it again.
		Phone.menu.onFrame(20,0);
		assertEquals(Sound.SOUND_STOPPED,title.getState());
	}

	@Test
	public void job2_menuOpensFiveSecondsAfterTheSplashOrAtAnyKey() throws Exception
	{
		// Clears any splash that an earlier test left on screen before the timer is reset.
		if (Phone.field(Phone.menu,"splashImage")!=null)
			Phone.menu.onFrame(4000,0);
		Phone.menu.resetSplashTimer();
		List list=(List)Phone.field(Phone.menu,"commandList");
		int millis=0;
		// Steps 20 ms at a time until the menu list has entries; it must open at 5000 ms, give or
		// take one step.
		while (list.size()==0 && millis<6000)
		{
			Phone.menu.onFrame(20,0);
			millis+=20;
		}
		assertEquals(5000,millis,20);
		assertTrue(Phone.waitFor(() -> Phone.current()==list,3000));
		assertArrayEquals(new String[] {"New game","Sound: on","High scores","Help","About","Exit"},Phone.labels(list));

		// The resume command returns to the title, and reopening the menu shows the same list.
		Phone.menu.commandAction((Command)Phone.field(Phone.menu,"resumeCommand"),list);
		assertTrue("Back returns to the title",Phone.waitFor(() -> Phone.current()==Phone.menu,3000));
		assertSame(list,Phone.menuOf(Phone.menu));
	}

	@Test
	public void job3_helpShowsTheHelpText() throws Exception
	{
		// The help text is the first UTF string in /en.hlp.
		DataInputStream help=new DataInputStream(getClass().getResourceAsStream("/en.hlp"));
		assertEquals(help.readUTF(),open("Help").getTitle());
	}

	@Test
	public void job4_aboutShowsTheVersion() throws Exception
	{
		assertTrue(open("About").getTitle().startsWith("Amoebas v1.2.6"));
	}

	static String[] reopenMenu() throws Exception
	{
		if (Phone.current() instanceof List)
			Phone.menu.commandAction((Command)Phone.field(Phone.menu,"resumeCommand"),Phone.current());
		Phone.waitFor(() -> Phone.current()==Phone.menu,3000);
		return Phone.labels(Phone.menuOf(Phone.menu));
	}

	@Test
	public void rulesCommandsKeepPriorityOrderAndContinueOnlyWhileBackIsEnabled() throws Exception
	{
		// Extra is added twice at priority 3 but is listed once, between Sound and High scores;
		// enabling Continue puts it at the top.
		Command extra=new Command("Extra",Command.SCREEN,3);
		Phone.menu.addCommand(extra);
		Phone.menu.addCommand(extra);
		AmoebaCanvas.setContinueEnabled(true);
		assertArrayEquals(new String[] {"Continue","New game","Sound: on","Extra","High scores","Help","About","Exit"},reopenMenu());

		// With Extra removed and Continue turned off, the menu goes back to its six entries.
		Phone.menu.removeCommand(extra);
		AmoebaCanvas.setContinueEnabled(false);
		assertArrayEquals(new String[] {"New game","Sound: on","High scores","Help","About","Exit"},reopenMenu());
	}
}
