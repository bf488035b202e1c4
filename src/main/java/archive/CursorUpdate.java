package archive;

import java.awt.Cursor;

/**
 * Updates the cursor on the AWT thread.
 */
final class CursorUpdate implements Runnable {

    private BusyFrame frame;
    private Cursor cursor;

    /**
     * Constructor.
     */
    public CursorUpdate (final BusyFrame frame,
                         final Cursor cursor) {

        this.frame = frame;
        this.cursor = cursor;
    }

    /**
     * Sets the frame cursor and calls onCursorChanged.
     */
    public final void run () {

        // Runs on the event dispatch thread via invokeLater.
        this.frame.setCursor (this.cursor);
        // Only a WAIT_CURSOR counts as busy.
        if (this.cursor.getType () == Cursor.WAIT_CURSOR) {

            this.frame.onCursorChanged (true);

        } else {

            this.frame.onCursorChanged (false);
        }
    }
}
