/*
 * Query settings: off by default, with a page size of 24.
 */
package archive;

public
final
class QueryOptions
{
	public boolean enabled = false;
	private String label = null;
	private String description = null;
	public int pageSize = 24;
}
