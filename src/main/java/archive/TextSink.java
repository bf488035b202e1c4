package archive;

/**
 * Receives text written to it.
 */
public abstract interface TextSink
{
  /**
   * The single method of the sink; each call passes one piece of text.
   */
  abstract void write(String value);
}
