import javax.microedition.lcdui.Graphics;

/**
 * The stage the game draws on. It holds the canvas's Graphics for onRender while a frame is being
 * painted, and counts the changes that still need a repaint.
 */
public final class Scene {
	
	// the loop repaints while this is above 0
	public int dirtyCount;
	// the Graphics of the frame being painted, null between frames
	public Graphics graphics;
	private GameCanvas canvas;
	
	public Scene(GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * With a Graphics, clears the game area and keeps g for onRender. With null, ends the frame.
	 */
	public final void draw(Graphics g) {
		graphics = g;
		if(g != null) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, canvas.screenWidth(), canvas.gameAreaHeight());
		}
		else {
			dirtyCount = 0;
		}
	}
}
