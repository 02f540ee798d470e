/*
 * Loads images from resource paths, slices two horizontal strips into equal-width frames, and
 * returns fixed layout values (positions, sizes, board grid, font) that callers read instead of
 * their own constants. Nothing is cached, so each load call reads its resource again and returns
 * new images.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader
{
	private Image loadImage(String name) throws Exception
	{
		// Image.createImage throws when the resource cannot be read, so every load method passes
		// that exception on to its caller.
		return Image.createImage(name);
	}	

	public Image loadEasyAmoeba() throws Exception
	{
		return loadImage("/rightamoebaeasy.png");
	}

	public Image loadMedAmoeba() throws Exception
	{
		return loadImage("/rightamoebamed.png");
	}

	public Image loadHardAmoeba() throws Exception
	{
		return loadImage("/rightamoebahard.png");
	}

	public Image loadBonusAmoeba() throws Exception
	{
		return loadImage("/rightamoebabonus.png");
	}

	public Image loadLeftAmoeba() throws Exception
	{
		return loadImage("/leftamoeba.png");		
	}

	public Image [] loadNumberImages() throws Exception
	{
		Image combined=null;

		combined=loadImage("/numbers.png");

    	int xPos=0;
    	// Fourteen frames of 10 pixels each, so the strip must be at least 140 pixels wide; frame
    	// 3, for example, is copied by drawing the strip at x=-30 onto a 10-pixel-wide mutable
    	// image.
    	Image [] images=new Image[14];

    	for (int i=0;i<images.length;i++)
		{
        	// The slice width and the step added to xPos both come from getNumberWidth, so they
        	// stay equal if the width changes.
        	images[i]=Image.createImage(getNumberWidth(),combined.getHeight());
        	images[i].getGraphics().drawImage(combined,-xPos,0,Graphics.TOP|Graphics.LEFT);
        	xPos+=getNumberWidth();
    	}
    	
    	return images;
	}
	
	public int getNumberWidth()
	{
		return 10;
	}

	public Image [] loadTileImages() throws Exception
	{
		Image combined=null;

		combined=loadImage("/tiles.png");

    	int xPos=0;
    	// Eight 8-pixel tiles: tile i is taken from x=8*i, so tile 5 covers x=40 to 47 of the
    	// strip.
    	Image [] images=new Image[8];

    	for (int i=0;i<images.length;i++)
		{
        	images[i]=Image.createImage(getTileWidth(),combined.getHeight());
        	images[i].getGraphics().drawImage(combined,-xPos,0,Graphics.TOP|Graphics.LEFT);
        	xPos+=getTileWidth();
    	}
    	
    	return images;
	}

	public int getTileWidth()
	{
		return 8;
	}

	public int getScoreX()
	{
		return 45;
	}

	public int getScoreY()
	{
		return 107;
	}
	
	public int getBoardLeft()
	{
		return 0;
	}
	
	public int getBoardTop()
	{
		return 0;
	}

	/**
	 * With 8-pixel tiles, 16 columns by 13 rows span 128 by 104 pixels from the board's top-left
	 * corner at 0,0.
	 */
	public int getColumns()
	{
		return 16;
	}

	public int getRows()
	{
		return 13;
	}

	public int getUpArrowX()
	{
		return 5;
	}

	public int getLeftChoiceY()
	{
		return 108;
	}

	public int getDownArrowX()
	{
		return 115;
	}

	public int getRightChoiceY()
	{
		return 108;
	}

	public int getSpriteWidth()
	{
		return 32;
	}

	public int getSpriteHeight()
	{
		return 20;
	}

	
	
	/**
	 * Both frame-size values are 128.
	 */
	public int getFrameSize()
	{
		return 128;
	}
	
	public int getFrameSizeAlt()
	{
		return 128;
	}
	
	public int getLevelImageX()
	{
		return 80;
	}
	
	public int getLevelImageY()
	{
		return 83;
	}

	public int getPlayerImageX()
	{
		return 0;
	}

	public int getPlayerImageY()
	{
		return 83;
	}

	public int getRightChoiceX()
	{
		return 96;
	}

	public int getLeftChoiceX()
	{
		return 23;
	}

	public int getTimerWidth()
	{
		return 96;
	}

	public int getDownArrowY()
	{
		return 89;
	}

	/**
	 * Font.getFont returns the system font that best matches a proportional, bold, medium request.
	 */
	public Font getFont()
	{
		return Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	}
        
	public int getTimerX()
	{
		return 36;
	}

	public int getTimerY()
	{
		return 123;
	}

	public int getUpArrowY()
	{
		return 55;
	}	

	public int getTimerHeight()
	{
		return 2;
	}
	

}
