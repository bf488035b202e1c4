package archive;

import java.io.IOException;

/**
 * A source that can write its content into an ArchiveInput.
 */
public interface ReadableSource {
	
	public int count();
	
	public int total();
	
	public boolean readInto(ArchiveInput output, String callback) throws IOException;
	
	public void close();
	
}
