/*
 * Selects all text in the dialog's proxy password field when it gains focus, so typing replaces
 * the old value.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class ProxyPasswordFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  ProxyPasswordFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.proxyPasswordField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
