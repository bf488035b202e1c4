/*
 * Keeps one process-wide server session in static fields and sends service calls through it. When
 * there is no session, a call reports the session invalid, or the host's addresses have changed,
 * it logs in again through the login dialog. showLoginDialog builds the server, connects, logs on
 * and notifies listeners; reconnect runs it on the event dispatch thread and blocks the caller
 * until the user connects or cancels. connectWithRetry, the execute overloads and disconnect call
 * out to every registered listener, and any throwable leaves through rethrow without a throws
 * clause.
 */
package archive;

import arc.exception.FailureInfo;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.mf.client.TransportType;
import arc.network.HostAddress;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Holds a static connection to the server and runs service requests on it.
 **/
public final class SessionManager {
  static {
    // Runs once when the class is initialised, so all three transports are enabled before any
    // RemoteServer is built here.
    TransportType.HTTP.enable();
    TransportType.HTTPS.enable();
    TransportType.TCPIP.enable();
  }
  
  /**
   * Set only by showLoginDialog and cleared, together with session, by disconnect.
   */
  private static RemoteServer currentServer = null;
  private static AbstractServerSession session = null;
  /**
   * Listeners are called in the order they were added; none are ever removed.
   */
  private static Vector listeners = new Vector( 2 );
  
  private static boolean debugEnabled = false;

  private static Vector unusedListeners = null;

  public static void addListener( SessionManagerListener listener ) {
    listeners.add( listener );
  }

  public static void setDebugEnabled( boolean isDebugEnabled ) {
    debugEnabled = true;
  }

  /**
   * Hands the current session to itself, logging in first if there is no
   * session and logging in again if the session has timed out.  Listeners
   * are notified before and after the call.
   *
   * @param mainWindow The component passed on to the listeners.
   **/
  public synchronized static void connectWithRetry( Component mainWindow )  {
    try {
      // With no session, the user must log in first; cancelling ends the call with a "Not
      // connected." exception.
      if( session == null ) {
        if( !reconnect( "Reconnecting" ) ) {
          throw new Exception( "Not connected." );
        }
      }

      // beforeCall runs once before the retry loop and afterCall once in the finally block,
      // however many logins happen in between.
      notifyBefore( mainWindow );

      try {
        while( true ) {
          try {
            session.onSessionAttached( session );
            return;
          } catch( ServerClient.ExSessionInvalid e ) {
            // An invalid session leads to a fresh login and another try; if the user cancels, the
            // original exception propagates.
            if( !reconnect( "Session timed out" ) ) throw e;
          }
        }
      } finally {
        notifyAfter( mainWindow );
      }
    } catch( Throwable e ) {
      rethrow( e );
    }
  }

  private static void notifyBefore( Component mainWindow ) {
    if( listeners == null ) return;
    for( int i=0; i<listeners.size(); i++ ) {
      SessionManagerListener listener = (SessionManagerListener) listeners.get( i );
      listener.beforeCall( mainWindow );
    }
  }

  private static void notifyAfter( Component mainWindow ) {
    if( listeners == null ) return;
    for( int i=0; i<listeners.size(); i++ ) {
      SessionManagerListener listener = (SessionManagerListener) listeners.get( i );
      listener.afterCall( mainWindow );
    }
  }

  /**
   * Shows the login dialog without a reason and waits for it.
   *
   * @return <code>true</code> if a connection was made,
   *  <code>false</code> if it was not.
   */
  public static boolean connect() {
    // A null reason means showLoginDialog shows no failure message before the dialog opens.
    return reconnect( null );
  }

  /**
   * Shows the login dialog on the event dispatch thread and waits for it.
   *
   * @param reason The reason shown for logging in, or <code>null</code>.
   *
   * @return <code>true</code> if a connection was made,
   *  <code>false</code> otherwise.
   *
   * @see #showLoginDialog(String)
   **/
  private static boolean reconnect( final String reason ) {
    try {
      // On the event dispatch thread the dialog is shown directly, because invokeAndWait cannot be
      // called from that thread.
      if( SwingUtilities.isEventDispatchThread() ) return showLoginDialog( reason );
      else {
        ReconnectTask task = new ReconnectTask( reason );
        try {
          // Blocks this thread until the dialog loop on the event dispatch thread finishes; if the
          // hand-off itself throws, the login counts as failed.
          SwingUtilities.invokeAndWait( task );
        } catch( Throwable inner ) {
          return false;
        }

        // A cancelled dialog returns false, while an exception thrown inside the dialog loop is
        // rethrown on this thread.
        if( !task.isSucceeded() ) {
          if( task.getFailure() != null ) throw task.getFailure();
          return false;
        }

        return true;
      }
    } catch( Throwable e ) {
      rethrow( e );
    }
    // Never reached, since rethrow always throws, but the compiler needs a return after the catch.
    return false;
  }

