package archive;

import java.io.IOException;

/**
 * Holds an input stream, its MIME type, its path and its length, read when the stream is set.
 */
public class DataSource {
	
	public ArchiveInput stream = null;
	
	public String type;
	public String path;
	
	long size;
	
	public DataSource(String type, ArchiveInput stream, String path) throws IOException {
		setSource(type, stream, path);
	}
	
	/**
	 * Closes any stream already held before taking the new one; a null stream gives size 0.
	 */
	protected void setSource(String type, ArchiveInput stream, String path) throws IOException {
		if(this.stream != null)
			this.stream.close();
		this.type = type;
		this.path = path;
		this.stream = stream;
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
