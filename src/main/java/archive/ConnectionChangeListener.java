/*
 * Refreshes the dialog's encryption warning from its current transport and allow-untrusted setting
 * whenever the watched item changes.
 */
package archive;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ConnectionChangeListener implements ItemListener {
  private LoginDialog dialog;
  
  ConnectionChangeListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  /**
   * It does not filter on the state change, so a selection and the matching deselection both
   * recompute the warning.
   */
  public final void itemStateChanged( ItemEvent evt ) {
    this.dialog.updateEncryptionWarning( this.dialog.getTransport(), this.dialog.isAllowUntrusted() );
  }
}
