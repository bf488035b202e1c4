package archive;

import java.io.IOException;

/**
 * Holds a named input stream, its path and its length, read when the stream is set.
 */
public class DataSource {
	
	public ArchiveInput stream = null;
	
	public String name;
	public String path;
	
	long size;
	
	public DataSource(String tt, ArchiveInput f, String xxx) throws IOException {
		setSource(tt, f, xxx);
	}
	
	/**
	 * Closes any stream already held before taking the new one; a null stream gives size 0.
	 */
	protected void setSource(String tt, ArchiveInput f, String xxx) throws IOException {
		if(this.stream != null)
			this.stream.close();
		this.name = tt;
		this.path = xxx;
		this.stream = f;
		if(stream != null)
			this.size = this.stream.length();
		else
			this.size = 0;
	}
	
	public final void close() throws IOException {
		if(this.stream != null) {
			this.stream.close();
			this.stream = null;
		}
	}
	
	/**
	 * Rewinds only seekable streams; any other stream keeps its position.
	 */
	public void reset() throws IOException {
		if(this.stream == null)
			return;
		else if(this.stream.isSeekable())
			this.stream.seek(0);
	}
	
}
