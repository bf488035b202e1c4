/*
 * Schema definition of one attribute, limited to one occurrence, with a path of the form
 * parent/@name.
 */
package archive;

public final class AttributeDefinition extends SchemaNode
{

  public AttributeDefinition(String name, OptionType type, String defaultValue, int minOccurs)
  {
    super(name, type, defaultValue, minOccurs, 1);
  }

  public final String getPath()
  {
    return parent.getPath() + "/@" + name;
  }
}
