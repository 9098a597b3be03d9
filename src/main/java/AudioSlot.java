import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * One cached item of a ResourceLoader: the bytes of a resource from the jar.
 */
public final class AudioSlot {
	
	// null until loaded
	public byte[] data;
	
	/**
	 * @return 0 on success, 1 when the resource is missing, 2 when it can't be read
	 */
	public final int load(String name) {
		InputStream is = getClass().getResourceAsStream(name);
		if(is == null) {
			return 1;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int temp;
			while((temp = is.read()) != -1) {
				os.write(temp);
			}
			is.close();
		}
		catch(Exception e) {
			return 2;
		}
		data = os.toByteArray();
		return 0;
	}
}
