/*
 * Presents a byte range, or a string with a content type, as a DataSource stream; the byte-range
 * form passes a null type.
 */
package archive;

import java.io.IOException;

public class ContentBody extends DataSource
{
	public ContentBody (byte[] data, int offset, int length)
		throws IOException
	{
		super (null, new ByteArrayStream (data, offset, length), null);
	}

	public ContentBody (String type, String text)
		throws IOException
	{
		super (type, new ByteArrayStream (text), null);
	}
}
