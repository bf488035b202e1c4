/*
 * Orders Dates by time, but calls two dates equal when they are at most a day apart and on the
 * same day of the year in the default time zone.
 */
package archive;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public final class DateComparator implements Comparator
{
  public DateComparator()
  {
  }

  public final int compare(Object o1, Object o2)
  {
    final Date date1 = (Date)o1;
    final Date date2 = (Date)o2;
    final long diff = date1.getTime() - date2.getTime();
    // 23:00 and 01:00 the next day are two hours apart but on different days, so they still
    // compare by their difference.
    if (Math.abs(diff) <= (1000 * 60 * 60 * 24))
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date1);
      final int day1 = cal.get(Calendar.DAY_OF_YEAR);
      cal.setTime(date2);
      if (day1 == cal.get(Calendar.DAY_OF_YEAR))
        return 0;
    }
    
    return SortedFileCursor.signum(diff);
  }
}
