/*
 * Sets light 0 through DeviceControl to level 100 (on) or 0 (off).
 */
import com.nokia.mid.ui.DeviceControl;

public class BacklightControl
{
	public static void turnLightsOn()
	{
		DeviceControl.setLights(0,100);
	}
	
	public static void turnLightsOff()
	{
		DeviceControl.setLights(0,0);		
	}
}
