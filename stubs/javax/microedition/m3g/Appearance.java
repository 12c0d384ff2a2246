// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[2];

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
