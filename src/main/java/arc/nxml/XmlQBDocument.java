package arc.nxml;

import archive.Buffer;

public final class XmlQBDocument
{
	public XmlQBDocument()
	{
		// A Buffer of size 1024 is created on each construction; the class has no fields.
		new Buffer(1024);
	}
}
