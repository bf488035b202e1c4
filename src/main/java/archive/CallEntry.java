/*
 * Records a named call value with its creation time, and when printed reports how many seconds ago
 * it was recorded.
 */
package archive;

import java.text.NumberFormat;

public final class CallEntry {
	private String name;
	private Object value;
	private long startTime;
	
	public CallEntry(String name, Object value) {
		this.name = name;
		this.value = value;
		this.startTime = System.currentTimeMillis();
	}
	
	public final String toString() {
		long endTime = System.currentTimeMillis();
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);
		// Elapsed milliseconds become seconds with up to three decimals in the default locale,
		// e.g. 1234 ms prints as 1.234.
		double seconds = (endTime - this.startTime) / 1000.0;
		return nf.format(seconds) + " sec(s) ago: " + this.name + ": " + this.value;
	}
}
