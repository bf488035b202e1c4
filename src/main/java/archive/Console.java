/*
 * A Swing terminal window built around one JTextArea. Output is written through out, a
 * ConsoleStream that is also installed as System.out, and the last line of the area holds the
 * prompt followed by the user's typed input. Most editing helpers find the input by taking the
 * start of the last line plus the prompt length, so they rely on the last line beginning with the
 * prompt. execute hands the current input to a CommandRunner thread that is created on first use.
 * print and clear can be called from any thread because they post their work to the event dispatch
 * thread. Command history is a Vector walked by historyIndex, and pendingInput keeps the text the
 * user typed before browsing.
 */
package archive;

import arc.mf.client.ConnectionSecurityStatus;
import arc.mf.client.RemoteServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public final class Console extends MainFrame {

	/**
	 * Default font and colours applied in the constructor; resetFont puts textFont back.
	 */
	private static Font textFont = new Font("Lucida", Font.PLAIN, 14);
	private static Font menuFont = new Font("Lucida", Font.PLAIN, 11);
    private static Color textColor = new Color(255, 255, 255);
    private static Color backgroundColor = new Color(0, 0, 64);
    private static Color caretColor = new Color(128, 255, 128);
    private static Color selectionColor = new Color(128, 128, 128);

    /**
     * Colours used by the status description maps; all three states below trusted share red.
     */
    final static Color unknownColor = Color.RED;	
    final static Color openColor = Color.RED;
    final static Color untrustedColor = Color.RED;
    final static Color trustedColor = new Color(0, 128, 0);	

    final static NamedColorEntry defaultStatus = new NamedColorEntry("", "", Color.BLACK);
	
    /**
     * Supplies completions through resolve and runs command lines through runLine on the
     * CommandRunner thread.
     */
    NameResolver session;

    JScrollPane scrollPane = null;
	JTextArea textArea = null;
	
	boolean busy = false;
    /**
     * Holds the cursor from before the first busy call; it is null whenever the console is not
     * busy.
     */
    private Cursor savedCursor = null;
    
    private SecurityStatusPanel statusBar;

    /**
     * Every input offset calculation subtracts this length from the start of the last line, so the
     * last line must begin with exactly this text.
     */
    String prompt = null;
    
    /**
     * Holds command strings, oldest first; push never adds the same command twice in a row.
     */
    Vector history = new Vector();
    /**
     * Ranges from 0 to history.size(); history.size() means new input is being edited rather than
     * a recalled entry.
     */
    int historyIndex = 0;
    
    /**
     * Keeps the line typed before history browsing began, so it can be restored after stepping
     * past the newest entry; push clears it.
     */
    private String pendingInput = null;
    String searchPrefix = null;
    
    PrintStream out = null;
    
    CommandRunner commandRunner = null;
    
    /**
     * True until the first showPrompt; enableInput writes a prompt only while this is set.
     */
    private boolean promptPending = true;
    
    JPopupMenu contextMenu;
	JMenuItem copyItem;
	JMenuItem cutItem;
	JMenuItem pasteItem;
	
	public Console(NameResolver session, String title) {
		super("Aterm");
		
		this.session = session;
		this.prompt = "> ";
		
		Placeholder.reset();
		
		// A failure while creating the stream is swallowed, and out then stays null.
		try {
		    this.out = new ConsoleStream(this);
		} catch (Throwable t) {
		}

		// From here on, System.out output from anywhere in the program appears in this window.
		System.setOut(this.out);		
		
		this.setTitle(title);
		
		this.getContentPane().setLayout(new BorderLayout());
		
		Container contentPane = this.getContentPane();
		
		Dimension prefSize = new Dimension(1000, 500);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(prefSize);
				
		this.textArea = new JTextArea();
		this.textArea.setTransferHandler(new TextTransferHandler(this));
		this.textArea.addKeyListener(new KeyHandler(this));
		this.textArea.addMouseListener(new MouseHandler(this));
		this.textArea.addMouseWheelListener(new MouseWheelHandler(this));
		this.textArea.setLineWrap(true);
		this.textArea.setFont(textFont);
		this.textArea.setForeground(textColor);
		this.textArea.setBackground(backgroundColor);
		this.textArea.setCaretColor(caretColor);
		this.textArea.setSelectionColor(selectionColor);
		this.textArea.setTabSize(2);
		
		if (this.statusBar != null) {
		    this.statusBar.cancel();
		}
		this.textArea.setText("");
		this.promptPending = true;
		// The area starts disabled and without a prompt; enableInput or enableInputNewline later
		// enables it.
		this.textArea.setEnabled(false);	
		this.scrollPane = new JScrollPane();
		this.scrollPane.setViewportView(this.textArea);		
		panel.add(this.scrollPane, BorderLayout.CENTER);
		contentPane.add(panel, BorderLayout.CENTER);
		this.statusBar = new SecurityStatusPanel(this);
		this.getContentPane().add(this.statusBar, BorderLayout.SOUTH);		
		this.pack();	
		
		this.contextMenu = new JPopupMenu();
		this.contextMenu.setFont(menuFont);
		this.contextMenu.addPopupMenuListener(new PopupMenuHandler(this));
		
	    this.copyItem = new JMenuItem("Copy");
		this.copyItem.setEnabled(false);
	    this.copyItem.setMnemonic(KeyEvent.VK_C);
	    this.copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		this.copyItem.addActionListener(new CopyAction(this));

		this.cutItem = new JMenuItem("Cut");
		this.cutItem.setEnabled(false);
	    this.cutItem.setMnemonic(KeyEvent.VK_X);
	    this.cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
	    this.cutItem.addActionListener(new CutAction(this));

		this.pasteItem = new JMenuItem("Paste");
	    this.pasteItem.setEnabled(false);
	    this.pasteItem.setMnemonic(KeyEvent.VK_P);
	    // The mnemonic is P, but the accelerator is Ctrl+V.
	    this.pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
	    this.pasteItem.addActionListener(new PasteAction(this));
	    
		this.contextMenu.add(this.copyItem);
		this.contextMenu.add(this.cutItem);
		this.contextMenu.add(this.pasteItem);

	}
	
	public final PrintStream getOut() {
		return this.out;
	}
	
	/**
	 * Off the event dispatch thread, the text area update is posted as a PrintLineTask and runs
	 * later.
	 */
	public final void print(String s) {
		if (SwingUtilities.isEventDispatchThread()) {
			printLine(s);
		} else {
			SwingUtilities.invokeLater(new PrintLineTask(this, s));
		}		
	}

	/**
	 * Keeps the partly typed input across the output. For example, with a last line of "> ls",
	 * printing "done" writes a line break, then "done" and another line break. The last line is
	 * now empty, so a new "> " is written and "ls" is put back after it.
	 */
	final void printLine(String s) {
		String input = getCurrentInput();
		this.out.println();
		this.out.println(s);
		this.out.flush();
		newlineIfNeeded();
		if (input != null) {
		    replaceInput(input);
		}
	}
	
	public final void clear() {
		if (SwingUtilities.isEventDispatchThread()) {
			clearText();
		} else {
			SwingUtilities.invokeLater(new ClearTask(this));
		}
	}
		
	/**
	 * Also removes the prompt; a failure is printed rather than thrown.
	 */
	final void clearText() {
		try {
			this.textArea.setText("");
		} catch (Throwable t) {
		    t.printStackTrace();
		}
	}
	
	public final void insertUrl(URL url) {
		if (url == null) {
			return;
		}
		
		// Backslashes become forward slashes before the text goes to insert, so it lands in the
		// input area.
		String file = url.toExternalForm();
		file = file.replace('\\', '/');
		
		insert(file);
	}
	
	/**
	 * Only the first file is used. For example, C:\data\a.txt becomes "file:C:/data/a.txt".
	 */
	public final void insertFile(List fileList) {	
		if (fileList == null) {
			return;
		}
	    
		if (fileList.isEmpty()) {
			return;
		}
		
		File file = (File)fileList.get(0);
		String name = file.getAbsolutePath();
		name = name.replace('\\', '/');
		name = "file:" + name;
		
		insert(name);
	}
	
	public final void resetFont() {
		this.textArea.setFont(textFont);
		this.textArea.setLineWrap(true);
	}
	
	/**
	 * Drops the alpha byte and left-pads the hex to six digits. For example, Color(0,0,64) gives
	 * 0x40, which becomes "40", then "000040", then "#000040".
	 */
	private static String toHex(Color c) {
		String result = Integer.toHexString(c.getRGB() & 0x00ffffff);
		while (result.length() < 6) {
			result = "0" + result;
		}
		result = "#" + result;		
		return result;
	}
	
	public final String getTextBackground() {
		return toHex(this.textArea.getBackground());
	}
	
	/**
	 * Color.decode accepts forms such as "#000040" and throws NumberFormatException on text it
	 * cannot parse.
	 */
	public final void setTextBackground(String color) {
		this.textArea.setBackground(Color.decode(color));
	}
	
	public final String getTextForeground() {
		return toHex(this.textArea.getForeground());
	}
	
	public final void setTextForeground(String color) {
		this.textArea.setForeground(Color.decode(color));
	}
	
	/**
	 * Zero or negative sizes are ignored; deriveFont keeps the current family and style.
	 */
	public final void setTextSize(int size) {
		if (size <= 0) {
			return;
		}
		Font f = this.textArea.getFont();
		f = f.deriveFont((float)size);
		this.textArea.setFont(f);
	}
	
	public final int getTextSize() {
		return this.textArea.getFont().getSize();
	}

	/**
	 * Keeps the current size but resets the style to plain.
	 */
	public final void setTextFamily(String family) {
		int size = getTextSize();
		this.textArea.setFont(new Font(family, Font.PLAIN, size));
	}

	public final String getTextFamily() {
	    return this.textArea.getFont().getFamily();
	}
	
	public final String getTextFontName() {
	    return this.textArea.getFont().getName();
	}
	
	public final boolean getLineWrap() {
		return this.textArea.getLineWrap();
	}
	
	public final void setLineWrap(boolean b) {
		this.textArea.setLineWrap(b);
	}
	
	public final void enableInput(boolean waiting) {
		this.statusBar.reset();
		this.textArea.setEnabled(true);
		if (this.promptPending) {
		    showPrompt();
		}
		this.textArea.requestFocus();
	}
	
	/**
	 * Writes a prompt only when the last line is empty, so a line that already holds text is left
	 * as it is.
	 */
	public final void enableInputNewline(boolean requestFocus) {
		this.statusBar.reset();
		this.textArea.setEnabled(true);
		newlineIfNeeded();
		if (requestFocus) {
		    this.textArea.requestFocus();
		}
	}
	
	public final void setProgress(int direction, long bytes) {
		this.statusBar.setProgress(direction, bytes);
	}
	
	public final void setRate(long bytes, double bytesPerSecond) {
		this.statusBar.updateRate(bytes, bytesPerSecond);		
	}
	
	public final void hideStatus() {
		this.statusBar.finish();
	}

	public final void setStatus(String message) {
		this.statusBar.setMessage(message);
	}
	
	public final void setSecurityStatus(ConnectionSecurityStatus serverStatus, ConnectionSecurityStatus userStatus) {
		this.statusBar.setSecurityStatus(serverStatus, userStatus);
	}
	
	public final void clearStatusBar() {
		this.statusBar.showIdle();
	}
	
	/**
	 * Writes the prompt only when the last line has no characters, which means the output ended
	 * with a line break.
	 */
	private void newlineIfNeeded() {
		if (isLineEmpty()) {
			showPrompt();
		}
	}

	/**
	 * Clears the first-prompt flag, then writes the prompt and puts the caret at the end of the
	 * last line.
	 */
	final void showPrompt() {
		if (this.promptPending) {
		    this.promptPending = false;
		}
		this.out.print(this.prompt);
		this.out.flush();
		try {
			int last = this.textArea.getLineCount() - 1;
			int offset = this.textArea.getLineEndOffset(last);
			this.textArea.setCaretPosition(offset);			
		} catch (BadLocationException e) {
			throw Errors.wrap(e);
		}
	}

	private boolean isLineEmpty() {
		try {
			int last = this.textArea.getLineCount() - 1;			
			int l = this.textArea.getLineStartOffset(last);
			int r = this.textArea.getLineEndOffset(last);
			if (l == r) {
				return true;
			} else {
			    return false;
			}
		} catch (BadLocationException e) {		  	
			throw Errors.wrap(e);
		}   
	}	
	
	/**
	 * Returns the text after the prompt on the last line. For example, a last line "> ls -l"
	 * spanning offsets 100 to 107 gives from 102 and length 5, so the result is "ls -l". Any
	 * failure, such as a last line shorter than the prompt, gives "".
	 */
	final String getCurrentInput() {
		String current = "";
		try {
			int last = this.textArea.getLineCount() - 1;			
			int start = this.textArea.getLineStartOffset(last);			
			int from = start + this.prompt.length();
			int end = this.textArea.getLineEndOffset(last);			
			int length = end - from;
			current = this.textArea.getText(from, length);
		} catch (Exception e) {
			// ignore
		}
		return current;
	}
	
	/**
	 * Gives the caret's distance from the start of the input; a caret inside the prompt or on an
	 * earlier line gives 0.
	 */
	final int getInputCaret() {
		try {
			int last = this.textArea.getLineCount() - 1;
			int caretOffset = this.textArea.getCaretPosition();
			int startOffset = this.textArea.getLineStartOffset(last);
			int offset = caretOffset - startOffset;
			offset = offset - this.prompt.length();
			if (offset > 0) {
			    return offset;
			} else {
			    return 0;
			}
		} catch (Throwable t) {
			return 0;
		}
	}
	
	/**
	 * Negative steps move to older entries. With history [a, b] and an index of 2, steps -1 saves
	 * the typed line in pendingInput, shows "b" and sets the index to 1. Then +1 reaches 2, which
	 * restores the saved line. Moving past the oldest entry returns false and leaves the index
	 * unchanged.
	 */
	public final boolean navigateHistory(int steps) {
		int index;
		
		if (steps == 0) {
		    return true;
		}
		
		index = this.historyIndex + steps;
    
		if (index < 0) {
		    return false;
		} else if (index >= this.history.size()) {
			if (this.pendingInput != null) {
			    replaceInput(this.pendingInput);
			    this.pendingInput = null;
	     		this.historyIndex = this.history.size();	
	     		return true;
			} else {			
			    return false;
			}
		} else {
		    if (steps < 0 && this.pendingInput == null) {
		    	this.pendingInput = getCurrentInput();
		    }
     		String item = (String)this.history.elementAt(index);
     		replaceInput(item);
     		this.historyIndex = index;
     		return true;
		}
	}
	
	/**
	 * The prefix is captured on the first call and kept until resetSearchPrefix. Repeated
	 * searches therefore match what the user typed, not the entry last recalled. An empty prefix
	 * matches every entry.
	 */
	final boolean searchHistory(boolean forward) {
		if (this.searchPrefix == null) {
			this.searchPrefix = getCurrentInput().trim();
		}
		String prefix = this.searchPrefix;
		int position = this.historyIndex;
		String match;
		if (forward) {
		    // A forward search scans the entries after historyIndex and a backward search scans
		    // those before it. For example, with [ls, cat x, ls -l], an index of 3 and prefix
		    // "ls", a backward search stops at index 2. The next backward search skips "cat x" and
		    // stops at index 0.
		    for (int i = position; (i + 1) < this.history.size(); i++) {
		    	match = (String)this.history.get(i + 1);
		    	if (match.startsWith(prefix)) {
		    		replaceInput(match);
		    		this.historyIndex = i + 1;
		    		return true;
		    	}
		    }
		} else {
		    for (int i = position; i > 0; i--) {
		    	match = (String)this.history.get(i - 1);
		    	if (match.startsWith(prefix)) {
		    		replaceInput(match);
		    		this.historyIndex = i - 1;
		    		return true;
		    	}
		    }
		}
		return false;
	}
	
	/**
	 * Trims the text first. If the selection starts before the input area, in earlier output or
	 * inside the prompt, the text goes at the start of the input and replaces nothing. A selection
	 * inside the input is replaced.
	 */
	public final void insert(String text) {
		try {
			text = text.trim();
			
			int from = this.textArea.getSelectionStart();
			int to = this.textArea.getSelectionEnd();
				
			int last = this.textArea.getLineCount() - 1;
			int start = this.textArea.getLineStartOffset(last);
			int promptStart = start + this.prompt.length();
			if (from < promptStart) {
			    from = promptStart;
			    to = from;
			}
			this.textArea.replaceRange(text, from, to);
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Replaces everything after the prompt on the last line, scrolls back to the left edge and
	 * puts the caret at the end.
	 */
	final void replaceInput(String text) {
		try {
			int last = this.textArea.getLineCount() - 1;
			int start = this.textArea.getLineStartOffset(last);
			int promptStart = start + this.prompt.length();
			int end = this.textArea.getLineEndOffset(last);
			this.textArea.replaceRange(text, promptStart, end);
			this.scrollPane.getHorizontalScrollBar().setValue(0);
			moveCaretToEnd();
		} catch (Exception e) {
			// ignore
		}
	}	

	/**
	 * Returns false when the caret sits before the input, including when it is on an earlier line;
	 * otherwise deletes from the caret to the end of the last line.
	 */
	final boolean deleteToEnd() {
		try {
			int caretOffset = this.textArea.getCaretPosition();
			int last = this.textArea.getLineCount() - 1;
			int startOffset = this.textArea.getLineStartOffset(last);
			int promptOffset = startOffset + this.prompt.length();
			if (caretOffset < promptOffset) {
			    return false;
			}

			int endOffset = this.textArea.getLineEndOffset(last);
			this.textArea.replaceRange("", caretOffset, endOffset);
		} catch (Throwable t) {
			// ignore
		}
		return true;
	}
	
	final void moveCaretToEnd() {
		try {
			int last = this.textArea.getLineCount() - 1;
			int end = this.textArea.getLineEndOffset(last);
			this.textArea.setCaretPosition(end);
		} catch (Throwable t) {
			// ignore
		}
	}
	
	/**
	 * Uses the caret's own line, which may not be the last line, and still subtracts the prompt
	 * length, so the result can be negative; it returns 0 on failure.
	 */
	final int getCaretColumn() {
		int col = 0;
		try {
			int line = this.textArea.getLineOfOffset(this.textArea.getCaretPosition());
			col = this.textArea.getCaretPosition() - this.textArea.getLineStartOffset(line);
			col = col - this.prompt.length();
		} catch (Exception e) {
			// ignore
		}
		return col;
	}

	/**
	 * Like getCaretColumn, this measures the caret's line minus the prompt length.
	 */
	final int getLineInputLength() {
		int length = 0;
		try {
			int line = this.textArea.getLineOfOffset(this.textArea.getCaretPosition());
			int start = this.textArea.getLineStartOffset(line);
			int end = this.textArea.getLineEndOffset(line);
			length = end - start;
			length = length - this.prompt.length();
		} catch (Exception e) {
			// ignore
		}
		return length;
	}
	
	public final boolean isCaretOnLastLine() {
		if (getLastLine() == getCaretLine()) {
			return true;
		}
		
		return false;
	}
	
	final int getLastLine() {
		int line = 0;
		try {
			line = this.textArea.getLineCount() - 1;			 			
		} catch (Exception e) {
			// ignore
		}
		return line;
	}
	
	final int getCaretLine() {
		int line = 0;
		try {
			line = this.textArea.getLineOfOffset(this.textArea.getCaretPosition());	
		} catch (Exception e) {
			// ignore
		}
		return line;
	}	
	
	/**
	 * The cursor is captured only on the first busy call, so repeated busy calls do not save the
	 * wait cursor and later restore it.
	 */
	@Override
	protected final void onCursorChanged(boolean isBusy) {
		this.busy = isBusy;
		this.textArea.setEnabled(!isBusy);
		if (isBusy) {
			if (this.savedCursor == null) {
			    this.savedCursor = this.textArea.getCursor();
			}
			this.textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else {
			this.textArea.setCursor(this.savedCursor);
			this.savedCursor = null;
		}
		
		if (!isBusy) {
			this.textArea.requestFocusInWindow();
		}
	}

	/**
	 * Only string content is used, and empty text is skipped; insert then trims the text and keeps
	 * it within the input area.
	 */
	final void pasteFromClipboard() {
		Clipboard clipboard = null;
		Transferable content = null;
		String text = null;
		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		content = clipboard.getContents(this);
		if (content != null) {
			try {
				text = content.getTransferData(DataFlavor.stringFlavor).toString();
				if (text != null) {
					if (text.length() > 0) {
						insert(text);
					}
				}
			} catch (Throwable t) {
				// ignore
			}
		}
	}

	/**
	 * Null or empty commands leave all state alone. Otherwise the index moves past the newest
	 * entry. For example, pushing "ls" onto [ls] keeps one entry and sets the index to 1.
	 */
	final void push(String command) {
		if (command != null && !command.equals("")) {
			if (this.history.size() == 0 || !this.history.lastElement().equals(command)) {
				this.history.add(command);
			}
			this.historyIndex = this.history.size();
			this.pendingInput = null;
		}
	}

	final void copy() {
		this.textArea.copy();
	}

	/**
	 * Shows the address of the current server, keeping the typed input.
	 */
	final void displayServerInfo() {
		RemoteServer server = SessionManager.getCurrentServer();
		print(server == null ? "not connected" : "server " + server.getConfig());
	}

	/**
	 * Writes straight to the text area without going through out.
	 */
	final void append(String text) {
		this.textArea.append(text);
		moveCaretToEnd();
	}

	final void refreshInput() {
	}

	/**
	 * Puts the caret just after the prompt on the last line.
	 */
	final void moveCaretToInputStart() {
		try {
			this.scrollPane.getHorizontalScrollBar().setValue(0);
			int last = this.textArea.getLineCount() - 1;
			int start = this.textArea.getLineStartOffset(last);
			this.textArea.setCaretPosition(start + this.prompt.length());
		} catch (Throwable t) {
			// ignore
		}
	}

	final void execute(String text) {
		// the command is always taken from the current input line
		String command = getCurrentInput();
		String message = null;
		// One runner thread is created on the first call and reused. enqueue only queues the
		// command, so the event dispatch thread does not wait for it, and a null message means the
		// input line is not replaced afterwards.
		if (this.commandRunner == null) {
			this.commandRunner = new CommandRunner(this, this);
			new Thread(this.commandRunner).start();
		}
		this.commandRunner.enqueue(command, message);
	}

	/**
	 * If the shared prefix is longer than the input, only the missing characters are printed. For
	 * example, input "l" with list and link prints "i". If the prefix equals the input, a choice
	 * of several completions is listed, then the prompt and input are reprinted. Either way there
	 * is a beep.
	 */
	final void complete() {
		String input = getCurrentInput();
		Collection completions = this.session.resolve(input);
		if (completions != null && completions.size() != 0) {
			String prefix = commonPrefix(completions);
			if (prefix != null && !prefix.equals(input)) {
				this.out.print(prefix.substring(input.length()));
			} else {
				if (completions.size() > 1) {
					this.out.println();
					for (Object o : completions) {
						Completion completion = (Completion)o;
						completion.print(this.out);
					}
					this.out.println();
					showPrompt();
					this.out.print(input);
				}
				Toolkit.getDefaultToolkit().beep();
			}
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
		this.out.flush();
	}

	// longest prefix shared by all completions, or null if they share none
	private static String commonPrefix(Collection completions) {
		if (completions.size() == 0) {
			return null;
		}
		if (completions.size() == 1) {
			Completion only = (Completion)completions.iterator().next();
			return only.name();
		}
		// For list and link, "l" and then "li" are shared, but at "lis" link fails, so "li" is
		// returned. The search also stops once length passes the first completion's length().
		String common = null;
		int length = 1;
		while (true) {
			Iterator it = completions.iterator();
			Completion first = (Completion)it.next();
			String prefix = first.name().substring(0, length++);
			while (it.hasNext()) {
				Completion other = (Completion)it.next();
				if (!other.name().startsWith(prefix)) {
					return common;
				}
			}
			common = prefix;
			if (length > first.length()) {
				return common;
			}
		}
	}

	final void resetSearchPrefix() {
		this.searchPrefix = null;
	}

	/**
	 * Builds a new map on each call, giving each of the four server-side states a label, an HTML
	 * description and a colour.
	 */
	static Map serverStatusDescriptions() {
		Map map = new HashMap();
		map.put(ConnectionSecurityStatus.UNKNOWN,
				new NamedColorEntry("UNKNOWN", "<html>The status of the connection from the server could not be determined.</html>",
				unknownColor));
		map.put(ConnectionSecurityStatus.OPEN,
				new NamedColorEntry("NOT ENCRYPTED",
				"<html>The connection from the server is not encrypted.<br/>Someone could steal sensitive information.</html>",
				openColor));
		map.put(ConnectionSecurityStatus.UNTRUSTED,
				new NamedColorEntry("UNTRUSTED",
				"<html>You have connected to the server without verifying its identity.<br/>Someone could impersonate the server and steal sensitive information.</html>",
				untrustedColor));
		map.put(ConnectionSecurityStatus.TRUSTED,
				new NamedColorEntry("TRUSTED", "<html>The identity of the server has been authenticated.</html>", trustedColor));
		return map;
	}

	/**
	 * The same four states as the server map, with descriptions for the client's side of the
	 * connection.
	 */
	static Map clientStatusDescriptions() {
		Map map = new HashMap();
		map.put(ConnectionSecurityStatus.UNKNOWN,
				new NamedColorEntry("UNKNOWN", "<html>The status of the client connection could not be determined.</html>", unknownColor));
		map.put(ConnectionSecurityStatus.OPEN,
				new NamedColorEntry("NOT ENCRYPTED",
				"<html>The connection to the server is not encrypted.<br/>Someone could steal sensitive information.</html>",
				openColor));
		map.put(ConnectionSecurityStatus.UNTRUSTED,
				new NamedColorEntry("UNTRUSTED",
				"<html>The server does NOT trust this connection.<br/> This may restrict the commands you are able to execute.</html>",
				untrustedColor));
		map.put(ConnectionSecurityStatus.TRUSTED,
				new NamedColorEntry("TRUSTED",
				"<html>The server has authenticated your identity, and trusts this connection.</html>", trustedColor));
		return map;
	}

}
