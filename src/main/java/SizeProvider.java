/**
 * The init data of MenuScreen: the size of the title area and the longest name.
 */
public interface SizeProvider {
    int getWidth();

    int getHeight();

    int getNameLength();
}
