/*
 * Puts a default port into the dialog's port field when a transport is chosen, then refreshes the
 * encryption warning for that transport.
 */
package archive;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ProtocolListener implements ItemListener {
  private LoginDialog dialog;
  
  ProtocolListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }

  public final void itemStateChanged( ItemEvent evt ) {
    // Only SELECTED events count, so deselecting the old transport does not set its port.
    if( evt.getStateChange() == ItemEvent.SELECTED ) {
      String protocol = this.dialog.transportBox.getSelectedItem().toString();
      // HTTP gives 80 and HTTPS gives 443; any other transport gets 1967. A port the user typed
      // earlier is overwritten.
      if( protocol.equals( "HTTP" ) ) this.dialog.portField.setText( "80" );
      else if( protocol.equals( "HTTPS" ) ) this.dialog.portField.setText( "443" );
      else this.dialog.portField.setText( "1967" );
      this.dialog.updateEncryptionWarning( protocol, this.dialog.isAllowUntrusted() );
    }
  }
}
