package archive;

import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Stack;

/**
 * Walks the compiler's tree and sends requests on pooled worker threads, with at most
 * config.maxRequests of them in progress.
 */
public final class ServiceRequestQueue implements Probe {
  public static int MAX_PARALLEL = 2;

  private FileSystemCompiler compiler;
  private AssetParams config;

  private int pendingCount; //requests in progress
  private Throwable failure; //first error reported
  private boolean cancelled;

  private boolean logEnabled;
  private PrintStream logStream;

  private static Stack idleThreads = new Stack();

  public ServiceRequestQueue( FileSystemCompiler compiler, AssetParams config ) {
    this.compiler = compiler;
    this.config = config;
    this.pendingCount = 0;

    this.cancelled = false;

    this.logEnabled = false;
    this.logStream = null;
  }

  public final boolean isCancelled() { return this.cancelled; }
  public final void setCancelled( final boolean cancelled ) {
    this.cancelled = cancelled;
  }

  public final void setLogging( final boolean enableLog, final PrintStream log ) {
    this.logEnabled = enableLog;
    this.logStream = log;
  }

  synchronized void submit( ServiceRequest task ) {
    try {
      // After the first worker failure no more requests are queued; that failure is thrown to the
      // caller instead.
      if( this.failure != null ) throw this.failure;

      // Blocks the producer until a slot frees; with maxRequests 2 and two pending, a third request
      // waits for a release.
      while( this.pendingCount >= this.config.maxRequests ) {
        wait();
      }

      ++this.pendingCount;

      RequestWorker worker = obtainWorker();
      worker.submit( this, task );
    } catch( Throwable e ) {
      rethrow( e );
    }
  }

  synchronized void requestDone( RequestWorker worker ) {
    --this.pendingCount;
    recycleWorker( worker );
    // Wakes the producer blocked in submit or awaitIdle.
    this.notify();
  }

  private synchronized void awaitIdle() {
    try {
      while( this.pendingCount > 0 ) {
        wait();
      }

      if( this.failure != null ) throw this.failure;
    } catch( Throwable e ) {
      rethrow( e );
    }
  }

  synchronized void requestFailed( RequestWorker worker, Throwable e ) {
    // Only the first failure is kept, and only when errors abort (config.abortOnError); later ones are
    // dropped, but their slots are still released.
    if( this.failure == null && this.config.abortOnError ) this.failure = e;
    else if( this.logStream != null ) this.logStream.println( "Error: " + e.getMessage() );
    requestDone( worker );
  }

  /**
   * Workers are shared by all queues through a static stack; a thread is started only when none is
   * idle.
   */
  private static synchronized RequestWorker obtainWorker() {
    if( idleThreads.isEmpty() ) {
      RequestWorker worker = new RequestWorker();
      new Thread( worker, "Service Request" ).start();

      return worker;
    } else return (RequestWorker) idleThreads.pop();
  }

  private static synchronized void recycleWorker( RequestWorker worker ) {
    idleThreads.push( worker );
  }

  public final Object probe( AbstractServerSession session ) throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, IOException {
    ConstructResolver processor;
    CountingConsumer counter = null;

    // When cancelled, files are only counted and no request is sent; the count is returned instead
    // of the files written.
    if( this.cancelled ) processor = counter = new CountingConsumer();
    else processor = new RequestConsumer( this, session, this.config );
    if( this.logEnabled ) processor = new LoggingConsumer( this.logStream, processor );

    this.compiler.processRoot( processor, this.config.abortOnError, this.config.abortOnLocalError );

    // Wait for outstanding requests
    this.awaitIdle();
    if( counter != null ) return counter.count;
    return this.compiler.getFilesWritten();
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> void rethrow( Throwable e ) throws T {
    throw (T) e;
  }
}
