/*
 * Builds one EmptyMarker once, when the class is initialized.
 */
package arc.nxml;

import archive.EmptyMarker;

public final class XmlUTF8Reader
{
	static
	{
		new EmptyMarker();
	}
}
