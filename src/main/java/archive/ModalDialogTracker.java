/*
 * Keeps a modal dialog in the shared WindowPlacement.openWindows stack while it is open, and
 * raises the stacked windows whenever its owner is activated, so the dialog is not left behind the
 * window it blocks.
 */
package archive;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ModalDialogTracker extends WindowAdapter {
  private Window owner;
  private Window dialog;

  public ModalDialogTracker( Window owner, Dialog dialog ) {
    this.owner = owner;
    this.dialog = dialog;

    // Listening on both windows means the first windowClosed from either one ends the tracking.
    this.owner.addWindowListener( this );
    this.dialog.addWindowListener( this );
    WindowPlacement.openWindows.add( dialog );
  }

  @Override
  public final void windowClosed( WindowEvent evt ) {
    // Detaches from both windows and drops the dialog from the stack, so a closed dialog is no
    // longer raised.
    this.owner.removeWindowListener( this );
    this.dialog.removeWindowListener( this );
    WindowPlacement.openWindows.remove( this.dialog );
  }

  @Override
  public final void windowActivated( WindowEvent evt ) {
    // Activation of the dialog itself is ignored; only the owner's activation raises the windows.
    if( evt.getSource().equals(this.owner) ) WindowPlacement.bringToFront(); 
  }
}
