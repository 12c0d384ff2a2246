package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page element. It draws, in this order: an image (from PageManager's table or an Image object,
 * centred in the element and cut to it), a glyph label (cells of an image strip, centred), a text
 * (one centred line; text areas, named "ta...", wrap to the width and break at a backslash) and
 * its sub-page, which the index lookups return. Callers reach most members under several names.
 */
public class Drawable2 extends Widget2 {

    public boolean visible = true;

    public String text;

    public int color = 0xFFFFFF;

    /** The outline colour; -1 draws no outline. */
    public int shadowColor = -1;

    /** Null means Settings.font. */
    public Font font;

    String name;

    /** 1 for a button; see Page.countChildren. */
    int kind;

    /** The sub-page (index 0). */
    Page page;

    private int imageId = -1;

    private Image image;

    private int labelImage = -1;

    private String glyphs;

    private int cellWidth;

    private int cellHeight;

    private int align;

    // 0 draws the whole image; n > 0 draws frame n - 1 of a strip of frames as wide as the element
    private int layout;

    private int offsetX;

    private int offsetY;

    // the wrapped lines of a text area, and the text, width and font they were made for
    private String[] lines;

    private String wrappedText;

    private int wrappedWidth;

    private Font wrappedFont;

    public Page getChildAt(int index) {
        // Only index 0 holds a page, so every alias returns null for any other index.
        return index == 0 ? page : null;
    }

    public Page childAt(int index) {
        return getChildAt(index);
    }

    public Page getChild(int index) {
        return getChildAt(index);
    }

    public Page child(int index) {
        return getChildAt(index);
    }

    public Page getItem(int index) {
        return getChildAt(index);
    }

    public Page getChildPage(int index) {
        return getChildAt(index);
    }

    public Page item(int index) {
        return getChildAt(index);
    }

    /** Null shows no text. */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Shows the glyph cells of image imageId, each cellWidth x cellHeight. A strip of more than 10
     * cells is read two digits a glyph ("1516" is cells 15 and 16), a smaller one a digit a glyph.
     */
    public void setLabel(int imageId, String glyphs, int cellWidth, int cellHeight) {
        this.labelImage = imageId;
        this.glyphs = glyphs;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public void setGlyphs(int imageId, String glyphs, int cellWidth, int cellHeight) {
        setLabel(imageId, glyphs, cellWidth, cellHeight);
    }

    public void setImageText(int imageId, String glyphs, int cellWidth, int cellHeight) {
        setLabel(imageId, glyphs, cellWidth, cellHeight);
    }

    public void setPattern(int imageId, String glyphs, int cellWidth, int cellHeight) {
        setLabel(imageId, glyphs, cellWidth, cellHeight);
    }

    public void setDigits(int imageId, String glyphs, int cellWidth, int cellHeight) {
        setLabel(imageId, glyphs, cellWidth, cellHeight);
    }

    /** Shows image imageId of PageManager's table; -1 shows none. Only slot 0 is used. */
    public void setFrame(int slot, int imageId) {
        this.imageId = imageId;
        // paintImage prefers the Image object, so it must be cleared for the table image to show.
        this.image = null;
    }

    public void setImage(Image image) {
        this.image = image;
        this.imageId = -1;
    }

    /** Kept as it is given; nothing in the game reads it back. */
    public void setAlign(int align) {
        this.align = align;
    }

    /** Picks the frame of the image: 0 the whole image, n the n-th frame of the strip. */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /** Shifts everything the element draws. */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int x = posX + offsetX;
        int y = posY + offsetY;
        paintImage(g, x, y);
        paintLabel(g, x, y);
        paintText(g, x, y);
        if (page != null) {
            // The sub-page draws in the element's coordinates. The shift is undone afterwards so
            // the caller's origin is kept.
            g.translate(x, y);
            page.paint(g);
            g.translate(-x, -y);
        }
    }

    /** Draws the image alone. */
    public void paintLayer(Graphics g) {
        if (visible) {
            paintImage(g, posX + offsetX, posY + offsetY);
        }
    }

    private void paintImage(Graphics g, int x, int y) {
        Image img = image != null ? image : PageManager.getInstance().getImage(imageId);
        if (img == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // clipRect only narrows the clip, so the old clip is saved here and restored after
        // drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // A frame is drawn only if the strip is wide enough. With layout 3 on a 40-wide element
        // the image must be at least 120 wide, and x 80..119 is drawn; otherwise the whole image
        // is centred.
        if (layout > 0 && img.getWidth() >= layout * w) {
            g.drawRegion(img, (layout - 1) * w, 0, w, Math.min(h, img.getHeight()), 0, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // An image larger than the element gets a negative offset, and the clip cuts its
            // edges.
            g.drawImage(img, x + (w - img.getWidth()) / 2, y + (h - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintLabel(Graphics g, int x, int y) {
        Image strip = PageManager.getInstance().getImage(labelImage);
        if (strip == null || glyphs == null || cellWidth <= 0) {
            return;
        }
        int cells = strip.getWidth() / cellWidth;
        int step = cells > 10 ? 2 : 1;
        int h = Math.min(cellHeight, strip.getHeight());
        // Centred by glyph count: "1516" with step 2 and 8-wide cells is 2 glyphs, 16 px.
        int gx = x + (getWidth() - glyphs.length() / step * cellWidth) / 2;
        int gy = y + (getHeight() - h) / 2;
        // With two digits a glyph, an odd last digit is skipped.
        for (int i = 0; i + step <= glyphs.length(); i += step) {
            // A glyph that is not a digit throws NumberFormatException here.
            int cell = Integer.parseInt(glyphs.substring(i, i + step));
            // A cell past the strip's end draws nothing but still takes its width.
            if (cell < cells) {
                g.drawRegion(strip, cell * cellWidth, 0, cellWidth, h, 0, gx, gy, Graphics.TOP | Graphics.LEFT);
            }
            gx += cellWidth;
        }
    }

    private void paintText(Graphics g, int x, int y) {
        if (text == null) {
            return;
        }
        Font f = font != null ? font : Settings.font;
        g.setFont(f);
        if (name != null && name.startsWith("ta")) {
            // Compares by reference, so an equal text in a new String object is wrapped again.
            if (text != wrappedText || getWidth() != wrappedWidth || f != wrappedFont) {
                lines = wrap(text, f, getWidth());
                wrappedText = text;
                wrappedWidth = getWidth();
                wrappedFont = f;
            }
            for (int i = 0; i < lines.length; i++) {
                // Lines stack from the top-left at font height, without centring.
                drawString(g, lines[i], x, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawString(g, text, x + getWidth() / 2, y + (getHeight() - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // the text in the main colour over an outline of four one-pixel offsets
    private void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (shadowColor != -1) {
            g.setColor(shadowColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // Breaks at every backslash and before a character that would pass the width
    private static String[] wrap(String s, Font f, int width) {
        Vector out = new Vector();
        int start = 0;
        // i runs to s.length() to flush the last line. A trailing backslash gives an empty last
        // line.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\\') {
                out.addElement(s.substring(start, i));
                start = i + 1;
            } else if (i > start && f.substringWidth(s, start, i + 1 - start) > width) {
                out.addElement(s.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
