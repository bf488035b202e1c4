package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog through close with status 1, distinct from Connect2ActionListener's
 * 2.
 */
final class Connect1ActionListener implements ActionListener {
  private LoginDialog dialog;
  
  Connect1ActionListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    LoginDialog.close( this.dialog, 1 );
  }
}
