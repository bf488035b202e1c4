/*
 * Each time the dialog window is activated, moves focus to its first empty field.
 */
package archive;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowActivateHandler extends WindowAdapter {
  private LoginDialog dialog;
  
  WindowActivateHandler( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  @Override
  public final void windowActivated( WindowEvent evt ) {
    this.dialog.focusFirstEmptyField();
  }
}
