/*
 * Stand-in for the phone's Nokia UI API class of this name, which no registry serves: a Canvas
 * that puts itself in full-screen mode, so the game draws the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
