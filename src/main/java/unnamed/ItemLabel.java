/*
 * Draws a label box that can show an icon centred in the box and, on a full paint, a text at its
 * bottom-right corner. The text is either a numeric count or a free string in cornerText. paint
 * draws the base widget, then the icon, then the text, while paintLayer draws only the base and
 * the icon. setValue keeps a text form of the count only when it is positive. setIcon fetches the
 * icon image from the page manager by index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemLabel extends Drawable2 {
    
    private Image digits;
    private short digitWidth;
    private short digitHeight;
    
    public String cornerText;
    
    private String valueText;
    
    public Image icon;
    
    public final void setValue(int value) {
        // A zero or negative count clears the text, so no "x0" or negative count is ever drawn for
        // the value.
        if (value <= 0) {
            valueText = null;
        } else {
            valueText = "" + value;
        }
    }
    
    public final void setIcon(int index) {
        if (index < 0) {
            icon = null;
        } else {
            // A negative index clears the icon. Any other index loads the image the page manager
            // holds at that index.
            icon = PageManager.getInstance().getImage(index);
        }
    }
    
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        drawIcon(graphics);
        drawText(graphics);
    }
    
    public final void paintLayer(Graphics graphics) {
        super.paintLayer(graphics);
        drawIcon(graphics);
    }
    
    private void drawIcon(Graphics graphics) {
        if (icon == null) {
            return;
        }
        // Anchor 3 is HCENTER | VCENTER, so the icon's centre lands on the box centre. For
        // example, posX 10 and width 20 give x 20.
        int centerX = this.posX + (getWidth() >> 1);
        int centerY = this.posY + (getHeight() >> 1);
        graphics.drawImage(icon, centerX, centerY, 3);
    }
    
    private void drawText(Graphics graphics) {
        if (valueText == null && cornerText == null) {
            return;
        }
        
        // col and row are the box's bottom-right corner. Anchor 40 is BOTTOM | RIGHT, so each
        // string ends exactly at that corner.
        int col = this.posX + getWidth();
        int row = this.posY + getHeight();
        
        if (digits != null) {
            // Draw the value with the digit strip, centred on col
            for (int i = 0; i < valueText.length(); i++) {
                // Subtracting '0' (48) gives the digit's cell in the strip. For example, '7'
                // starts at x = 7 * digitWidth.
                int digit = valueText.charAt(i) - 48;
                // Each digit's x is shifted by (len - 1 - 2i) * digitWidth / 2. With three digits,
                // i = 0, 1 and 2 give col - digitWidth, col and col + digitWidth.
                graphics.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, col - ((valueText.length() - 1 - (i << 1)) * digitWidth >> 1), row, 40);
            }
            return;
        }
        
        // cornerText wins over the value. The value is drawn only when cornerText is null.
        if (cornerText != null) {
            // A shadowColor of -1 means no outline. Any other colour is drawn one pixel left,
            // right, down and up before the main text, which gives a border around it.
            if (shadowColor != -1) {
                graphics.setColor(shadowColor);
                graphics.drawString(cornerText, col - 1, row, 40);
                graphics.drawString(cornerText, col + 1, row, 40);
                graphics.drawString(cornerText, col, row + 1, 40);
                graphics.drawString(cornerText, col, row - 1, 40);
            }
            graphics.setColor(color);
            graphics.drawString(cornerText, col, row, 40);
            return;
        }
        
        if (shadowColor != -1) {
            graphics.setColor(shadowColor);
            // The count is prefixed with "x", so a value of 3 reads "x3".
            graphics.drawString("x" + valueText, col - 1, row, 40);
            graphics.drawString("x" + valueText, col + 1, row, 40);
            graphics.drawString("x" + valueText, col, row + 1, 40);
            graphics.drawString("x" + valueText, col, row - 1, 40);
        }
        graphics.setColor(color);
        graphics.drawString("x" + valueText, col, row, 40);
    }
}
