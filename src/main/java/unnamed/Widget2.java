/*
 * Base for a widget with a position and size inside a parent tree, plus selected, selectable and
 * locked flags. A size at or below zero is measured relative to the parent, so getWidth and
 * getHeight walk up the parent chain. applySize pushes the stored size back through the
 * overridable setters.
 */
package unnamed;

public abstract class Widget2 extends Entity {
    
    public boolean selected;
    
    public boolean selectable;
    
    public Widget2 parent;
    
    public boolean locked;
    
    public short posX;
    
    public short posY;
    
    private short width;
    
    private short height;
    
    /**
     * Only the parent link is cleared, and any later relative size lookup needs a parent again.
     */
    public void detach() {
        parent = null;
    }
    
    public void setSelected(boolean selected) {
        // Widgets that are not selectable ignore selection changes.
        if (!selectable) {
            return;
        }
        this.selected = selected;
    }
    
    /**
     * The stored size is re-sent through setWidth and setHeight, so subclass overrides of those
     * setters run with the current values.
     */
    public final void applySize() {
        setWidth(width);
        setHeight(height);
    }
    
    public void setWidth(int width) {
        // The cast keeps the low 16 bits of the given int.
        this.width = (short) width;
    }
    
    public void setHeight(int height) {
        this.height = (short) height;
    }
    
    // A non-positive size is relative to the parent's size
    public final short getWidth() {
        // For example, width -4 with a parent width of 100 gives 96, and 0 gives the parent's
        // width. A parent must be set for such sizes.
        if (width <= 0) {
            return (short) (parent.getWidth() + width);
        }
        return width;
    }
    
    public final short getHeight() {
        if (height <= 0) {
            return (short) (parent.getHeight() + height);
        }
        return height;
    }
    
    public void setX(int posX) {
        this.posX = (short) posX;
    }
    
    public void setY(int posY) {
        this.posY = (short) posY;
    }
}
