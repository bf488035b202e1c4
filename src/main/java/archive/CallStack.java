/*
 * Keeps a synchronized stack of call entries; each pop must follow a matching push, since popping
 * an empty stack throws EmptyStackException.
 */
package archive;

import java.util.Stack;

public final class CallStack {
	private Stack entries;
	
	public CallStack() {
		this.entries = new Stack();
	}
	
	public final synchronized CallEntry push(String name, Object call) {
		CallEntry entry = new CallEntry(name, call); 
		this.entries.push(entry);
		return entry;
	}
	
	public final synchronized void pop() {
		this.entries.pop();
	}
	
	private synchronized Stack snapshot() {
		Stack snapshot;
		(snapshot = new Stack()).addAll(this.entries);
		return snapshot;
	}
	
	public final String toString() {
		StringBuffer buffy = new StringBuffer(512);
		appendTo(buffy);
		return buffy.toString();
	}
	
	private void appendTo(StringBuffer buffy) {
		// Entries are copied under the lock so the printing below runs unlocked while other
		// threads push or pop.
		Stack snapshot = snapshot();
		boolean first = true;
		// Walks from the top down, so the newest call prints first.
		for (int i = snapshot.size() - 1; i >= 0; i--) {
			CallEntry entry = (CallEntry) snapshot.get(i);
			if (first) {
				// Seudo alignment
				buffy.append("            ");
				first = false;
			} else {
				buffy.append("\n  called by: ");
			}
			buffy.append(entry.toString());
		}
	}
	
}
