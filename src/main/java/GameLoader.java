/**
 * The game's resources: group 0 holds one text and one tone.
 */
public final class GameLoader extends ResourceLoader {
	
	public GameLoader(GameCanvas canvas) {
		super(canvas, new String[] {"/text.txt"}, new String[] {"/tone.nft"}, new String[][] {{"/tone.nft"}}, 1);
		queues = new LoadQueue[] {new LoadQueue(this, new int[] {0}, new int[] {0})};
	}
}
