package archive;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.WindowConstants;

/**
 * Main application frame that asks for confirmation before exiting.
 */
public class MainFrame extends BusyFrame {

    String appName;

    /**
     * Constructor.
     */
    public MainFrame (final String appName) {

        super ();

        this.appName = appName;

        /* Set the default exit behaviour. */
        setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
        // The close button does nothing by itself; the listener asks first and decides whether to
        // exit.
        addWindowListener (new ExitListener (this));
    }

    @Override
    public void pack () {

        super.pack ();

        /* Size the window to half the screen and centre it. */
        Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
        Dimension windowSize = null;
        if (windowSize == null) {

            // E.g. a 1920x1080 screen gives a 960x540 window.
            setSize (screenSize.width / 2, screenSize.height / 2);

        } else {

            setSize (windowSize);
        }
        screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
        windowSize = getSize ();
        // Centred, clamped at 0 so the top-left corner stays on screen. E.g. (1920 - 960) / 2 =
        // 480.
        setLocation (Math.max (0, (screenSize.width - windowSize.width) / 2),
            Math.max (0, (screenSize.height - windowSize.height) / 2));
    }
}
