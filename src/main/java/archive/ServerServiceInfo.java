/*
 * Describes one server service, read from an XML element: its name, an optional description, its
 * input and output counts, its definition, access, execute mode and abort flag. The two
 * has-methods report whether any input or output is declared.
 */
package archive;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class ServerServiceInfo {
  public String name;
  public String description;
  public int inMin;
  public int inMax;
  public int outMin;
  public int outMax;
  public XmlElement definition;
  public String access;
  public String executeMode;
  public boolean canAbort;

  /**
   * True when either bound is positive. For example, inMin 0 and inMax 1 give true, while two
   * bounds of 0 or less give false.
   */
  public final boolean hasInput() {
    if (this.inMin <= 0 && this.inMax <= 0) {
      return false;
    }
    return true;
  }

  public final boolean hasOutput() {
    if (this.outMin <= 0 && this.outMax <= 0) {
      return false;
    }
    return true;
  }

  public ServerServiceInfo(XmlElement element)
          throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
    name = element.findAttribute("name").getValue();
    XmlElement descElem = element.selectOrCreate("description", false);
    // Without a description element, the description is null.
    description = (descElem == null) ? null : descElem.formatValue(null);

    // A missing data element means no inputs or outputs; inside the element, each absent count
    // defaults to 0.
    XmlElement dataElem = element.selectOrCreate("data", false);
    if (dataElem == null) {
      inMin = 0;
      inMax = 0;
      outMin = 0;
      outMax = 0;
    } else {
      inMin = dataElem.selectIntOr("in-min", 0);
      inMax = dataElem.selectIntOr("in-max", 0);
      outMin = dataElem.selectIntOr("out-min", 0);
      outMax = dataElem.selectIntOr("out-max", 0);
    }

    definition = element.selectOrCreate("definition", false);
    access = element.selectString("access");
    // The execute mode falls back to local when the execute value is null.
    String executeValue = element.selectString("execute");
    if (executeValue == null) {
      executeValue = "local";
    }
    executeMode = executeValue;
    canAbort = element.selectBooleanOr("can-abort", false);
  }
}
