/*
 * Stand-in for the phone's Nokia UI API class of this name, which no registry serves. It keeps
 * the tune's playing or stopped state and plays no audio.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE=1;
	public static final int SOUND_STOPPED=1;
	private static final int SOUND_PLAYING=0;

	private int state=SOUND_STOPPED;

	public Sound(byte [] data,int format)
	{
	}

	public void play(int loops)
	{
		state=SOUND_PLAYING;
	}

	public void stop()
	{
		state=SOUND_STOPPED;
	}

	public int getState()
	{
		return state;
	}
}
