package archive;

/**
* Asset parameter class.
*/

public final class AssetParams {
  /**
   * -1 marks "no asset id". exists() tests against it, so -1 can never act as a real id.
   */
  public long assetId = -1;
  
  public String namespace = null;
  
  public String name = null;
  
  private String comment = null;
  
  private String author = null;
  
  private XmlElement extraMeta = null;
  
  public XmlElement meta = null;
  
  public int priority = 2;
  
  public int flags = ServiceRequestQueue.DEFAULT_FLAGS;
  
  public boolean enabled = true;
  
  boolean overwrite = true;
  
  /**
   * Returns whether an asset id has been set.
   */
  public final boolean exists() {
    if(assetId == -1) return false;
    return true;
  }
}
