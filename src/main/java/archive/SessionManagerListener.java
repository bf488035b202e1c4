package archive;

import java.awt.Component;

/**
 * Callbacks from SessionManager; beforeCall and afterCall bracket each call it makes.
 */
public interface SessionManagerListener {
  public void onConnected( AbstractServerSession newSession, ServerAddress host );

  public void beforeCall( Component owner );

  public void afterCall( Component owner );

  public void onDisconnect();
}
