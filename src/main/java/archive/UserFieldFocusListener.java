/*
 * Selects all text in the dialog's user field when it gains focus, so typing replaces the old user
 * name.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class UserFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  UserFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.userField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
