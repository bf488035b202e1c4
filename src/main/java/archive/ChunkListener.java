/*
 * A single callback through which data chunks are passed on, one per call.
 */
package archive;

public interface ChunkListener
	{
	public void accept(DataChunk chunk);
	}
