/*
 * Wraps one lcdui Font: getHeight gives its line height, and drawString sets that font on the
 * Graphics before each draw.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font.
 */
public final class TextRenderer {
	
	private Font font;
	
	public TextRenderer(Font font) {
		this.font = font;
	}
	
	public final int getHeight() {
		return font.getHeight();
	}
	
	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
}
