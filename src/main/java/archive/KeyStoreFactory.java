package archive;

import java.io.File;

public final class KeyStoreFactory {
  private static final PasswordSource defaultPassword = new ShiftedCharBuffer(
    new char[] { 'p', 'a', 's', 's', 'w', 'o', 'r', 'd' });
  private final ConfigLocator config;

  public KeyStoreFactory(ConfigLocator config) {
    this.config = config;
  }

  public final KeyStoreSpec createKeyStoreSpec() {
    ConfigStore props = config.propertiesFor("key-store");
    XmlElement defn = props.getConfig();
    // No key-store configuration means the certs file in the config directory, the default
    // password and no type.
    if (defn == null) {
      return new KeyStoreSpec(getCertsFile(), defaultPassword);
    }
    String type = getElementValue(defn, "type");

    String fileName = getElementValue(defn, "file");
    // A missing file element falls back to the certs file.
    File file = fileName == null ? getCertsFile() : new File(fileName);

    String passwordText = getElementValue(defn, "password");
    PasswordSource password;
    // The default password is also used when only the password element is absent.
    if (passwordText == null) {
      password = defaultPassword;
    } else {
      password = new ShiftedCharBuffer(passwordText.toCharArray());
    }
    return new KeyStoreSpec(type, file, password);
  }

  private File getCertsFile() {
    return config.resolveFile("certs");
  }

  private static String getElementValue(XmlElement defn, String name) {
    try {
      XmlElement element = defn.selectOrCreate(name, false);
      // An absent child element reads as a missing value.
      if (element == null) {
        return null;
      }
      return element.formatValue(null);
    } catch (Throwable e) {
      // Errors propagate; any other failure reads as a missing value.
      if (e instanceof Error) {
        throw (Error) e;
      }
      return null;
    }
  }
}
