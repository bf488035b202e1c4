/*
 * An immutable record of one saved connection's settings, shown in lists by its name and matched
 * by name alone.
 */
package archive;

final class SavedConnection {
  public final String name, transport, port;
  public final boolean compress, useProxyServer, alwaysTrustServer;
  
  public SavedConnection( String name, String transport, String port, boolean compress,
      boolean useProxyServer, boolean alwaysTrustServer ) {
    this.name = name;
    this.transport = transport;
    this.port = port;
    this.compress = compress;
    this.useProxyServer = useProxyServer;
    this.alwaysTrustServer = alwaysTrustServer;
  }

  @Override
  public final String toString() {
    // Returning the name is what a combo box displays for this entry.
    return this.name;
  }

  @Override
  public final boolean equals( Object other ) {
    // A String argument is compared with the name, so a saved entry equals its own name string;
    // any other argument is cast to SavedConnection and compared by name.
    if( other instanceof String ) {
      return this.name.equals( other );
    } else {
      SavedConnection conn = (SavedConnection) other;
      return conn.name.equals( this.name );
    }
  }
}
