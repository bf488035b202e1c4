/*
 * Keeps the dialog's caps-lock warning in step with focus: it is shown on gaining focus only if
 * caps lock is on, and always hidden on losing focus.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class CapsLockFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  CapsLockFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.setCapsLockWarning( LoginDialog.capsLockOn( this.dialog ) );
  }
  
  public final void focusLost( FocusEvent evt ) {
    this.dialog.setCapsLockWarning( false );
  }
}
