package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical scroll bar over a number of rows; the thumb shows the current row.
 */
public class ScrollBar extends Drawable2 {

    private int rows = 1;

    private int position;

    /** Sets the number of rows and goes back to the first. */
    public void setMax(int rows) {
        this.rows = rows < 1 ? 1 : rows;
        position = 0;
    }

    /** Moves to a row, kept within 0 and the last row. */
    public void setValue(int row) {
        position = row < 0 ? 0 : row >= rows ? rows - 1 : row;
    }

    public void stepBack() {
        setValue(position - 1);
    }

    public void stepForward() {
        setValue(position + 1);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (!visible) {
            return;
        }
        int height = getHeight();
        // At least 6 pixels high: 60 pixels over 20 rows gives 3, which is raised to 6.
        int thumb = Math.max(height / rows, 6);
        // The last row puts the thumb against the bottom. With one row the thumb stays at the top,
        // which also avoids dividing by zero.
        int y = posY + (rows > 1 ? position * (height - thumb) / (rows - 1) : 0);
        g.setColor(color);
        g.fillRect(posX, y, getWidth(), thumb);
    }
}
