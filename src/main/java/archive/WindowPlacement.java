/*
 * Positions a window centred over its parent, or over the screen when there is no parent, keeps it
 * on the screen, and registers modal dialogs with a ModalDialogTracker. openWindows is the stack
 * those trackers fill and empty, and bringToFront raises every window in it.
 */
package archive;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Iterator;
import java.util.Stack;

public final class WindowPlacement {
  public static void center( Window parent, Window dialog, int position ) {
    Dimension sizeScreen = Toolkit.getDefaultToolkit().getScreenSize();

    int parentX, parentY, parentW, parentH;
    if( parent == null ) {
      parentX = parentY = 0;
      parentW = sizeScreen.width;
      parentH = sizeScreen.height;
    } else {
      parentX = parent.getX();
      parentY = parent.getY();
      parentW = parent.getWidth();
      parentH = parent.getHeight();
    }

    // For example, with no parent on a 1920x1080 screen, a 400x300 dialog gets left (1920-400)/2 =
    // 760 and top (1080-300)/2 = 390.
    int left = parentX + ((parentW - dialog.getWidth()) / 2);
    int top = parentY + ((parentH - dialog.getHeight()) / 2);

    // A parent at x 1800 with width 400 centres a 400-wide dialog at 1800; 1800+400 exceeds 1920,
    // so left becomes 1520. The check against zero runs last, so a dialog wider than the screen
    // starts at 0.
    if( left+dialog.getWidth() > sizeScreen.width )
      left = sizeScreen.width - dialog.getWidth();
    if( left < 0 ) left = 0;

    if( top+dialog.getHeight() > sizeScreen.height )
      top = sizeScreen.height - dialog.getHeight();
    if( top < 0 ) top = 0;

    dialog.setLocation( left, top );
    registerModal( parent, dialog );
  }

  private static synchronized void registerModal( Window parent, Window dialog ) {
    if( !(dialog instanceof Dialog) ) return;
    Dialog modal = (Dialog) dialog;

    if( !modal.isModal() ) return;
    // Only modal Dialogs that have a parent are tracked; a modal dialog without a parent is never
    // raised.
    if( parent != null ) new ModalDialogTracker( parent, modal );
  }

  static synchronized void bringToFront() {
    // Windows are raised in the order they were pushed, so the most recently opened one ends up on
    // top.
    Iterator it = openWindows.iterator();
    while( it.hasNext() ) {
      Window next = (Window) it.next();
      next.toFront();
    }
  }

  static Stack openWindows = new Stack();
}
