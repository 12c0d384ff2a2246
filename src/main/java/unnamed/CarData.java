package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Texture2D;

/**
 * The kart model of a record and the car-select preview. Each setter shows this kart as
 * SceneWorld.current.
 */
public class CarData extends SceneWorld {
    public int carId;
    /** One texture a part: 2 and 3 the skin, 4 the accessory, 6 the special accessory. */
    public Texture2D[] textures = new Texture2D[7];
    private final Appearance[] parts = new Appearance[7];

    public CarData() {
        node = new Group();
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Appearance();
        }
    }

    public void setCarType(int type) {
        carId = type;
        rebuild();
    }

    /** Puts the textures into the model's parts and shows it. */
    public void rebuild() {
        for (int i = 0; i < parts.length; i++) {
            // A null texture clears texture unit 0 of that part.
            parts[i].setTexture(0, textures[i]);
        }
        // This kart replaces whatever model was shown before.
        current = this;
    }

    /** Shows car; key is the record's look (Player2.selectedKey()), the plain model has one look. */
    public void select(int car, int key) {
        // key is ignored, as the plain model has a single look.
        setCarType(car);
    }

}
