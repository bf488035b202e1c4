/*
 * Base for schema element and attribute definitions, holding a name, an optional value type, a
 * default value and occurrence bounds. Subclasses supply getPath, and equals and hashCode both use
 * it, so two nodes with the same path are equal even when their definitions differ. Value
 * checking, conversion and description go through the type via isValidValue, parseValue and
 * describeType.
 */
package archive;

import java.text.ParseException;

public abstract class SchemaNode
{

  public SchemaNode(String name, OptionType type, String defaultValue, int minOccurs, int maxOccurs)
  {
    parent = null;
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
    nillable = false;
    fixed = false;
    fixedValue = null;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
    enabled = true;
    validatesValue = true;
    valueKey = null;
  }

  /**
   * A strict comparison: same concrete class, the same name with case counted, types either both
   * null or the same by isSameTypeAs, equal defaults, equal occurrence bounds and the same enabled
   * flag.
   */
  public boolean matchesDefinition(SchemaNode def)
  {
    if(!getClass().equals(def.getClass()))
      return false;
    if(!name.equals(def.name))
      return false;
    if(type == null || def.type == null ? type != def.type : !type.isSameTypeAs(def.type))
      return false;
    if(!SingleFileSource.equalsNullSafe(defaultValue, def.defaultValue))
      return false;
    if(!SingleFileSource.equalsNullSafe(null, null))
      return false;
    if(minOccurs != def.minOccurs)
      return false;
    if(maxOccurs != def.maxOccurs)
      return false;
    return enabled == def.enabled;
  }

  public boolean sameName(SchemaNode def)
  {
    if(!name.equals(def.name))
      return false;
    else
      return true;
  }

  public abstract String getPath();

  /**
   * With no type, the text is returned unchanged.
   */
  public final String parseValue(String inputString)
    throws ParseException
  {
    return type == null ? inputString : type.parse(inputString);
  }

  public String toString()
  {
    return name;
  }

  /**
   * With validatesValue false, every value passes without consulting the type.
   */
  public boolean isValidValue(String formattedValue)
  {
    if(validatesValue)
      if(!type.isValid(formattedValue))
        return false;
    return true;
  }

  public final String describeType()
  {
    if(type == null)
      return "no value";
    return type.describe();
  }

  public boolean equals(Object o)
  {
    if(!(o instanceof SchemaNode))
      return false;
    SchemaNode other = (SchemaNode)o;
    return getPath().equals(other.getPath());
  }

  /**
   * The hash of getPath(), so nodes equal by path hash alike.
   */
  public int hashCode()
  {
    return getPath().hashCode();
  }

  SchemaNode parent;
  String name;
  OptionType type;
  private String defaultValue;
  private boolean nillable;
  private boolean fixed;
  private String fixedValue;
  int minOccurs;
  int maxOccurs;
  private boolean enabled;
  boolean validatesValue;
  private ValueKey valueKey;
}
