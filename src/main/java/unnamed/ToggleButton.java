package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A selectable button (bt0, bt1, ...): a frame is drawn around it while it is selected.
 */
public class ToggleButton extends Drawable2 {

    public ToggleButton() {
        kind = 1;
        // Widget2 ignores setSelected on a widget that is not selectable
        selectable = true;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (visible && selected) {
            g.setColor(0xFFCC00);
            // Two nested one-pixel rectangles give a two-pixel frame inside the bounds; drawRect
            // with width - 1 spans exactly width pixels.
            g.drawRect(posX, posY, getWidth() - 1, getHeight() - 1);
            g.drawRect(posX + 1, posY + 1, getWidth() - 3, getHeight() - 3);
        }
    }
}
