import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed layout values and image loaders for the game screen. The getters compute nothing.
 */
public class SpriteMetrics {
    private Image loadImage( String fileName) throws Exception {
        // Resource paths are absolute within the jar. Image.createImage throws if the file is
        // missing.
        return Image.createImage(fileName);
    }

    public int getMetricY() {
        return 69;
    }

    public int getMetricVoid() {
        return 103;
    }

    public int getMetricByte() {
        return 16;
    }

    public int getMetricL() {
        return 11;
    }

    public int getMetricB() {
        return 18;
    }

    public int getMetricO() {
        return 11;
    }

    public int getMetricK() {
        return 49;
    }

    public int getMetricZ() {
        return 46;
    }

    public int getMetricD() {
        return 20;
    }

    public int getMetricF() {
        return 104;
    }

    public int getMetricX() {
        return 148;
    }

    public int getMetricLong() {
        return 104;
    }

    public int getMetricYB() {
        return 69;
    }

    public int getMetricS() {
        return 103;
    }

    public int getMetricI() {
        return 30;
    }

    public int getMetricC() {
        return 20;
    }

    public int getMetricCc() {
        return 19;
    }

    public int getMetricU() {
        return 120;
    }

    public int getMetricNew() {
        return 127;
    }

    public int getMetricJ() {
        return 120;
    }

    public int getMetricNull() {
        return 176;
    }

    public int getMetricTry() {
        return 144;
    }

    public int getMetricInt() {
        return 108;
    }

    public int getMetricH() {
        return 93;
    }

    public int getMetricIf() {
        return 15;
    }

    public int getMetricG() {
        return 93;
    }

    public int getMetricW() {
        return 121;
    }

    public int getMetricElse() {
        return 25;
    }

    public int getMetricR() {
        return 121;
    }

    public int getMetricDo() {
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
     * Cuts numbers.png into 14 strips, each 10 pixels wide, so the sheet must be at least 140
     * pixels wide. Strip i starts at x = 10 * i.
     */
    public Image[] getNumberImages() throws Exception {
        Image[] images = null;
        Image numbers = loadImage("/numbers.png");

        int left = 0;

        images = new Image[14];
        for (int iIndex = 0; iIndex < 14; iIndex++) {
            // Each strip is a new mutable image as tall as the sheet.
            images[iIndex] = Image.createImage(getNumberWidth(), numbers.getHeight());
            // Drawing the sheet at -left moves the wanted strip to x 0. The rest falls outside the
            // strip and is not drawn.
            images[iIndex].getGraphics().drawImage( numbers, -left, 0, Graphics.LEFT | Graphics.TOP);
            left += getNumberWidth();
        }

        return images;
    }

    public int getNumberWidth() {
        return 10;
    }

    /**
     * Cuts tiles.png into 8 strips, each 8 pixels wide, so the sheet must be at least 64 pixels
     * wide.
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

    public Font getFont() {
        // Only face, style and size are requested. The actual pixel size depends on the device.
        return Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public int getMetricChar() {
        return 60;
    }

    public int getMetricP() {
        return 133;
    }

    public int getMetricQ() {
        return 56;
    }

    public int getMetricV() {
        return 2;
    }
}
