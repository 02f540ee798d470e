/*
 * Stand-in for the phone's Nokia UI API class of this name, which no registry serves. The
 * emulator has no backlight, so there is nothing to drive.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int light, int level)
	{
	}
}
