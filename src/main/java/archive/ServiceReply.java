/*
 * Holds one server reply: its message stream, result element and attachment descriptor nodes.
 */
package archive;

import java.util.Collection;

public final class ServiceReply {
	public MessageStream replyStream;
	public XmlElement result;
	public Collection attachments;

	protected ServiceReply() {}
}
