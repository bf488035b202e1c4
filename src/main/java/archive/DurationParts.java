/*
 * Splits a millisecond count into days, hours, minutes, seconds and milliseconds and formats them
 * as an optional day count followed by hh:mm:ss.mmm.
 */
package archive;

import java.text.NumberFormat;

public final class DurationParts
{
  private DurationParts(final int days, final int hours, final int minutes,
          final int seconds, final int millis)
  {
    this.days = days;
    this.hours = hours;
    this.minutes = minutes;
    this.seconds = seconds;
    this.millis = millis;
  }

  public final String toString()
  {
    String result = "";
    if (days > 0)
      result += days + " ";

    final NumberFormat format = NumberFormat.getIntegerInstance();
    format.setMinimumIntegerDigits(2);
    result += format.format(hours) + ":";
    result += format.format(minutes) + ":";
    result += format.format(seconds) + ".";
    format.setMinimumIntegerDigits(3);
    result += format.format(millis);

    return result;
  }

  /**
   * Each step divides the remainder by the next unit: 90,061,001 ms gives 1 day, 1 hour, 1 minute,
   * 1 second and 1 ms, printed as 1 01:01:01.001.
   */
  public static DurationParts fromMillis(final long millis)
  {
    final int days = (int)(millis / (24 * 1000 * 3600));
    // The long constant keeps days times the day length from overflowing int.
    final long remainder1 = millis - (days * (24L * 1000 * 3600));
    final int hours = (int)(remainder1 / (1000 * 3600));
    final long remainder2 = remainder1 - (hours * (1000 * 3600));
    final int minutes = (int)(remainder2 / (1000 * 60));
    final long remainder3 = remainder2 - (minutes * (1000 * 60));
    final int seconds = (int)(remainder3 / 1000);
    final int millisInSec = (int)(remainder3 - seconds * 1000);

    return new DurationParts(days, hours, minutes, seconds, millisInSec);
  }
  
  public int days;
  public int hours;
  public int minutes;
  public int seconds;
  private int millis;
}
