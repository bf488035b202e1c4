/*
 * Re-checks caps lock on every key event and shows or hides the dialog's warning to match.
 */
package archive;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class KeyChangeListener implements KeyListener {
  private LoginDialog dialog;
  
  KeyChangeListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  /**
   * All three key callbacks do the same check, so the warning follows the key state after each
   * press, release or typed character.
   */
  public final void keyPressed( KeyEvent evt ) {
    this.dialog.setCapsLockWarning( LoginDialog.capsLockOn( this.dialog ) );
  }
  
  public final void keyReleased( KeyEvent evt ) {
    this.dialog.setCapsLockWarning( LoginDialog.capsLockOn( this.dialog ) );
  }
  
  public final void keyTyped( KeyEvent evt ) {
    this.dialog.setCapsLockWarning( LoginDialog.capsLockOn( this.dialog ) );
  }
}
