/*
 * Loads three tone sounds into static fields when the MIDlet starts and plays them on request.
 * Playing only happens while sound is enabled, and the sound last started is kept in currentSound
 * so stopSound and disabling can stop it.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{
	private static boolean soundEnabled=true;
	private static Sound titleMusic;
	private static Sound happyEndMusic;
	private static Sound sadEndMusic;	
	private static Sound currentSound=null;

	private static Sound loadSound(MIDlet game,String path,byte [] smallBuffer) throws Exception
	{
		InputStream stream=game.getClass().getResourceAsStream(path);
		DataInputStream input=new DataInputStream(stream);

		// One read of at most 1000 bytes; exactly the bytes read are copied into a buffer of that
		// size for the Sound.
		int len=input.read(smallBuffer);

		byte [] soundBuffer=new byte[len];
		System.arraycopy(smallBuffer,0,soundBuffer,0,soundBuffer.length);
		
		Sound sound=new Sound(soundBuffer,Sound.FORMAT_TONE);
		
		input.close();
		
		return sound;
    }

	
	
	public static void loadSounds(MIDlet game)
	{
		try
		{
			// One scratch buffer serves all three loads, which is fine because each load copies
			// its bytes out.
			byte [] smallBuffer=new byte[1000];
			
			titleMusic=loadSound(game,"/title.ott",smallBuffer);

			happyEndMusic=loadSound(game,"/happyend.ott",smallBuffer);

			sadEndMusic=loadSound(game,"/sadend.ott",smallBuffer);
						
		}
		catch (Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	public static void releaseSounds()
	{
	}
	
	public static void stopSound()
	{
		if (currentSound!=null)
		{
			currentSound.stop();
			currentSound=null;
		}
	}
	
	public static void setSoundEnabled(boolean enable)
	{
		soundEnabled=enable;
		if (!enable)
		{
			// Disabling stops the current sound but keeps currentSound, so a later stopSound still
			// refers to it.
			if (currentSound!=null)
				currentSound.stop();
		}
	}
	
	public static void playTitleMusic()
	{
        if (soundEnabled)
        {
			// Title music starts only when it is stopped, so repeated calls do not restart it.
			if (titleMusic.getState()==Sound.SOUND_STOPPED)
			   titleMusic.play(1);
			currentSound=titleMusic;
		}
	}

	public static void playHappyEndMusic()
	{
        if (soundEnabled)
        {
			happyEndMusic.play(1);
			currentSound=happyEndMusic;
        }
	}

	public static void playSadEndMusic()
	{
        if (soundEnabled)
        {
			sadEndMusic.play(1);
			currentSound=sadEndMusic;
		}
	}	

}
