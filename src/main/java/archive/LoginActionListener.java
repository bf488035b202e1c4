package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog through close with status 1, distinct from CancelActionListener's
 * 2.
 */
final class LoginActionListener implements ActionListener {
  private LoginDialog dialog;
  
  LoginActionListener( LoginDialog dialog ) {
    this.dialog = dialog;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    LoginDialog.close( this.dialog, 1 );
  }
}
