/**
 * The load order of one group of a ResourceLoader: indexes into its cached items and into its
 * sound paths, each with a cursor to the next one to load.
 */
public final class LoadQueue {
	
	public int[] cacheIndexes, handleIndexes;
	public int cacheCount, handleCount;
	public int cacheCursor, handleCursor;
	private ResourceLoader loader;
	
	public LoadQueue(ResourceLoader loader, int[] cacheIndexes, int[] handleIndexes) {
		this.loader = loader;
		this.cacheIndexes = cacheIndexes;
		this.handleIndexes = handleIndexes;
		cacheCount = cacheIndexes.length;
		handleCount = handleIndexes.length;
	}
	
	/**
	 * Frees what the group has loaded, and only that, so a handle of another group is never
	 * released. The group can then be loaded again.
	 */
	public final void release() {
		for(int i = 0; i < cacheCursor; ++i) {
			loader.caches[cacheIndexes[i]].data = null;
		}
		for(int i = 0; i < handleCursor; ++i) {
			loader.canvas.releaseSound(loader.handles[handleIndexes[i]]);
		}
		cacheCursor = 0;
		handleCursor = 0;
	}
}
