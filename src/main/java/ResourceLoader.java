/**
 * Tracks the loading of named cache items and sound paths for each group of a LoadQueue array.
 * Each queue lists indexes with cursors, and stepLoad loads one item per call: caches first, then
 * sounds. getProgress turns the cursors into a percentage. queues must be assigned before
 * stepLoad, getProgress or releaseGroup is called.
 */
public abstract class ResourceLoader {
	
	public int priority = 1;
	public int currentGroup = 0;
	private String[] names, paths;
	private String[][] pathGroups;
	public AudioSlot[] caches;
	public int[] handles;
	public GameCanvas canvas;
	public LoadQueue[] queues;
	
	// if true a failed load is skipped,
	// otherwise the same item is tried again
	public boolean keepGoingOnError = false;
	// same thing but for sounds only, on by default
	public boolean keepGoingOnSoundError = true;
	
	public ResourceLoader(GameCanvas canvas, String[] names, String[] paths, String[][] pathGroups, int priority) {
		this.canvas = canvas;
		this.priority = priority;
		this.names = names;
		this.paths = paths;
		this.pathGroups = pathGroups;
		// handles shares indexes with paths, and caches shares indexes with names.
		handles = new int[paths.length];
		caches = new AudioSlot[names.length];
		for(int i = 0; i < names.length; ++i) {
			caches[i] = new AudioSlot();
		}
	}
	
	public final void releaseGroup(int group) {
		queues[group].release();
		System.gc();
	}
	
	public final AudioSlot getCache(int id) {
		if(caches[id].data != null) {
			return caches[id];
		}
		return null;
	}
	
	public final String getPathAt(int id) {
		// actually accesses current group
		return pathGroups[currentGroup][id];
	}
	
	public final int getHandle(int id) {
		return handles[id];
	}
	
	private int loadItem(int index) {
		// A slot that already holds data is skipped and counts as success.
		if(caches[index].data == null) {
			return caches[index].load(names[index]);
		}
		return 0;
	}
	
	private int resolveSound(int index) {
		handles[index] = canvas.loadSound(paths[index]);
		if(handles[index] != -1) {
			return 0;
		}
		// 3 is the error code for a sound whose loadSound call returned -1.
		return 3;
	}
	
	/**
	 * @return 0 on success, otherwise an error code
	 */
	public final int stepLoad(int group) {
		int err = 0;
		// load caches first, then sounds
		if(queues[group].cacheCursor < queues[group].cacheCount) {
			err = loadItem(queues[group].cacheIndexes[queues[group].cacheCursor]);
			// When this is false and loading fails, the cursor stays put, so the next call retries
			// the same item and progress stalls.
			if(keepGoingOnError || err == 0) {
				++queues[group].cacheCursor;
			}
		}
		else if(queues[group].handleCursor < queues[group].handleCount) {
			err = resolveSound(queues[group].handleIndexes[queues[group].handleCursor]);
			if(keepGoingOnSoundError || err == 0) {
				++queues[group].handleCursor;
			}
		}
		return err;
	}
	
	public final int getProgress(int group) {
		if(queues[group].cacheCount + queues[group].handleCount > 0) {
			// Example: a group with 3 caches and 1 sound, with 2 caches done, gives (2+0)*100/4 =
			// 50. Integer division means the result reaches 100 only once both cursors reach their
			// counts. An empty group reports 100.
			return (queues[group].cacheCursor +
					queues[group].handleCursor) * 100 /
					(queues[group].cacheCount + queues[group].handleCount);
		}
		return 100;
	}
}
