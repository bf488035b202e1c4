/*
 * Selects all text in the dialog's proxy user field when it gains focus, so typing replaces the
 * old value.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class ProxyUserFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  ProxyUserFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.proxyUserField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
