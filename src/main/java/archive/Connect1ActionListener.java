package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog through closeWithStatus with status 1, distinct from Connect2ActionListener's
 * 2.
 */
final class Connect1ActionListener implements ActionListener {
  private LoginDialog dialog;
  
  Connect1ActionListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    LoginDialog.closeWithStatus( this.dialog, 1 );
  }
}
