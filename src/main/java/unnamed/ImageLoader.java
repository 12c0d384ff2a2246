package unnamed;

import javax.microedition.lcdui.Image;

/**
 * PageManager's image loaders under another name.
 */
public class ImageLoader extends PageManager {

    public static Image[] load(String prefix, int count) {
        return loadImages(prefix, count);
    }
}
