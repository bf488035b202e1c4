package archive;

import java.io.IOException;
import java.util.Vector;

/**
 * Chains several ReadableSource sinks, giving each readInto call to the next sink in order. count
 * and total both report the number of sinks, and close closes every one.
 */
public final class SourceChain implements ReadableSource {
	Vector sources = new Vector();
	/**
	 * Starts at -1, so the first readInto goes to element 0 and the second to element 1.
	 */
	private int position = -1;

	
	public final int count() {
		return sources.size();
	}

	public final int total() {
		return sources.size();
	}
	
	public final boolean readInto(ArchiveInput input, String mimeType) throws IOException {

		if(this.position < sources.size())
			position++;
		
		return ((ReadableSource)sources.elementAt(position)).readInto(input, mimeType);
		
	}
	
	public final void close() {
		
		for(int i=0; i<this.sources.size(); i++) {
			
			((ReadableSource)this.sources.get(i)).close();
			
		}
		
	}
	
}
