package archive;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.NumberFormat;

import javax.swing.JPanel;

/**
 * A panel displaying transfer progress.
 */

public final class TransferProgressPanel extends JPanel implements EventHandler {
  
  /**
   * Tells the direction of the transfer. With 1 the progress bar grows from
   * the left, otherwise from the right. This field is set by <code>handle(Event)</code>
   * and used by <code>paintComponent(Graphics)</code>.
   */
  private int direction;
  
  /**
   * Counts the number of active transfers. New ones increment the counter,
   * completed ones decrement it. When it gets zero, the progress bars are reset.
   */
  private int activeCount;
  
  /**
   * The total number of bytes to be transferred, or -1 if there is no transfer.
   */
  public long totalBytes;
  
  /**
   * The total number of bytes transferred.
   */
  private long doneBytes;
  
  /**
   * Transfer rate in the unit given by <code>rateUnit</code>.
   */
  private double rate;
  
  /**
   * Rate unit. Can be one of B/S, KB/S or MB/S.
   */
  private String rateUnit;
  
  /**
   * Transfer start time.
   */
  private long startTime;
  
  /**
   * Events go through this dispatcher so the panel's fields are only changed on the EDT.
   */
  public EventDispatcher queue;
  
  private NumberFormat formatter;
  
  private Font font;
  
  /**
   * Creates a new panel.
   */
  public TransferProgressPanel() {
    this.totalBytes = -1;
    this.activeCount = 0;
    this.queue = new EventDispatcher(this, true);
    
    formatter = NumberFormat.getNumberInstance();
    
    font = new Font("SansSerif", Font.PLAIN, 9);
  }
  
  /**
   * May be called from any thread. It adds bytes to the total and sets the bar direction.
   */
  public final void addProgress(int direction, long bytes) {
    queue.post(new ProgressEvent(direction, bytes));
  }
  
  /**
   * Handles a progress panel event on the AWT event dispatch thread.
   */
  public final boolean handle(Event event) {
    switch(event.getType()) {
      case 1: {
        // Transfer started
        ProgressEvent e = (ProgressEvent)event;
        direction = e.direction;
        activeCount++;
        totalBytes += e.byteCount;
        startTime = System.currentTimeMillis();
        repaint();
        break;
      }
      
      case 2: {
        // Transfer rate update
        RateEvent e = (RateEvent)event;
        doneBytes += e.bytes;
        rate = e.bytesPerSecond;
        // Scales the rate for display. For example, 2048 B/s shows as 2 KB/S and 3,000,000 B/s as
        // about 2.86 MB/S.
        if(rate < 1024f) {
          rateUnit = "B/S";
        }
        else if(rate < 1024f * 1024f) {
          rate /= 1024f;
          rateUnit = "KB/S";
        }
        else {
          rate /= (1024f * 1024f);
          rateUnit = "MB/S";
        }
        repaint();
        break;
      }
      
      case 3: {
        // Transfer finished
        if(--activeCount == 0) {
          totalBytes = -1;
          doneBytes = 0;
        }
        repaint();
        break;
      }
      
      case 4: {
        // Reset
        totalBytes = -1;
        doneBytes = 0;
        repaint();
        break;
      }
    }
    
    return true;
  }
  
  @Override
  public final void paintComponent(Graphics graphics) {
    
    // Get the current size of the drawing area
    int width = getWidth();
    int height = getHeight();
    
    // Erase the panel
    graphics.setColor(getBackground());
    graphics.fillRect(0, 0, width, height);
    
    // Draw border
    graphics.setColor(Color.LIGHT_GRAY);
    graphics.drawRect(0, 0, width - 1, height - 1);
    
    // Set font
    graphics.setFont(font);
    
    // Compute text height
    FontMetrics metrics = graphics.getFontMetrics();
    int textHeight = metrics.getHeight();
    
    // Compute progress bar height
    int barHeight = height - textHeight - 2;
    
    graphics.setColor(Color.DARK_GRAY);
    graphics.drawRect(0, textHeight + 2, width - 1, barHeight - 1);
    
    // -1 means idle: only the border and the empty bar outline are drawn.
    if(totalBytes == -1) return;
    
    // Compute progress bar width
    int barWidth = ((int)((doneBytes / (double)totalBytes) * width));
    if(barWidth >= width - 2) barWidth = width - 2;
    
    int x;
    int y;
    
    // Direction 1 anchors the bar at the left edge inside the border. Any other value right-aligns
    // it, ending at width - 1.
    if(direction == 1) {
      x = 1;
      y = textHeight + 1 + 2;
    }
    else {
      x = width - barWidth - 1;
      y = textHeight + 1 + 2;
    }
    
    // Draw grey bar
    graphics.setColor(Color.GRAY);
    graphics.fillRect(x, y, barWidth, barHeight - 2);
    
    // Time parts are padded to at least two digits, e.g. 01:05:09.
    formatter.setMinimumIntegerDigits(2);
    formatter.setMaximumIntegerDigits(6);
    
    long remainingBytes = totalBytes - doneBytes;
    long elapsedTime = System.currentTimeMillis() - startTime;
    
    // Scales elapsed time by the remaining/done ratio. Example: 250 of 1000 bytes done after 10 s
    // gives 3 × 10 s = 30 s remaining.
    double ratio = remainingBytes / (double)doneBytes;
    long remainingTime = (long)(elapsedTime * ratio);
    
    DurationParts parts = DurationParts.fromMillis(remainingTime);
    
    String time = "remaining: ";
    if(parts.days > 0) time += (parts.days + " ");
    time += formatter.format(parts.hours) + ":";
    time += formatter.format(parts.minutes) + ":";
    time += formatter.format(parts.seconds);
    
    // The rate is shown with up to two decimals, e.g. 2.86 MB/S.
    formatter.setMaximumFractionDigits(2);
    String rateText = formatter.format(rate) + " " + rateUnit; 
    
    graphics.setColor(Color.black);
    graphics.drawString(time + " [" + rateText + "]", 2, textHeight - metrics.getDescent() + 1);
  }
}
