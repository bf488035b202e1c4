package archive;

/**
 * Used to write XML to a buffer that is stored in memory.
 */
public final class StringXmlWriter extends XmlWriter
{
  private boolean             closed = false;
  private TextBuffer          buffer;
  private int                 bufferSize;


  /**
   * The byte argument is ignored; this is the same as the no-argument constructor.
   */
  public StringXmlWriter(byte unused)
  {
    this();
  }

  /* Creates a writer with a 32 KB buffer; the argument is not used. */
  public StringXmlWriter(int unused)
  {
    this("UTF-8", 32*1024);
  }

  public StringXmlWriter()
  {
    this("UTF-8", 0);
  }

  /* A buffer size of 0 selects 1024. */
  private StringXmlWriter(String encoding, int bufferSize)
  {
    super(encoding);
    // A size of 0 selects a 1024-character buffer.
    if (bufferSize==0)
      bufferSize = 1024;
    this.bufferSize = bufferSize;
    // The buffer comes from a pool and is returned to it in finalize.
    this.buffer = StringBufferPool.borrowSized(bufferSize);
  }

  /**
   * Closes all open elements and returns the text written so far.
   */
  public final String getText()
  { 
    // Any element still open is closed first, so this call changes the writer's state.
    closeAll();
    return buffer.toString();
  }

  /**
   * Reverts this writer to its initial state and clears the buffer.
   */
  @Override
  public void reset()
  {
    super.reset();
    buffer.clear();
  }

  @Override
  protected final void finalize()
    throws Throwable
  {
    StringBufferPool.release(buffer);
    super.finalize();
  }

  /**
   * Appends the given text to the buffer.
   */
  @Override
  protected final void emit(String value)
  {
    buffer.append(value, bufferSize);
  }
}
