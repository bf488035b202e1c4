package archive;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Frame with a status bar that shows a wait cursor while busy.
 */
public class BusyFrame extends JFrame {

    private JPanel contentPanel;
    private JLabel statusLabel;
    /**
     * Nesting depth of busy calls; the cursor changes only on 0-to-1 and 1-to-0 transitions.
     */
    private int busyCount;
    private Dimension pendingSize;

    /**
     * Constructor.
     */
    public BusyFrame () {

        super ();
        Container content = getContentPane ();

        /* Create the content pane. */
        this.contentPanel = new JPanel (new BorderLayout ());
        JPanel status = new JPanel (new GridBagLayout ());
        status.setBorder (BorderFactory.createEmptyBorder (0, 4, 0, 4));
        // Fixes the status bar's preferred height at 24 pixels.
        status.setPreferredSize (new Dimension (100, 24));
        this.statusLabel = new JLabel ();

        /* Add the components to the content pane. */
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        status.add (this.statusLabel, constraints);
        this.contentPanel.add (status, BorderLayout.SOUTH);
        content.add (this.contentPanel);
        this.busyCount = 0;
        this.pendingSize = null;
    }

    /**
     * Increments the busy count.
     */
    public final synchronized void beginBusy () {

        // Synchronized because busy calls may come from any thread.
        if (this.busyCount++ == 0) {

            setBusyCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
        }
    }

    /**
     * Decrements the busy count.
     */
    public final synchronized void endBusy () {

        // The default cursor returns only when the outermost busy call ends.
        if (--this.busyCount == 0) {

            setBusyCursor (Cursor.getDefaultCursor ());
        }
    }

    /**
     * Sets the busy cursor from the AWT thread.
     */
    private void setBusyCursor (final Cursor cursor) {

        // Swing components are touched only on the event dispatch thread; other threads queue the
        // change.
        if (SwingUtilities.isEventDispatchThread ()) {

            setCursor (cursor);

        } else {

            /* Invoke a runnable on the AWT thread to set the cursor. */
            try {

                // Failures to queue the update are ignored, leaving the cursor unchanged.
                SwingUtilities.invokeLater (new CursorUpdate (this, cursor));

            } catch (Throwable ignore) { }
        }
    }

    /**
     * Called when the cursor changes.
     *
     * @param busy True if the cursor changed from the default cursor to the
     * predefined <code>Cursor.WAIT_CURSOR</code>.
     */
    protected void onCursorChanged (final boolean busy) { }
}
