package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog through close with status 2, distinct from LoginActionListener's
 * 1.
 */
final class CancelActionListener implements ActionListener {
  private LoginDialog dialog;
  
  CancelActionListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    LoginDialog.close( this.dialog, 2 );
  }
}
