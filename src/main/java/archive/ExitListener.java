package archive;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * Listens for main frame close operation and displays a confirmation dialog.
 */
final class ExitListener extends WindowAdapter {

    private MainFrame owner;

    /**
     * Constructor.
     */
    ExitListener (final MainFrame owner) {

        super ();
        this.owner = owner;
    }

    /**
     * Handles window closing event, and displays the exit confirmation
     * dialog.
     */
    public final void windowClosing (final WindowEvent event) {


        String query = "Do you wish to exit " + this.owner.appName + "?";
        String title = "Confirm exit";
        Object[] buttons = new Object[] { "Yes", "No" };
        // "No" (index 1) is the default button.
        int choice = JOptionPane.showOptionDialog (
            this.owner, query, title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, buttons,
            buttons[1]);
        // Only "Yes" exits; closing the dialog returns -1 and is treated as "No". System.exit ends
        // the whole JVM.
        if (choice == 0) {

            System.exit (0);
        }
    }
}
