package archive;

import java.util.List;

/**
 * Builds request XML from either a list of attachments or a single data source.
 */
public interface RequestFactory {
	
	public XmlElement createWithSources(Route route, String serviceLabel, String requestBuffer, List attachments, ReadableSource stream, QueryOptions options);
	
	public XmlElement createWithSource(Route route, String serviceLabel, String requestBuffer, DataSource source, ReadableSource stream, QueryOptions options);
	
}
