package archive;

import java.io.BufferedReader;

/**
 * Copies lines from the reader to the sink on its own thread. awaitFinished() blocks until end of
 * input, or until reading or printing fails.
 */
public final class StreamPump implements Runnable
{
  public StreamPump(BufferedReader reader, LinePrinter sink) {
    this.reader = reader;
    this.sink = sink;
    finished = false;
  }
  
  public final synchronized void awaitFinished()
  {
    // The loop rechecks the flag after each wakeup. Interrupts are ignored.
    while (!finished)
    {
      try
      {
        wait();
      }
      catch (Throwable t)
      {
      }
    }
  }
  
  public final void run()
  {
    WorkerThread.currentThread().setName("OutputSink");
    
    try
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
        sink.printLine(line);
      
      // Reached only after readLine() returns null.
      markFinished();
    }
    catch (Throwable t)
    {
      markFinished();
    }
  }
  
  private synchronized void markFinished()
  {
    finished = true;
    notify();
  }
  
  private BufferedReader reader;
  private LinePrinter sink;
  private boolean finished;
}
