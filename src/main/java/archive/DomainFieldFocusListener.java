/*
 * Selects all text in the dialog's domain field when it gains focus, so typing replaces the old
 * value.
 */
package archive;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class DomainFieldFocusListener implements FocusListener {
  private LoginDialog dialog;
  
  DomainFieldFocusListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void focusGained( FocusEvent evt ) {
    this.dialog.domainField.selectAll();
  }
  
  public final void focusLost( FocusEvent evt ) { }
}
