package arc.dtype;

import archive.DateType;

import java.util.Date;

/**
 * The natural text of values that have no type definition.
 */
public final class DataTypeFactory
{
  public static String toText(Object value)
  {
    if(value == null) return null;
    if(value instanceof Date) return DateType.formatDateTime((Date)value);
    return value.toString();
  }
}
