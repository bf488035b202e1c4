/*
 * Wraps SessionManager.showLoginDialog as a Runnable so another thread can run it through
 * SwingUtilities.invokeAndWait and then read the result or the throwable it raised.
 */
package archive;

final class ReconnectTask implements Runnable {
  private String message;
  private boolean succeeded;
  private Throwable failure;

  public ReconnectTask( String message ) {
    this.message = message;
    this.succeeded = false;
    this.failure = null;
  }

  public final boolean isSucceeded() { return this.succeeded; }
  public final Throwable getFailure() { return this.failure; }

  public final void run() {
    try {
      // Any throwable is kept rather than thrown, so the waiting caller can rethrow it on its own
      // thread.
      this.succeeded = SessionManager.showLoginDialog( this.message );
    } catch( Throwable e ) {
      this.failure = e;
    }
  }
}
