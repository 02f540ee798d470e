/**
 * Default game-screen hooks: setLevel ignores its value, scores print as plain decimals, and
 * hiding a started, unpaused screen shows the menu.
 */
public class BaseGameScreen extends AmoebaCanvas
{
	public void setLevel(int level)
	{
	}
	
	public String formatScore(int score)
	{
		return ""+score;
	}
	
    public boolean canContinue()
    {
    	return true;
    }

    public void hideNotify()
    {
		boolean shouldShowMenu=started && !isPaused();
		super.hideNotify();
		if (shouldShowMenu)
		 showMenu();    		
    }

}
