package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog through close with status 2, distinct from Connect1ActionListener's
 * 1.
 */
final class Connect2ActionListener implements ActionListener {
  private LoginDialog dialog;
  
  Connect2ActionListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    LoginDialog.close( this.dialog, 2 );
  }
}
