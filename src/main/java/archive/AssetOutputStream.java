package archive;

import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that uploads one asset's content through an asset.create or asset.set service
 * request. The request and its input stream are both set up in the constructor, so bytes can be
 * written right after construction.
 */
final class AssetOutputStream extends OutputStream implements OutputSink {
  private ServiceRequestQueue manager;
  private ServiceRequest request;
  private OutputStream stream;
  
  /**
   * Creates an output stream for creating or updating an asset. When <code>create</code>
   * is <code>true</code>, an asset is created with the asset.create service, creating
   * its parent namespace if needed. Otherwise the asset given by id or by path is
   * updated with the asset.set service. An asset id in <code>params</code> always
   * forces update mode.
   * 
   * @param manager Request queue manager.
   * @param session Session instance.
   * @param create <code>true</code> for create mode, else update mode.
   * @param path Asset create or update path.
   * @param params Asset parameters.
   * @param info Content type information (lctype and ctype).
   * @throws ServerClient.ExNotConnected Session not connected.
   * @throws XmlDocMaker.ExNoRootNode Document error.
   * @throws ExSyntaxError XPath syntax error.
   */
  public AssetOutputStream(
    ServiceRequestQueue manager,
    AbstractServerSession session,
    boolean create,
    String path,
    AssetParams params,
    ReferenceInfo info)
    
      throws ServerClient.ExNotConnected, XmlDocMaker.ExNoRootNode, ExSyntaxError {
    this.manager = manager;
    
    // params must not be null. Its fields are read here, before any of the later null checks on
    // params.
    String namespace = params.namespace;
    String name = params.name;
    
    // Handle OS dependent directory separators
    if(File.separator.equals("\\")) {
      path = path.replace("/", "\\/");
      path = path.replace("\\", "/");
    }
    
    // Full resolved path of create or update operation
    String resolvedPath;
    
    if(create || name == null) {
      // Create mode or no explicit name: resolve the given path
      resolvedPath = PathNormalizer.joinPath(namespace, path, "/");
    }
    else {
      // Update mode with an explicitly given name: resolve the name in the namespace
      resolvedPath = PathNormalizer.joinPath(namespace, name, "/");
    }
    
    // An existing asset id forces update mode
    if(params.exists()) {
      // This runs after resolvedPath is built. When an id is present, the update branch below
      // names the asset by id, and resolvedPath goes unused.
      create = false;
    }
    
    if(create) {
      // In create mode, use the asset.create service
      StringXmlWriter docWriter = new StringXmlWriter((byte) 0);
      
      // Split resolved asset path into namespace and asset name
      KeyValuePair pathComp = PathNormalizer.splitPath(resolvedPath, '/', true);
      
      // Create the parent namespace if the path has one
      if(pathComp.key != null) {
        // The create="true" attribute makes asset.create create the parent namespace if it is
        // missing.
        docWriter.writeFullElement("namespace", new String[]{"create", "true"}, pathComp.key); 
      }
      
      // Default the asset name to the last path component
      if(name == null) name = pathComp.value;
      
      // Optionally override asset name if explicitly given 
      if(params != null && params.name != null) {
        // Since name was copied from params.name, both branches write the same value unless
        // params.name is null. In that case the last path component is used.
        docWriter.writeFullElement("name", null, params.name);
      }
      else {
        docWriter.writeFullElement("name", null, name);
      }
      
      if(params != null && params.meta != null) {
        docWriter.writeNode(params.meta);
      }
      
      if(info.logicalType != null) {
        docWriter.writeFullElement("lctype", null, info.logicalType);
      }
      
      if(info.contentType != null) {
        docWriter.writeFullElement("ctype", null, info.contentType);
      }
      
      // Start the asset.create service request
      this.request = new ServiceRequest(session, "asset.create", docWriter.getText(), 1);
    }
    else {
      StringXmlWriter docWriter = new StringXmlWriter((byte) 0);
      
      // In update mode, use the asset.set service
      if(params.exists()) {
        // Identify the asset by its id
        docWriter.writeLongElement("id", params.assetId);
      }
      else {
        // Otherwise, use the absolute asset path
        docWriter.writeFullElement("id", null, "path=" + resolvedPath);
      }
      
      if(params != null && params.meta != null) {
        // Add user defined meta-data, if passed
        docWriter.writeNode(params.meta);
      }
      
      if(info.logicalType != null) {
        docWriter.writeFullElement("lctype", null, info.logicalType);
      }
      
      if(info.contentType != null) {
        docWriter.writeFullElement("ctype", null, info.contentType);
      }
     
      // Start the asset.set service request
      this.request = new ServiceRequest(session, "asset.set", docWriter.getText(), 1);
    }
    
    // The params maxChunks (2 by default, -ncdp) is passed as the request's maximum chunk count.
    request.setMaxChunks(params.maxChunks);
    
    // Read-out the store name of the target namespace; the content is
    // uploaded to that store
    StringXmlWriter storeArgs = new StringXmlWriter((byte) 0);
    // With no namespace given, the store of the root namespace "/" is looked up.
    storeArgs.writeFullElement("namespace", null, params != null && params.namespace != null ? params.namespace : "/");
    // This separate service call runs synchronously before the upload stream is opened. The
    // content is sent to "asset:" followed by the returned store name.
    XmlElement elem = session.execute("asset.namespace.store.name", storeArgs.getText());
    String store = elem.selectString("store");
    
    // The content length is not known when the stream opens, so Long.MAX_VALUE is passed as the
    // length.
    this.stream = request.openInput(info.contentType, null, "asset:" + store, Long.MAX_VALUE);
  }
  
  /**
   * Writes a byte to the upload stream.
   */
  @Override
  public final void write(int b) throws IOException {
    // After close() has run, stream is null and any further write throws NullPointerException.
    stream.write(b);
  }
  
  /**
   * Writes a part of a buffer to the upload stream.
   */
  @Override
  public final void write(byte[] buffer, int offset, int length) throws IOException {
    stream.write(buffer, offset, length);
  }
  
  /**
   * Closes the upload stream. Does nothing if it is already closed.
   */
  @Override
  public final void close() throws IOException {
    if(stream == null) return;
    stream.close();
    stream = null;
  }
  
  public final OutputStream getStream() {
    // Returns this wrapper, not the inner stream, so callers get the close() that is safe to call
    // twice.
    return this;
  }
  
  /**
   * Releases the service request.
   */
  public final void finish() {
    request.release();
  }
  
  /**
   * Submits the service request to the request queue.
   */
  public final void submit() {
    // Submitting only hands the request to the queue; it is not executed on this thread.
    manager.submit(request);
  }
}
