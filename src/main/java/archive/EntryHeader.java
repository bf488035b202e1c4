package archive;

/**
 * Headers compare by id only. Name, type and size are ignored.
 */
public final class EntryHeader implements ArchiveEntryInfo, Comparable
	{
	public EntryHeader(final long id, final MimeType mimeType, final String name, final long size)
		{
		this.id = id;
		this.mimeType = mimeType;
		this.name = name;
		// Size is stored as given; nothing here checks it.
		this.size = size;
		}

	public long id;
	private MimeType mimeType;
	private String name;
	private long size;

	public final long getId()
		{
		return this.id;
		}

	public final MimeType getMimeType()
		{
		return this.mimeType;
		}

	public final long getSize()
		{
		return this.size;
		}

	/**
	 * Compares the ids of two headers.
	 *
	 * @return Less than 0, 0 or greater than 0, if the id of this header is less than, equal to or greater than the id of the other header.
	 */
	public final int compareIds(final EntryHeader other)
		{
		if (this.id < other.id) return -1;
		if (this.id > other.id) return 1;
		return 0;
		}

	/**
	 * Returns a string representation of this object.
	 *
	 * @return A string representation of this object.
	 */
	@Override
	public final String toString()
		{
		// Returns the name, which may be null.
		return this.name;
		}

	public final String getName()
		{
		return this.name;
		}

	/**
	 * A header carries no data, so it has no stream.
	 */
	public final ArchiveInput getStream()
		{
		throw new UnsupportedOperationException();
		}

	public final boolean isDirectory()
		{
		return false;
		}

	public final int compareTo(final Object object)
		{
		return compareIds((EntryHeader)object);
		}
	}
