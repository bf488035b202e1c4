/*
 * Holds a name, a description and a Color in final, package-visible fields.
 */
package archive;

import java.awt.Color;

public
final
class NamedColorEntry
{
	public NamedColorEntry
	(
		String name,
		String description,
		Color color
	)
	{
		this.name = name;
		this.description = description;
		this.color = color;
	}
	
	final String name;
	final String description;
	final Color color;
}
