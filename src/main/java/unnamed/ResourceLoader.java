package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * Loads the kart textures, and is one entry of the mesh table (a name and its frame ids) in
 * KartGame.sprites.
 */
public class ResourceLoader {

    public String name;
    public short[] frames;
    /** The picture the name names, or null when there is none. */
    public Image image;
    private byte[] bytes;

    public ResourceLoader(String name, short[] frames) {
        this.name = name;
        this.frames = frames;
    }

    /** Reads "/img/" + name + ".png" as a texture image, or returns null if it cannot be read. */
    public static Image2D loadImage(String name) {
        try {
            // RGB drops any alpha in the PNG.
            return new Image2D(Image2D.RGB, Image.createImage("/img/" + name + ".png"));
        } catch (IOException ex) {
            Entity.reportError(ex, name);
            return null;
        }
    }

    /** Fetches the bytes of "/img/" + name + ".png" if that file exists; a missing one is no fault. */
    public void load(String name) {
        this.name = name;
        this.bytes = null;
        // getResourceAsStream gives null for a missing file. bytes stays null, so init leaves
        // image as it was.
        InputStream in = ResourceLoader.class.getResourceAsStream("/img/" + name + ".png");
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // The size is not known ahead, so bytes are copied one at a time until the end of the
            // stream.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            this.bytes = out.toByteArray();
        } catch (IOException ex) {
            this.bytes = null;
        }
    }

    /** Finishes the entry after load: turns the fetched bytes, if any, into its picture. */
    public void init() {
        // Decoding is kept apart from reading. bytes is cleared afterwards, so a second init does
        // nothing.
        if (this.bytes != null) {
            // Bytes that are not a valid image make createImage throw IllegalArgumentException.
            this.image = Image.createImage(this.bytes, 0, this.bytes.length);
            this.bytes = null;
        }
    }
}
