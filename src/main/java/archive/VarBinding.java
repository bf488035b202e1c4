package archive;

/**
 * Plain name and value pair for one varsub option; the value is null for a bare -name.
 */
public final class VarBinding {
  public VarBinding(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  public String name;
  public String value;
}