  /**
   * Displays the login dialog until a connection is made, so that the user
   * can (re)enter the connection settings, user name and password.
   *
   * @param message If not <code>null</code>, the reason for logging in.
   *
   * @return <code>true</code> once connected, <code>false</code> otherwise.
   **/
  static boolean showLoginDialog( String message ) {
    // The message becomes the first failure shown in the dialog.
    FailureInfo failure = (message == null) ? null : new FailureInfo( message );

    // Drops any existing session without sending a logoff; listeners still get onDisconnect.
    disconnect( false );

    LoginDialog mainDialog = LoginDialog.getInstance();
    FailureTranslator translator = new FailureTranslator( mainDialog );

    if( failure != null ) mainDialog.showFailure( failure );
    // Each pass of the loop reads the settings the user entered while the dialog was open.
    mainDialog.setVisible( true );

    boolean loginOk = false;
    while( !loginOk ) {
      // Returns false without connecting as soon as the dialog is cancelled.
      if( !mainDialog.isLoggedIn() ) return false;

      try {
        ServerAddress address = mainDialog.createConnection();
        ProxyAddress proxy = mainDialog.createProxy();
        Credentials credentials = mainDialog.getCredentials();
        boolean compressionEnabled = mainDialog.isCompressEnabled();

        // A session left by an earlier pass, for example one that connected but failed to log on,
        // is logged off and cleared here before the next attempt.
        disconnect( true );
        // The server object is reused only when its config equals the address entered; disconnect
        // clears currentServer whenever it clears a session, so then a new server is always built.
        if( (currentServer == null) || !currentServer.getConfig().equals( address ) ) {
          currentServer = new RemoteServer( address );
          if( debugEnabled ) RemoteServer.setDebugMode( true );

          currentServer.activate();
        }

        // The proxy is applied on every pass, including to a reused server.
        currentServer.setProxy( proxy );

        Exception connectException = null;
        try {
          session = currentServer.connect();
        } catch( RemoteServer.ExConnect e ) {
          connectException = e;
        } catch( RemoteServer.ExSSLConnect e ) {
          connectException = e;
        }
        // If the host name now resolves inconsistently, its cached addresses are evicted and the
        // server is rebuilt for one more connect; any failure of that second try, or the first
        // failure otherwise, reaches the catch below.
        if( connectException != null ) {
          String changedHost = address.getHost();
          if( HostAddress.hasInconsistentAddresses( changedHost ) ) {
            HostAddress.evict( changedHost );

            currentServer = new RemoteServer( address );
            currentServer.setProxy( proxy );
            if( debugEnabled ) RemoteServer.setDebugMode( true );
            currentServer.activate();

            session = currentServer.connect();
          } else {
            throw connectException;
          }
        }

        // Compression is set before logon, so the logon request already uses it.
        session.setCompressed( compressionEnabled );
        session.logon( credentials );

        String host = address.getHost();
        String userId = credentials.user;
        String password = credentials.password;

        // Listeners learn of the new session before the settings are saved and the loop ends.
        for( int i=0; i<listeners.size(); i++ ) {
          SessionManagerListener listener = (SessionManagerListener) listeners.get( i );
          listener.onConnected( session, address );
        }

        mainDialog.saveSettings();
        loginOk = true;
      } catch( Throwable e ) {
        // Every failure, whatever its type, is turned into a FailureInfo for the dialog; only
        // FATAL ones also print a stack trace.
        failure = translator.toFailureInfo( e );
        if( failure.severity == FailureInfo.Severity.FATAL ) e.printStackTrace();
      }

      // The dialog reopens with the error, and the loop tries again with whatever the user enters
      // next.
      if( !loginOk ) {
        mainDialog.showFailure( failure );
        mainDialog.setVisible( true );
      }
    }
    return true;
  }

  public static void sendRequest( int priority ) {
    // Uses the current session as it stands, without a login when it is null.
    ServiceRequest.runTask( session, priority, null );
  }

  public static RemoteServer getCurrentServer() {
    return currentServer;
  }

  /**
   * Disconnects from the server, logging off the current user.
   * If there is no session, this operation has no effect.
   **/
  public synchronized static void logoff() {
    disconnect( true );
  }

