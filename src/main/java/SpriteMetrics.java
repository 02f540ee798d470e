/*
 * Gives fixed layout values for one screen size and image loaders. The loaders cut a strip image
 * into equal-width frames by drawing it shifted left into small blank images. Every getter returns
 * a constant and nothing is scaled to the real canvas size, so every caller gets the same layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteMetrics {
    /**
     * Image.createImage throws IOException when the resource is missing, and every image getter
     * passes that on to its caller.
     */
    private Image loadImage( String fileName) throws Exception {
        return Image.createImage(fileName);
    }

    public int getScoreX() {
        return 69;
    }

    public int getScoreY() {
        return 103;
    }

    public int getBoardLeft() {
        return 16;
    }

    public int getBoardTop() {
        return 11;
    }

    public int getColumns() {
        return 18;
    }

    public int getRows() {
        return 11;
    }

    public int getMetricK() {
        return 49;
    }

    public int getMetricZ() {
        return 46;
    }

    public int getChoice1X() {
        return 20;
    }

    public int getChoice1Y() {
        return 104;
    }

    public int getChoice2X() {
        return 148;
    }

    public int getChoice2Y() {
        return 104;
    }

    public int getMetricYB() {
        return 69;
    }

    public int getMetricS() {
        return 103;
    }

    public int getSpriteWidth() {
        return 30;
    }

    public int getSpriteHeight() {
        return 20;
    }

    public int getLeftSpriteX() {
        return 19;
    }

    public int getLeftSpriteY() {
        return 120;
    }

    public int getRightSpriteX() {
        return 127;
    }

    public int getRightSpriteY() {
        return 120;
    }

    /**
     * Screen size the other coordinates are laid out for: 176 by 144 pixels.
     */
    public int getScreenWidth() {
        return 176;
    }

    public int getScreenHeight() {
        return 144;
    }

    public int getLevelImageX() {
        return 108;
    }

    public int getLevelImageY() {
        return 93;
    }

    public int getPlayerImageX() {
        return 15;
    }

    public int getPlayerImageY() {
        return 93;
    }

    public int getUpArrowX() {
        return 121;
    }

    public int getUpArrowY() {
        return 25;
    }

    public int getDownArrowX() {
        return 121;
    }

    public int getDownArrowY() {
        return 104;
    }


    public Image getRightAmoebaEasy() throws Exception {
        return loadImage("/rightamoebaeasy.png");
    }

    public Image getRightAmoebaMedium() throws Exception {
        return loadImage("/rightamoebamed.png");
    }

    public Image getRightAmoebaHard() throws Exception {
        return loadImage("/rightamoebahard.png");
    }

    public Image getRightAmoebaBonus() throws Exception {
        return loadImage("/rightamoebabonus.png");
    }

    public Image getLeftAmoeba() throws Exception {
        return loadImage("/leftamoeba.png");
    }

    /**
     * Cuts numbers.png into 14 frames, each 10 pixels wide and as tall as the strip. Frame i is
     * drawn at x = -10*i so only its columns show, e.g. frame 3 shows columns 30 to 39. The strip
     * must be at least 140 pixels wide or the last frames stay partly blank.
     */
    public Image[] getNumberImages() throws Exception {
        Image[] images = null;
        Image numbers = loadImage("/numbers.png");

        int left = 0;

        images = new Image[14];
        for (int iIndex = 0; iIndex < 14; iIndex++) {
            images[iIndex] = Image.createImage(getNumberWidth(), numbers.getHeight());
            images[iIndex].getGraphics().drawImage( numbers, -left, 0, Graphics.LEFT | Graphics.TOP);
            left += getNumberWidth();
        }

        return images;
    }

    public int getNumberWidth() {
        return 10;
    }

    /**
     * Cuts tiles.png the same way into 8 frames, each 8 pixels wide, e.g. frame 5 shows columns 40
     * to 47.
     */
    public Image[] getTileImages() throws Exception {
        Image[] images = null;
        Image tiles = loadImage("/tiles.png");

        int left = 0;

        images = new Image[8];
        for (int iIndex = 0; iIndex < images.length; iIndex++) {
            images[iIndex] = Image.createImage(getTileWidth(), tiles.getHeight());
            images[iIndex].getGraphics().drawImage( tiles, -left, 0, Graphics.LEFT | Graphics.TOP);
            left += getTileWidth();
        }

        return images;
    }

    public int getTileWidth() {
        return 8;
    }

    /**
     * Asks the platform for a bold medium proportional font; the platform may substitute a close
     * match.
     */
    public Font getFont() {
        return Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * The time bar is 56 by 2 pixels, with its top-left corner at (60, 133).
     */
    public int getTimeBarX() {
        return 60;
    }

    public int getTimeBarY() {
        return 133;
    }

    public int getTimeBarWidth() {
        return 56;
    }

    public int getTimeBarHeight() {
        return 2;
    }
}
