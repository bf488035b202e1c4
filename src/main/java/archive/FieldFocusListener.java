package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * On focus gain, selects all of passwordField's text so new typing replaces it.
 */
final class FieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  FieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.passwordField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
