package arc.nxml;

import archive.TextBuffer;

public final class XmlQBDocument
{
	public XmlQBDocument()
	{
		// A TextBuffer of size 1024 is created on each construction; the class has no fields.
		new TextBuffer(1024);
	}
}
