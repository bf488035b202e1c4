package archive;

import java.io.File;

public final class KeyStoreFactory {
  private static final PasswordSource defaultPassword = new ShiftedCharBuffer(
    new char[] { 'p', 'a', 's', 's', 'w', 'o', 'r', 'd' });
  private final ConfigLocator config;

  public KeyStoreFactory(ConfigLocator config) {
    this.config = config;
  }

  public final KeyStoreSpec createKeyStore() {
    ConfigStore props = config.propertiesFor("key-store");
    XmlElement defn = props.getConfig();
    // No key-store configuration means the certs config directory, the default password and no
    // type.
    if (defn == null) {
      return new KeyStoreSpec(getCertsDir(), defaultPassword);
    }
    String type = getStringAttribute(defn, "type");

    String fileName = getStringAttribute(defn, "file");
    // A missing file attribute falls back to the certs directory.
    File file = fileName == null ? getCertsDir() : new File(fileName);

    String passwordText = getStringAttribute(defn, "password");
    PasswordSource password;
    // The default password is also used when only the password attribute is absent.
    if (passwordText == null) {
      password = defaultPassword;
    } else {
      password = new ShiftedCharBuffer(passwordText.toCharArray());
    }
    return new KeyStoreSpec(type, file, password);
  }

  private File getCertsDir() {
    return config.resolveFile("certs");
  }

  private static String getStringAttribute(XmlElement defn, String name) {
    try {
      XmlElement element = defn.selectOrCreate(name, false);
      // An absent child element reads as a missing value.
      if (element == null) {
        return null;
      }
      return element.formatValue((ElementDefinition) null);
    } catch (Throwable e) {
      // Errors propagate; any other failure reads as a missing value.
      if (e instanceof Error) {
        throw (Error) e;
      }
      return null;
    }
  }
}
