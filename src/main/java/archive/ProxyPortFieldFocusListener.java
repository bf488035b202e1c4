/*
 * Selects all text in the dialog's proxy port field when it gains focus, so typing replaces the
 * old value.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class ProxyPortFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  ProxyPortFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.proxyPortField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
