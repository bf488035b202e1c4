package archive;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Routes window closing to LoginDialog.closeCancelled for the dialog given at construction.
 */
final class WindowCloseHandler extends WindowAdapter {
  private LoginDialog dialog;
  
  WindowCloseHandler( LoginDialog dialog ) {
    this.dialog = dialog;
  }

  @Override
  public final void windowClosing( WindowEvent evt ) {
    LoginDialog.closeCancelled( this.dialog, evt );
  }
}
