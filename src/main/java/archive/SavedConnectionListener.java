/*
 * When a saved server is picked, copies its stored settings into the dialog's fields and refreshes
 * the encryption warning.
 */
package archive;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SavedConnectionListener implements ItemListener {
  private LoginDialog dialog;
  
  SavedConnectionListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void itemStateChanged( ItemEvent evt ) {
    if( evt.getStateChange() == ItemEvent.SELECTED ) {
      // The lookup uses the selected item's text, so a name with no saved entry returns null and
      // leaves the fields unchanged.
      SavedConnection saved = LoginDialog.findServer( this.dialog,
          this.dialog.serverBox.getSelectedItem().toString() );
      
      if( saved != null ) {
        // The port is set after the transport, so if choosing the transport resets the port to its
        // default, the saved port still wins.
        this.dialog.transportBox.setSelectedItem( saved.transport );
        this.dialog.portField.setText( saved.port );
        this.dialog.compressBox.setSelected( saved.compress );
        this.dialog.proxyBox.setSelected( saved.useProxyServer );
        // The warning uses the saved alwaysTrustServer flag, not the dialog's current
        // allow-untrusted setting.
        this.dialog.updateEncryptionWarning( saved.transport, saved.alwaysTrustServer );
      }
    }
  }
}
