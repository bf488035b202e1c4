/*
 * Handles clipboard and drag-and-drop for a Console's text area. Copy puts the selected text on
 * the clipboard, and cut does so only when the caret is on the console's last line. Imports accept
 * a URL, a file list or plain text, checked in that order, and pass the data to the matching owner
 * insert method. Import failures go to ErrorReporter and end in false rather than an exception.
 */
package archive;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

public final class TextTransferHandler extends TransferHandler {
    private Console owner;
    private DataFlavor urlFlavor;
    private DataFlavor fileListFlavor;
    private DataFlavor stringFlavor;

    public TextTransferHandler(final Console owner) {
        this.owner = owner;
        try {
            // A flavor whose representation class is java.net.URL; if building it throws, the
            // trace is printed and urlFlavor stays null.
            this.urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        this.fileListFlavor = DataFlavor.javaFileListFlavor;
        this.stringFlavor = DataFlavor.stringFlavor;
    }

    public final void exportToClipboard(final JComponent comp, final Clipboard clip, final int action) {
        // The cast assumes the handler is installed on a JTextArea; any other component throws
        // ClassCastException.
        final JTextArea textArea = (JTextArea) comp;
        final StringSelection stringSelection = new StringSelection(textArea.getSelectedText());
        // A MOVE (cut) only happens with the caret on the last line; otherwise nothing is placed on
        // the clipboard or removed.
        switch (action) {
            case COPY: {
                clip.setContents(stringSelection, stringSelection);
                return;
            }
            case MOVE: {
                if (this.owner.isCaretOnLastLine()) {
                    clip.setContents(stringSelection, stringSelection);
                    // Removes the cut text from the area once it is on the clipboard.
                    textArea.replaceSelection("");
                    break;
                }
                break;
            }
            default: {}
        }
    }

    public final boolean importData(final JComponent comp, final Transferable t) {
        if (!this.canImport(comp, t.getTransferDataFlavors())) {
            return false;
        }
        try {
            // Flavors are tried in a fixed order, URL, then file list, then string, so a drop
            // offering both a URL and plain text goes to insertUrl.
            if (this.hasUrlFlavor(t.getTransferDataFlavors())) {
                final URL url = (URL) t.getTransferData(this.urlFlavor);
                this.owner.insertUrl(url);
                return true;
            }
            if (this.hasFileListFlavor(t.getTransferDataFlavors())) {
                // The file-list flavor yields a java.util.List of File objects, which is passed
                // whole to insertFile.
                final List files = (List) t.getTransferData(this.fileListFlavor);
                this.owner.insertFile(files);
                return true;
            }
            if (this.hasStringFlavor(t.getTransferDataFlavors())) {
                final String s = (String) t.getTransferData(this.stringFlavor);
                this.owner.insert(s);
                return true;
            }
            return false;
        }
        catch (Throwable e) {
            // Covers UnsupportedFlavorException and IOException from getTransferData as well as
            // failures inside the owner's insert methods.
            ErrorReporter.report(e);
            return false;
        }
    }

    /**
     * Ignores comp and accepts when any of the three flavors is present. A null array is refused
     * before the scans, which would otherwise dereference it.
     */
    public final boolean canImport(final JComponent comp, final DataFlavor[] flavor) {
        if (flavor == null) {
            return false;
        }
        if (this.hasUrlFlavor(flavor)) {
            return true;
        }
        if (this.hasFileListFlavor(flavor)) {
            return true;
        }
        if (this.hasStringFlavor(flavor)) {
            return true;
        }
        return false;
    }

    /**
     * Scans linearly with DataFlavor.equals, which matches on MIME type and representation class.
     */
    private boolean hasUrlFlavor(final DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; ++i) {
            if (this.urlFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFileListFlavor(final DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; ++i) {
            if (this.fileListFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean hasStringFlavor(final DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; ++i) {
            if (this.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }
}
