/*
 * Keeps three tone tunes in static fields, loaded by loadSounds, and plays at most one tune at a
 * time. currentMusic tracks the tune last started so that stopMusic and turning sound off can stop
 * it. The play methods use the loaded fields, so loadSounds must run first or they throw
 * NullPointerException; if one load fails, the tunes after it stay null.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer {
    private static boolean soundEnabled = true;

    private static Sound titleMusic;
    private static Sound happyEndMusic;
    private static Sound sadEndMusic;
    private static Sound currentMusic = null;

    /**
     * A single read fills at most the caller's buffer, and only the bytes it returned are copied
     * into the Sound.
     */
    public static Sound loadSound( MIDlet midlet, String file, byte[] buf) throws Exception {
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(file));
        int count = dis.read(buf);
        byte[] data = new byte[count];
        System.arraycopy(buf, 0, data, 0, data.length);
        Sound s = new Sound( data, Sound.FORMAT_TONE);
        dis.close();

        return s;
    }

    public static void loadSounds( MIDlet midlet) {
        DataInputStream dis = null;

        try {
            // The three loads share this 1000-byte buffer; each copies out its own bytes before
            // the next read.
            byte[] buf = new byte[1000];

            titleMusic = loadSound( midlet, "/title.ott", buf);
            happyEndMusic = loadSound( midlet, "/happyend.ott", buf);
            sadEndMusic = loadSound( midlet, "/sadend.ott", buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        if (currentMusic != null) {
            currentMusic.stop();
            currentMusic = null;
        }
    }

    /**
     * Turning sound off stops the tune but keeps currentMusic, so a later stopMusic still stops
     * and clears it.
     */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if ((!soundEnabled) && (currentMusic != null)) currentMusic.stop();
    }

    public static void playTitle() {
        if (soundEnabled) {
            // The title tune gets loop count 2; the ending tunes below get 1.
            titleMusic.play( 2);
            currentMusic = titleMusic;
        }
    }

    public static void playHappyEnd() {
        if (soundEnabled) {
            happyEndMusic.play( 1);
            currentMusic = happyEndMusic;
        }
    }

    public static void playSadEnd() {
        if (soundEnabled) {
            sadEndMusic.play( 1);
            currentMusic = sadEndMusic;
        }
    }
}