  /**
   * Does nothing when there is no session. A failed logoff is ignored, so listeners are still told
   * and both fields are still cleared.
   */
  private static void disconnect( boolean logoff ) {
    if( session != null ) {
      AbstractServerSession toClose = session;

      if( logoff ) {
        try {
          toClose.execute( "system.logoff", null );
        } catch( Throwable e1 ) {
        }
      }

      // Listeners are called after fireChanged and before the fields are cleared, so the old
      // session is still current while they run.
      if( session != null ) session.fireChanged();

      for( int i=0; i<listeners.size(); i++ ) {
        SessionManagerListener listener = (SessionManagerListener) listeners.get( i );
        listener.onDisconnect();
      }

      session = null;
      currentServer = null;
    }
  }

  public static XmlElement execute( Component owner, final String service, final String args ) {
    final Route route = null;
    final DataSource data = null;
    final ReadableSource response = null;
    final QueryOptions options = null;
    // Passes nulls for route, data, response and options to the general overload.
    return execute( owner, route, service, args, data, response, options );
  }

  public static XmlElement execute( Component owner, final Route route, final String service, final String args,
    final DataSource data, final ReadableSource response, QueryOptions options ) {
    ArrayList toBeCollected = null;

    // A single data source is wrapped in a one-element list so the retry loop can reset it.
    if( data != null ) {
      toBeCollected = new ArrayList( 1 );
      toBeCollected.add( data );
    }

    return execute( owner, route, service, args, toBeCollected, response, options );
  }

  public static XmlElement execute( Component owner, final Route route, final String service, final String args,
    final List toBeCollected, final ReadableSource response, final QueryOptions options )
  {
    try {
      // Without a session the user must log in first; cancelling throws "Not connected.".
      if( session == null )
        if( !reconnect("Reconnecting") ) throw new Exception( "Not connected." );

      notifyBefore( owner );

      try {
        for( ;; ) {
          Exception connectException = null;
          String reason = null;

          try {
            // A new request is built on each pass, so a retry uses whatever session the last login
            // set.
            ServiceRequest request = new ServiceRequest( session, route, service, args, 0, options );

            try {
              return request.execute( toBeCollected, response );
            } finally {
              // The request is released whether execute returns or throws.
              request.release();
            }
          } catch( ServerClient.ExSessionInvalid e ) {
            reason = "Session timed out";
          } catch( RemoteServer.ExConnect e ) {
            // A connect failure leads to a new login only when the host's addresses have become
            // inconsistent; the cached entry is evicted first. Any other connect failure
            // propagates at once.
            if( HostAddress.hasInconsistentAddresses( currentServer.getHostName() ) ) {
              connectException = e;
              HostAddress.evict( currentServer.getHostName() );
              reason = "Destination has changed";
            } else throw e;
          } catch( RemoteServer.ExSSLConnect e ) {
            if( HostAddress.hasInconsistentAddresses( currentServer.getHostName() ) ) {
              connectException = e;
              HostAddress.evict( currentServer.getHostName() );
              reason = "Destination has changed";
            } else throw e;
          }

          // If the user cancels, the saved connect exception is thrown, or "Not connected." after
          // a timeout.
          if( !reconnect(reason) ) {
            if( connectException != null ) throw connectException;
            else throw new Exception( "Not connected." );
          } else if( toBeCollected != null ) {
            for( int i=0; i<toBeCollected.size(); i++ ) {
              DataSource next = (DataSource) toBeCollected.get( i );
              next.reset();
            }
          }
        }
      } finally {
        notifyAfter( owner );
      }
    } catch( Throwable e ) {
      rethrow( e );
    }
    // Never reached, since rethrow always throws, but the compiler needs a return statement.
    return null;
  }

  /**
   * Runs a probe against the current session and retries with a new login when the session is
   * reported invalid.
   */
  public static Object execute( Component owner, Probe probe ) {
    try {
      if( session == null )
        if( !reconnect("Reconnecting") ) throw new Exception( "Not connected." );

      notifyBefore( owner );

      try {
        while(true) {
          try {
            // The probe gets the session itself, so after a new login the retry runs against the
            // new session.
            return probe.probe( session );
          } catch( ServerClient.ExSessionInvalid e ) {
            if( !reconnect("Session timed out") ) throw e;
          }
        }
      } finally {
        notifyAfter( owner );
      }
    } catch( Throwable e ) {
      rethrow( e );
    }
    return null;//notreached
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> void rethrow( Throwable e ) throws T {
    throw (T) e;
  }
}
