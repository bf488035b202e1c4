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
  
  public int maxChunks = 2;
  
  public int maxRequests = ServiceRequestQueue.MAX_PARALLEL;
  
  public boolean abortOnError = true;
  
  /**
   * Whether an error on a local file aborts the import (-onlocalerror), as abortOnError does for
   * the other errors (-onerror).
   */
  boolean abortOnLocalError = true;
  
  /**
   * Returns whether an asset id has been set.
   */
  public final boolean exists() {
    if(assetId == -1) return false;
    return true;
  }
}
