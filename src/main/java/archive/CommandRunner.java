package archive;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Background worker that takes commands from a queue and handles them one at a time, in the order
 * they were queued.
 */
final class CommandRunner implements Runnable {

	Console view;
	boolean requestFocus;
	
	private boolean active;
	private SynchronizedQueue queue;
		
	private Console terminal;
		
	public CommandRunner(Console terminal, Console view) {
		this.terminal = terminal;
		this.view = view;
		this.active = true;
		this.queue = new SynchronizedQueue();
	}
	
	public final void enqueue(String command, String message) {
		CommandTask task = new CommandTask(this, command, message);
		this.queue.put(task);
	}
	
	public final void run() {		
		while (this.active) {
			CommandTask task = (CommandTask)this.queue.take();
	        this.requestFocus = true;
	        String command = task.command;
	        String message = task.message;
			// A null or empty command only prints a newline and a fresh prompt. It is not recorded
			// in history.
			if (command == null) {
				this.terminal.getOut().println();
				this.terminal.showPrompt(); 
				this.terminal.getOut().flush();
			} else if (command.length() == 0) {
				this.terminal.getOut().println();
				this.terminal.showPrompt(); 
				this.terminal.getOut().flush();
			} else {				
				try {
					if (message != null) {
					    this.terminal.replaceInput(command);
					}
					this.terminal.push(task.command);
					this.terminal.getOut().println();
					this.terminal.getOut().flush();
					// Runs the line in the session. CommandTask passes the result to
					// enableInputNewline, which uses it to decide whether to request focus.
					this.requestFocus = this.terminal.session.runLine(task.command);
         			boolean ok = false;
         			// invokeAndWait is retried only when interrupted, so the worker blocks until the
         			// task has run on the event dispatch thread; an error thrown by the task is printed.
         			while(ok == false) {
						try {
			     			SwingUtilities.invokeAndWait(task);
		         			ok = true;
			     		} catch (InterruptedException e) {
			     			// ignore
			     		} catch (InvocationTargetException e) {
			     			throw e.getCause();
			     		}
         			}					
				} catch (Throwable t) {					
        			this.terminal.getOut().println("error: " + t.getMessage());
				}
			}
		}
	}

}
