/*
 * Selects all text in the dialog's password field when it gains focus, so typing replaces the old
 * password.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class PasswordFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  PasswordFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.passwordField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
