package archive;

final class SavedConnection {
  public final String name, host, port;
  public final boolean useSsl, savePassword, verifyCertificate;
  
  public SavedConnection( String name, String host, String port, boolean useSsl,
      boolean savePswd, boolean verifyCert ) {
    this.name = name;
    this.host = host;
    this.port = port;
    this.useSsl = useSsl;
    this.savePassword = savePswd;
    this.verifyCertificate = verifyCert;
  }

  @Override
  public final String toString() {
    // Lists and combo boxes display this name for the entry.
    return this.name;
  }

  @Override
  public final boolean equals( Object other ) {
    // A plain String matches by name, so a saved entry can be found from the text of its name.
    if( other instanceof String ) {
      String name2 = (String) other;
      return this.name.equals( name2 );
    } else {
      SavedConnection conn = (SavedConnection) other;
      return conn.name.equals( this.name );
    }
  }
}
