package archive;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class UrlDataSource extends DataSource {

	private URL	url;		

	public UrlDataSource(String spec) throws IOException {

		// The URL string is kept as path and type stays null, so the first reset takes the type
		// from the connection.
		super(null, null, spec);
		
		this.url			= new URL(this.path);	
		
		this.reset();
	
	}
	
	@Override
	public final void reset() throws IOException {
		
		URLConnection c = this.url.openConnection();
		
		// A set type wins; otherwise the content type is used without parameters, e.g. "text/xml;
		// charset=UTF-8" becomes "text/xml".
		String mimeType = (this.type == null) ? c.getContentType() : this.type;
		
		if(mimeType != null) {
			int semicolon = mimeType.indexOf(';');
			if(semicolon != -1)
				mimeType = mimeType.substring(0, semicolon);
		}
		
		ArchiveInput ai = ResourceLoader.open(this.url.toExternalForm());
		
		long size = ai.length();
		
		// A negative length means the size is unknown, so the input is wrapped as a stream.
		if(size < 0)
			this.setSource(mimeType, new WrappedInputStream(ai), normalizePath(this.url));
		else			
			this.setSource(mimeType, new EntryBytes(ai, size), normalizePath(this.url));
		
	}

	private static String normalizePath(URL url) {
		String p = url.toString();
		return p.replace('\\', '/');
	}
	
}
