package archive;

import java.util.List;

/**
 * Builds request XML for a route and service from arguments, upload content, a download sink and
 * query options.
 */
public interface RequestFactory {
	
	public XmlElement createWithSources(Route route, String service, String args, List uploadSources, ReadableSource downloadSink, QueryOptions options);
	
	public XmlElement createWithSource(Route route, String service, String args, DataSource uploadSource, ReadableSource downloadSink, QueryOptions options);
	
}
