package archive;

import arc.mf.client.ConnectionSecurityStatus;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A Swing status bar with a transfer gauge, a message label and labels for the security status of
 * the source and target connections. Reset, rate and finish are posted as events on the gauge's
 * queue, while progress calls the gauge directly. The status labels take their text, tooltip and
 * colour from description maps supplied by Console, keyed by ConnectionSecurityStatus.
 */
final class SecurityStatusPanel extends JPanel {

	/**
	 * Looked up by updateLabel; every status shown needs an entry here, or updateLabel throws.
	 */
	private final Map sourceLabels = Console.serverStatusDescriptions();
	private final Map targetLabels = Console.clientStatusDescriptions();

	private TransferProgressPanel gauge;
	private JLabel targetStatusLabel;
	private JLabel sourceStatusLabel;
	private JLabel messageLabel;
	private JLabel separatorLabel;

	public SecurityStatusPanel(Console console) {

		this.setLayout(new GridBagLayout());
		
		gauge = new TransferProgressPanel();
		
		// Setting preferred, minimum and maximum to the same 200 by 20 pixels keeps the layout
		// from stretching or shrinking the gauge.
		Dimension d = new Dimension(200, 20);
		
		gauge.setPreferredSize(d);
		gauge.setMinimumSize(d);
		gauge.setMaximumSize(d);
		
		GridBagConstraints c;
				
		c = new GridBagConstraints();
		c.weightx = 1.0; // Give it the extra space.
		c.anchor = GridBagConstraints.WEST; // Align with the left edge.
		c.insets = new Insets(0, 0, 0, 0);
		this.add(gauge, c);
		
		messageLabel = new JLabel("");
		messageLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		GridBagConstraints messageConstraints = new GridBagConstraints();
		// RELATIVE puts each label right after the previous one in the row, and zero weight keeps
		// it at its natural width, so the gauge takes all the extra space.
		messageConstraints.gridx = GridBagConstraints.RELATIVE;
		messageConstraints.weightx = 0.0;
		messageConstraints.insets = new Insets(0, 0, 0, 20);
		this.add(messageLabel, messageConstraints);
		
		sourceStatusLabel = new JLabel("");
		sourceStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		GridBagConstraints sourceConstraints = new GridBagConstraints();
		sourceConstraints.gridx = GridBagConstraints.RELATIVE;
		sourceConstraints.weightx = 0.0;
		sourceConstraints.insets = new Insets(0, 0, 0, 3); // Add spacing around the label.
		this.add(sourceStatusLabel, sourceConstraints);

		separatorLabel = new JLabel("");
		separatorLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
		GridBagConstraints separatorConstraints = new GridBagConstraints();
		separatorConstraints.gridx = GridBagConstraints.RELATIVE;
		separatorConstraints.weightx = 0.0;
		separatorConstraints.insets = new Insets(0, 0, 0, 6); // Add spacing around the label.
		this.add(separatorLabel, separatorConstraints);
		
		// The separator carries an empty icon, and its text is set to a colon only while both
		// statuses are shown.
		separatorLabel.setIcon(new ImageIcon());
		
		targetStatusLabel = new JLabel("");
		targetStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		GridBagConstraints targetConstraints = new GridBagConstraints();
		// No gridx is set, so the default RELATIVE places this label after the separator, with
		// EAST anchoring it to the right of its cell.
		targetConstraints.anchor = GridBagConstraints.EAST;
		targetConstraints.weightx = 0.0;
		targetConstraints.insets = new Insets(0, 0, 0, 20);
		this.add(targetStatusLabel, targetConstraints);
} 

	public final void reset() {
		// Resetting and cancelling are the same: both post a ResetEvent.
		cancel();
	}
	
	public final void cancel() {
		this.gauge.queue.post(new ResetEvent());
	}
	
	/**
	 * Only direction 2 stays 2; every other value counts as direction 1.
	 */
	public final void setProgress(int direction, long bytes) {

		if (direction == 2) {
			gauge.addProgress(2, bytes);
		} else {
			gauge.addProgress(1, bytes);
		}
	
	}
	
	public final void updateRate(long bytes, double bytesPerSecond) {
		// The event carries the gauge's current totalBytes along with the given bytes and rate.
		this.gauge.queue.post(new RateEvent(bytes, gauge.totalBytes, bytesPerSecond));
	}

	public final void finish() {
		this.gauge.queue.post(new FinishEvent());
	}
	
	public final void setMessage(final String msg) {

		// A null message clears both text and tooltip; otherwise the tooltip repeats the text so
		// it can still be read if the label is cut short.
		if (msg == null) {
			messageLabel.setText("");
			messageLabel.setToolTipText(null);
		} else {
			messageLabel.setText(msg);
			messageLabel.setToolTipText(msg);		}
		
	}

	public final void setSecurityStatus(
			ConnectionSecurityStatus sourceStatus,
			ConnectionSecurityStatus targetStatus) {

		// When both sides are OPEN, only the target status is shown, and the source label and
		// separator fall back to the default. Otherwise both appear as source : target.
		if (sourceStatus == ConnectionSecurityStatus.OPEN
				&& targetStatus == ConnectionSecurityStatus.OPEN) {
			clearStatus();

			updateLabel(targetStatusLabel, targetLabels, targetStatus);
		} else {
			updateLabel(sourceStatusLabel, sourceLabels, sourceStatus);

			separatorLabel.setText(":");

			updateLabel(targetStatusLabel, targetLabels, targetStatus);
		}
	}
	
	
	/**
	 * Clears the source side and shows the default status in the target status label.
	 */
	public final void showIdle() {
		
		clearStatus();

		// The target label shows Console.defaultStatus, not a status from the target map.
		applyStyle(this.targetStatusLabel, Console.defaultStatus);
		
	}

	private void clearStatus() {

		applyStyle(sourceStatusLabel, Console.defaultStatus);
		separatorLabel.setText("");
		
	}
	
	private void updateLabel(final JLabel label, final Map labels,
			final ConnectionSecurityStatus status) {

		// The maps are raw, so entries are cast to NamedColorEntry. A status missing from the map
		// throws instead of leaving the old text in place.
		final NamedColorEntry style = (NamedColorEntry) labels.get(status);
		if (style == null) {
			throw new RuntimeException("Unknown status " + status);
		}
		applyStyle(label, style);
	}

	private static void applyStyle(final JLabel label,
			final NamedColorEntry style) {

		label.setText(style.name);
		label.setToolTipText(style.description);
		// A null colour leaves the label's current foreground unchanged.
		if (style.color != null) {
			label.setForeground(style.color);
		}
	}

}
