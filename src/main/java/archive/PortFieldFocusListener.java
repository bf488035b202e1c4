/*
 * Selects all text in the dialog's port field when it gains focus, so typing replaces the old
 * port.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class PortFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  PortFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.portField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
