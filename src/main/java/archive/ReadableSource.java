package archive;

import java.io.IOException;

/**
 * A sink that reads the content of an ArchiveInput, such as a download.
 */
public interface ReadableSource {
	
	public int count();
	
	public int total();
	
	public boolean readInto(ArchiveInput input, String mimeType) throws IOException;
	
	public void close();
	
}
