/*
 * Checks that settings saved through Settings, once its source is a ConfigStore on a file in a
 * temporary folder, are read back by a new ConfigStore on that file. setSource comes before
 * getSettings and saveSettings, so both use that file. The test adds login/server/address and
 * transport and reads them back by path.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest
{
  @Test
  void savedSettingsAreReadAtTheNextStart(@TempDir File dir) throws Exception
  {
    File file = new File(dir, "config/aterm-properties.xml");
    Settings.setSource(new ConfigStore(file));
    XmlElement server = new XmlElement("server");
    server.addChild(new XmlElement("address", "localhost"));
    server.addChild(new XmlElement("transport", "TCP/IP"));
    XmlElement login = new XmlElement("login");
    login.addChild(server);
    Settings.getSettings().addChild(login);
    Settings.saveSettings();

    XmlElement read = new ConfigStore(file).getConfig();
    assertEquals("localhost", read.selectString("login/server/address"));
    assertEquals("TCP/IP", read.selectString("login/server/transport"));
  }
}
