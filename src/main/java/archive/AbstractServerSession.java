package archive;

import arc.mf.client.ServerClient;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExIO;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExRetry;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Abstract base class for session objects. Handles state information such
 * as the session id, request building and the sending of requests.
 */
public abstract class AbstractServerSession implements RequestFactory {

    // Time of the last request; if the session timeout is close to
    // expiring since then, the server is pinged first.
    private long lastPingTime;

    /**
     * Shared with duplicate(): the same client supplies the new session returned there.
     */
    private ServerClient client;

    /**
     * Null means not connected. Every service except "system.logon" is then refused with
     * ExNotConnected.
     */
    private String sessionId;

    /**
     * Milliseconds, set at logon. -1 means no timeout is known, and the ping check is then
     * skipped.
     */
    private int sessionTimeout;
    
    /**
     * Credentials used when this session was established.
     */
    public Credentials credentials;

    // Progress listener, if any, to receive progress information.
    public ProgressListener progressMonitor;

    // Registered session listeners.
    private Vector listeners;

    // Reusable builder for request documents.
    private StringXmlWriter requestBuilder;

    // Guards the session id and credentials.
    private Object sessionLock;
    
    /**
     * Selects content mode 2 instead of 1 for the request XML packet only; attachments are always
     * sent in mode 1.
     */
    private boolean compressed;

    /**
     * Basic constructor for subclasses.
     */
    public AbstractServerSession(ServerClient client) {
        // -1 means no request time has been recorded yet, so the first timed request only records
        // the time and never pings.
        this.lastPingTime = -1;
        this.sessionTimeout = -1;
        this.listeners = null;
        this.sessionLock = new Object();
        
        // One builder reused by every sendRequest call. It is reset per call and only used while
        // this object's monitor is held.
        this.requestBuilder = new StringXmlWriter((byte) 0);
        this.client = client;
        this.sessionId = null;
        this.progressMonitor = null;
    }

    /**
     * Signals that the connection state may have changed.
     */
    public final void fireChanged() {
        notifyChanged(true);
    }
    
    /**
     * Signals that the connection state may have changed.
     * @param failure Passed on to {@link #onChanged(boolean)}.
     */
    public final void notifyChanged(boolean failure){
        onChanged(failure);
    }

    /**
     * Add a listener to be notified of session actions.
     */
    public final synchronized void addListener(SessionListener listener) {
        if (listeners==null){
            listeners = new Vector();
        }
        listeners.add(listener);
    }

    public final synchronized void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
    
    private synchronized boolean isCompressed() {
		return compressed;
	}

    /**
     * Log in using a specified domain, user and password. This also sets the session id. 
     * The credentials given are kept in the session.
     * @param domain The domain of the user.
     * @param user The user.
     * @param password The password.
     * @return The session id established (returned to caller and set internally). 
     */
    public final synchronized String logon(String domain, String user, String password) {
    	// A null session id makes establishSession perform a "system.logon" with these
    	// credentials.
    	return this.establishSession(null, new Credentials(domain, user, password));
    }

    /**
     * Log in using pre-set credentials. 
     * @param credentials The credentials to log in with.
     * @return The sessionId that has been set in the session (returned to caller and set internally).
     */
    public final synchronized String logon(Credentials credentials){
    	return this.establishSession(null, credentials);
    }
    
    /**
     * Uses an existing session id without logging on, then calls
     * {@link #onSessionChanged(AbstractServerSession, boolean)}.
     * @param sessionId The session id to use.
     */
    public final synchronized void useSession(final String sessionId) {
		// The id is taken as given without contacting the server, and credentials are set to null,
		// so a later duplicate() carries none.
		this.establishSession(sessionId, null);
	}
    
    public final AbstractServerSession duplicate(boolean reverse) throws ExNotConnected{
        String sessionId;
        Credentials credentials;
        // The id and credentials are read together under sessionLock, so the copy never pairs a
        // new id with old credentials.
        synchronized(this.sessionLock){
            if (this.sessionId==null){
                throw new ExNotConnected();
            }
            sessionId = this.sessionId;
            // A new Credentials object is built from these, so the new session does not hold this
            // session's object.
            credentials = (this.credentials == null) ? null : new Credentials(this.credentials);
        }

        // Now share the session id and (optional) credentials with the new session.
        AbstractServerSession session = client.getConnection();
        try {
			// A non-null id means no logon happens here: the id is stored and onSessionChanged
			// runs.
			session.establishSession(sessionId, credentials);
		} catch (Throwable t) {
			// On failure the new session is told its state may have changed, then the error goes
			// on to the caller.
			session.fireChanged();
			throw t;
		}
        // The monitor is shared only once the session id is set.
        session.progressMonitor = this.progressMonitor;
        return session;
    }

    /**
     * Call a request via the active connection.
     *
     * @param service The service name.
     * @param args The arguments xml.
     * @return Xml node of the response.
     */
    public final XmlElement execute(String service, String args) {
        // No attachments are sent and none are accepted; a reply carrying any attachment fails
        // with ExOutputMismatch.
        return this.execute(service, args, null, null);
    }
    
    /**
     * @see execute(String service, String args).
     */
    public final XmlElement execute(String service, String args, DataSource uploadSource, ReadableSource downloadSink) {
    	return this.execute(null, service, args, uploadSource, downloadSink);
    }
    
    /**
     * @see execute(String service, String args).
     */
    public final XmlElement execute(Route route, String service, String args, DataSource uploadSource, ReadableSource downloadSink) {
    	return this.createWithSource(route, service, args, uploadSource, downloadSink, null);
    }
    
    /**
     * @see execute(String service, String args).
     */
    public final XmlElement createWithSource(Route route, String service, String args, DataSource uploadSource, ReadableSource downloadSink, QueryOptions options) {
    	// A single source becomes a one-element list; null stays null, meaning nothing is
    	// attached. options is not passed on.
    	List uploadSources = null; 
    	if (uploadSource != null) {
    		uploadSources = new Vector(1);
        	uploadSources.add(uploadSource);
        }
    	return this.createWithSources(route, service, args, uploadSources, downloadSink, null);
    }
    
    /**
     * @see execute(String service, String args).
     */
    public final XmlElement execute(Route route, String service, String args, List uploadSources, ReadableSource downloadSink) {
    	return createWithSources(route, service, args, uploadSources, downloadSink, null);
    }
    
    /**
	 * As for {@link #execute(Route, String, String, List, ReadableSource)}, with an
	 * additional {@link QueryOptions} argument that is not used here.
	 */
    @SneakyThrows
    public final synchronized XmlElement createWithSources(Route route, String service, String args, List uploadSources, ReadableSource downloadSink, QueryOptions options){
        // Check connected to server.
        // Session login operation is a special case, since it also establishes the initial session.
        if ((this.sessionId == null) && (!service.equals("system.logon"))){
            // Only "system.logon" may run without an id, because establishSession calls it before
            // any id exists.
            throw new ExNotConnected();
        }
        // Build request data and fire it to the server.
        StringXmlWriter request = XmlWriterPool.acquire();
        try {
            // Session timeout management. If we're about to time out, call ping.
            if (sessionTimeout!=-1){
                // Pings 60 s ahead of the timeout. For example, a 600000 ms timeout pings once
                // 540000 ms have passed since the last request. A timeout under 60 s pings after
                // 1000 ms.
                int timeoutMinusPingAdvance = sessionTimeout - (60 * 1000);
                if (timeoutMinusPingAdvance < 0) timeoutMinusPingAdvance = 1000;
                long timeNow = System.currentTimeMillis();
                if ((lastPingTime!=-1)&&((timeNow - lastPingTime) >= timeoutMinusPingAdvance)){
                    // Recorded before the nested ping, so that call sees an elapsed time near zero
                    // and does not ping again. The monitor is reentrant, so the nested call
                    // proceeds on this thread.
                    lastPingTime = timeNow;
                    execute("server.ping", null, null, null);
                } else {
                    lastPingTime = timeNow;
                }
            }
            // Combine the session and action args into the final arguments.
            request.startElement("args", null);
            // Inserted unescaped, so args must be an XML fragment.
            request.writeOptional(args);
            request.endElement();
            
            // Number of outputs the sink accepts.
            int downMin, downMax;
            if (downloadSink==null){
                // With no sink the request declares that it accepts no output: min 0, max 0.
                downMin = 0;
                downMax = 0;
            } else {
                // A sink gives the accepted range. FileSink and DirectorySink both give 1 and 1,
                // so exactly one attachment is required.
                downMin = downloadSink.count();
                downMax = downloadSink.total();
            }
            // Only evaluated when logging is enabled.
            if (ServerClient.getEnabled()){
                if (uploadSources != null) {
                    uploadSources.size();
                }
                request.getText();
            }
            // Serialize the request.
            String requestString = request.getText();
            // Send the request; retries are handled in sendRequest.
            ServiceReply reply = this.sendRequest(route, service, requestString, uploadSources, downMin, downMax);
            try {
                // Catch results into the data sink nominated.
                MessageStream stream = reply.replyStream;
                Collection downxml = reply.attachments;
                int downCount;
                // Integer.MAX_VALUE means the stream cannot tell. The count of attachment
                // descriptors in the reply XML is used instead, or 0 if there are none.
                if ((downCount = stream.attachmentCount())==Integer.MAX_VALUE){
                    downCount = (downxml==null) ? 0 : downxml.size();
                }
                if (downloadSink==null){
                    // Expected no attachments, if any, drain them.
                    if (downCount>0){
                        // Unread attachments are drained before throwing, so no reply data is left
                        // unread on the stream.
                        ServerClient.drainSet(downCount, stream);
                        throw new ServerClient.ExOutputMismatch(service, downCount, 0);
                    }
                } else {
                    // Expected some attachments. Check how may.
                    if ((downCount < downMin)||(downCount > downMax)){
                        ServerClient.drainSet(downCount, stream);
                        throw new ServerClient.ExOutputMismatch(service, downMin, downMax, downCount);
                    }
                    if (downCount > 0){
                        // Read each output into the sink.
                        Iterator xmlCursor = (downxml==null) ? null : downxml.iterator();
                        while(stream.hasNext()){
                            Content content = stream.next();
                            try {
                                // Determine the size.
                                ArchiveInput data = content.stream;
                                // -1 is an unknown length. The next descriptor's "size" supplies
                                // it, so the nth attachment is paired with the nth descriptor
                                // node.
                                if (data.length()==-1){
                                    if (xmlCursor==null){
                                        throw new Exception("Protocol error: cannot determine length of attachment (packet) and there is no attachment information.");
                                    }
                                    if (xmlCursor.hasNext()==false){
                                        throw new Exception("Protocol error: result missing any/enough attachment descriptor nodes.");
                                    }
                                    // Wrap data so that it has a length, by sniffing the attachment xml node.
                                    XmlElement downxmlNode = (XmlElement)xmlCursor.next();
                                    long expectedSize = downxmlNode.selectLong("size");
                                    data = new EntryBytes(content.stream, expectedSize);
                                    data.setMimeType(content.stream.mimeType());
                                }
                                boolean progressStarted = false;
                                try {
                                    if (progressMonitor != null) {
                                        progressMonitor.onUpdate(2, data.length());
                                    }
                                    // Set only after onUpdate returns, so onCancel is sent only
                                    // for a progress report that was started.
                                    progressStarted = true;

                                    if (progressMonitor != null) {        
                                        data = new MonitoredData(progressMonitor, data, false);
                                    }
                                    // A false return from the sink clears content.stream before
                                    // content.close() runs in finally.
                                    if (!downloadSink.readInto(data, content.stream.mimeType())) {
                                        content.stream = null;
                                    }
                                } catch (Throwable e) {
                                    // Make sure we haven't left the server waiting by prematurely exiting
                                    // when we haven't read all the data. So drain the rest of the data that was 
                                    // *not* read out.
                                    ServerClient.drainStream(data);

                                    // Cancel the progress report if it was started.
                                    if(progressStarted && progressMonitor != null){
                                        progressMonitor.onCancel();
                                    }
                                    
                                    throw e;
                                }
                            } catch (Throwable e) {
                                ServerClient.drainSet(downCount, stream);
                                throw e;
                            } finally {
                                content.close();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // The reply stream is closed on any failure. An error from close is ignored so the
                // original error is the one thrown.
                try {
                    reply.replyStream.close();
                } catch (Throwable ignored) {
                }
                throw t;
            }
           return reply.result;
        } catch(ExServer ex){
            // Server error classes are matched by name, ignoring case, and turned into client
            // exceptions. ExSessionInvalid and ExAuthenticationFailure carry no server message.
            // Other ExServer errors are rethrown unchanged.
            if (ex.errorClass().equalsIgnoreCase("arc.mf.server.Session$ExSessionInvalid")){
                throw new ExSessionInvalid();
            } else if (ex.errorClass().equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailure")){
                throw new ExAuthenticationFailure();
            } else if (ex.errorClass().equalsIgnoreCase("arc.mf.server.Actor$ExNotAuthorized")){
                throw new ExNotAuthorized(ex.serverMessage());
            } else if (ex.errorClass().equalsIgnoreCase("arc.mf.licence.Licence$ExNoLicence")) {
                throw new ExNoLicence(ex.getMessage());
            } else {
                throw ex;
            }
        } finally {
            // Release document back into the pool.
            XmlWriterPool.release(request);
        }
    }
    
    /**
	 * Pings the server. If size is positive, that many bytes of data are
	 * sent with the request.
	 * 
	 * @return The result of the ping request.
	 * @throws IOException 
	 */
    public final XmlElement ping(long size) throws IOException {
    	// Sizes of 0 or less send no attachment.
    	DataSource data = null;
    	if (size>0){
    		data = new DataSource("data", new EmptyChunkStream(size),null);
    	}
    	return execute("server.ping", null, data, null);
    }

    /**
     * Sub-classes may override this method if they need to add additional items to the key used as a lookup
     * for auto-login.
     * @return A String that corresponds to the extra section of the key used for auto-login.
     */
    protected String getExtraLogonKey(){
        // Null adds nothing to the auto-login key.
        return null;
    }

    /**
     * Called after the session id has been set, either from a given id
     * (createOrClear true) or from a new logon (createOrClear false).
     * Sub-classes may override it.
     * @throws XmlDoc.ExInvalidPathSyntax 
     * @throws ExSyntaxError 
     */
    protected void onSessionChanged(AbstractServerSession session, boolean createOrClear) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError{
    	// Do nothing.
    }

    /**
     * Hook for sub-classes to attach to a session.
     * @throws XmlDoc.ExInvalidPathSyntax 
     * @throws ExSyntaxError 
     */
    public void onSessionAttached(AbstractServerSession session) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
    	// Do nothing.
    }

    /**
     * Sends the given message to the server.
     * @throws ExRetry If the message should be sent again.
     * @throws IOException 
     */
    protected abstract void transmit(Message request, ProgressListener monitor) throws ExRetry, IOException;

    /**
     * Returns the stream of the server's reply.
     * @throws ExRetry If the request should be sent again.
     */
    protected abstract MessageStream receive() throws ExRetry;

    /**
     * Called when the connection state of this session may have changed.
     */
    protected void onChanged(boolean failure){
    }

    /**
     * Sets up the session record, either using a known session id, or logging on
     * with the given credentials to establish a new one.
     * If a session id is given it is used as it is and the credentials are only stored.
     * Otherwise the credentials are used to log on and are stored on success.
     * @param sessionId An optional session id to be used.
     * @param credentials The credentials; required when no session id is given.
     * @return The session id established (returned to caller and set internally). 
     */
    @SneakyThrows
    private synchronized String establishSession(String sessionId, Credentials credentials) {
    	// True only when an existing id was given; passed to onSessionChanged as createOrClear.
    	boolean set = false;
    	if (sessionId != null){	
    		set = true;
            synchronized(sessionLock) {
                this.sessionId = sessionId;
                this.credentials = credentials;
            }
    	} else {
    		// Credentials must not be null here.
    		String sessionKey = null;
            if (ServerClient.isInitialized()){
	            // Domain and user are joined with no separator; for example, "ab" and "c" give
	            // "abc". Credentials must be non-null here and below.
	            sessionKey = credentials.domain+credentials.user;
	            if (getExtraLogonKey() != null){
	                sessionKey += getExtraLogonKey();
	            }
	            // A session id stored earlier under this key is offered to the server as "sid".
	            sessionId = ServerClient.getProperty(sessionKey);
            }
            StringXmlWriter request = XmlWriterPool.acquire();
            try {
	            if (ServerClient.getClientInfo()!=null){
	                ServerClient.getClientInfo().addAuthArguments(request);
	            }
	            // Carry credentials in the request:
	            request.writeFullElement("host",null,client.getName());
	            request.writeFullElement("domain",null,credentials.domain);
	            request.writeFullElement("user",null,credentials.user);
	            request.writeFullElement("password",null,credentials.password);
	            // If a stored session id was found, include it in the log on.
	            if (sessionId!=null){
	                request.writeFullElement("sid",null,sessionId);
	            }
	            // Permitted while sessionId is still null, because of the "system.logon" exception
	            // in createWithSources.
	            XmlElement response = execute("system.logon",request.getText(),null,null);
	            // Now acquire the session id as known by the server.
	            synchronized(sessionLock){
	                // Id, timeout and credentials are set under sessionLock so duplicate() sees
	                // them together.
	                try {
	                	this.sessionId = response.selectString("session");
	                	// Check the id is there; its value is not kept.
	                	response.selectLong("session/@id");
	                    // The attribute is multiplied by 1000: 600 gives 600000 ms. A missing
	                    // attribute gives 600000 * 1000.
	                    sessionTimeout = (response.selectIntOr("session/@timeout", 600000)) * 1000;
	                    this.credentials = credentials;
	                } catch (Throwable t) {
	                    // Any missing or malformed element is reported as a protocol error.
	                    throw new Exception("Protocol error: The server is not sending the right type of reply XML: Error: "+t.getMessage());
	                }
	            }
	            // Initialise the check timer, when we connected.
	            lastPingTime = System.currentTimeMillis();
	            // The id is stored for the next logon that builds the same key.
	            if (sessionKey!=null){
	                ServerClient.setProperty(sessionKey,this.sessionId);
	            }
            } finally {
            	// Return the request after we are done with it.
            	XmlWriterPool.release(request);
            }
		}
    	// Runs while this object's monitor is held but outside sessionLock.
    	onSessionChanged(this, set);
    	return this.sessionId;
    }

    /**
     * Sends a request and its attachments to the server and waits for the reply.
     * A transmission that fails with ExRetry is tried once more, provided the
     * attachments could be reset.
     *
     * @param serviceName The name of the service request.
     * @param args The arguments for the service request, as xml.
     * @param uploadSources Attachments to the request.
     * @return Reply XML and other requirements.
     */
    @SneakyThrows
    private ServiceReply sendRequest(Route route, String serviceName, String args, List uploadSources, int downMin, int downMax) {
        // Build the XML request we will send.
        this.requestBuilder.reset();
    	// requestBuilder was reset just above; callers reach this only from the synchronized
    	// createWithSources.
    	this.requestBuilder.startElement("request", null);
        // A null route or type 1 sends a plain request. Other types without an address set emode:
        // type 2 gives "distributed-first", any other type gives "distributed-all". With an
        // address the request uses "target".
        if ((route!=null)&&(route.type!=1)&&(route.address == null)){
        	String emode;
        	if (route.type==2) {
        		emode = "distributed-first";
        	} else {
        		emode = "distributed-all";
        	}
            requestBuilder.startElement("service", new String[]{
	          "emode", emode,
	          "name",serviceName,
	          "session",sessionId,
	          "seq",String.valueOf(ServerClient.nextId()),
	          "data-out-min",String.valueOf(downMin),
	          "data-out-max",String.valueOf(downMax)
	        });
        } else if ((route!=null)&&(route.type!=1)&&(route.address != null)){
            requestBuilder.startElement("service", new String[]{
              "target",route.address,
              "name",serviceName,
              "session",sessionId,
              "seq",String.valueOf(ServerClient.nextId()),
              "data-out-min",String.valueOf(downMin),
              "data-out-max",String.valueOf(downMax)
            });
        } else {
            requestBuilder.startElement("service", new String[]{
	          "name",serviceName,
	          "session",sessionId,
	          "seq",String.valueOf(ServerClient.nextId()),
	          "data-out-min",String.valueOf(downMin),
	          "data-out-max",String.valueOf(downMax)
            });
        }
        // Write arguments for the Service.
        this.requestBuilder.writeText(args, false);
        // Write attachments details into the header.
        if (uploadSources != null) {
        	for(int i = 0; i < uploadSources.size(); i++) {
        		DataSource uploadSource = (DataSource) uploadSources.get(i);
        		// A null stream means the source was closed; sources are closed after every send,
        		// so a DataSource cannot be reused.
        		if (uploadSource.stream==null){
        			throw new Exception("Input closed before send/resend to server - try again.");
        		}
                this.requestBuilder.startElement("attachment", null);
                // Each attachment's size is declared in the header, in the same order the contents
                // are added to the message.
                this.requestBuilder.writeLongElement("size", uploadSource.stream.length());
                if (uploadSource.path != null) {
                	this.requestBuilder.writeFullElement("source", null, uploadSource.path);
                }
                this.requestBuilder.endElement();
        	}
        } 
        // End the service node.
        this.requestBuilder.endElement();
        String requestString = requestBuilder.getText();
        if(listeners!=null){
            for (Object listener : listeners) {
            }
        }
        // Make up to two attempts to transmit the request.
        ServiceReply reply = null;
        try {
        	// At most two attempts. If both end in ExRetry, no reply stream is kept and readReply
        	// throws ExIO.
        	int tries = 2;
        	while (tries > 0) {
            	try {
                	Message message = new Message();
                	int mode = this.isCompressed() ? 2 : 1;
                	message.add(new Content(1, "text/xml", new ByteArrayStream(requestString, "UTF-8"), mode));
                	// Add all the attachments into the request.
                	if (uploadSources != null) {
                		for(int i = 0; i < uploadSources.size(); i++) {
                			DataSource uploadSource = (DataSource) uploadSources.get(i);
                			message.add(new Content(1, uploadSource.type, uploadSource.stream, 1));
                			uploadSource.stream.length();
                		}
                	}
                	// Track how many attempts at transmission we make.
                	message.attempts++;
                	// A failure to transmit is reported after the reply has been read,
                	// unless reading the reply asks for a retry.
                	Throwable transmitFailure = null;
                	// ExRetry from transmit goes straight to the retry branch. Other transmit
                	// errors are held while the reply is read.
                	try {
                		transmit(message, this.progressMonitor);
                    } catch (ExRetry rx){
                		throw rx;
                    } catch (Throwable t){
                		transmitFailure = t;
                    }
                	// If both transmit and receive fail, the transmit error is thrown, even in
                	// place of an ExRetry from receive.
                	try {
                		reply = new ServiceReply();
                		reply.replyStream = this.receive();
                	} catch (ExRetry rx) {
                		if (transmitFailure == null) {
                			throw rx;
                		}
                		throw transmitFailure;
                	} catch (Throwable t) {
                		if (transmitFailure == null) {
                			throw t;
                		}
                		throw transmitFailure;
                	}
                	if (transmitFailure != null) {
                		throw transmitFailure;
                	}
                    // Done with transmit/receive.
                	tries = 0;
                } catch (ExRetry ex){
                	// Reset the attachments; give up if one cannot be restored.
                	if (uploadSources != null) {
                		// The retry is abandoned, rethrowing ExRetry, if a reset stream's length
                		// differs from its recorded size. A stream still null after reset is not
                		// checked here; the next attempt then fails on it.
                		for(int i = 0; i < uploadSources.size(); i++) {
                			DataSource uploadSource = (DataSource) uploadSources.get(i);
                			uploadSource.reset();
                			if ((uploadSource.stream != null)&&(uploadSource.stream.length()!=uploadSource.size)){
                				throw ex;
                			}
                		}
                	}
                	tries--;
                }
            }
        } finally {
        	// Sources are closed whether sending succeeded or failed.
        	if (uploadSources != null) {
        		for(int i = 0; i < uploadSources.size(); i++) {
        			DataSource uploadSource = (DataSource) uploadSources.get(i);
        			uploadSource.close();
        		}
        	}
        }
        return readReply(serviceName, reply);
    }
    
    @SneakyThrows
    private ServiceReply readReply(String serviceName, ServiceReply reply ) {
        // This covers a transmit that asked for a retry twice, or a receive that never returned a
        // stream.
        if (reply == null || reply.replyStream == null) {
        	throw new ExIO("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
        }
    	// Get and process the xml response; the stream is closed on failure.
        try {
            XmlDoc doc = new XmlDoc();
            // The first packet should be the XML response (other packets will be attachments, for example) 
            Content head = reply.replyStream.next();
            if(head==null){
                throw new ExIO("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
            }
            try {
                String responseMimeType = head.stream.mimeType();
                InputStream xmlContent;
                if(responseMimeType.equalsIgnoreCase("text/xml")){
                    xmlContent = head.stream;
                } else if(responseMimeType.equalsIgnoreCase("application/x-gzip")) {
                    // Unzip the GZipped XML stream.
                    xmlContent = new GZIPInputStream(head.stream);
                } else {
                    throw new Exception("Protocol error: expected XML reply packet to be first "+
                            "packet of type text/xml or application/x-gzip. Found "+responseMimeType);
                }
                // Decoded as UTF-8 whether plain or gzip.
                doc.parse(new InputStreamReader(xmlContent, "UTF-8"));
            } finally {
                // Only the head packet is closed; on success the stream stays open so the caller
                // can read attachments.
                head.close();
            }
            if(listeners!=null){
                for (Object listener : listeners) {
                    doc.toString();
                }
            }
            // Examine the reply xml, and separate the <result> element if this is ok. Otherwise,
            // it was probably an error, so raise it as an exception.
            XmlElement rootNode = doc.root();
            if (rootNode.name.equalsIgnoreCase("response")==false){
                throw new Exception("Protocol error: expected 'response' node in response, found "+rootNode.qualifiedName);
            }
            XmlElement response = rootNode.selectOrCreate("reply", false);
            if ((response!=null)&&(response.name.equalsIgnoreCase("reply"))){
                // A reply of type "error" becomes an ExServer, which createWithSources maps to a
                // client exception.
                String type = response.findAttribute("type").getValue();
                if (type.equals("error")){
                    throw parseServerError(serviceName, response);
                }
                reply.result = response.selectOrCreate("result", false);
                // The attachment descriptors supply lengths for attachments whose size is unknown.
                reply.attachments = response.selectNodes("attachment");
                if (reply.result == null){
                    throw new Exception("Protocol error: reply is missing result node");
                }
                return reply;
            }
            throw new Exception("Protocol error: expected 'reply' node in message response, found "+(response==null ? "null" : response.qualifiedName));
        } catch (Throwable t) {
        	// Closed on any failure, including a server error reply.
        	reply.replyStream.close();
        	throw t;
        }
    }

    private static ExServer parseServerError(String service, XmlElement response) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        // Nested "cause" elements are parsed recursively, so the innermost cause is built first
        // and chained outward.
        ExServer causedBy = null;
        XmlElement ofCause = response.selectOrCreate("cause", false);
        if (ofCause != null) {
            causedBy = parseServerError(service, ofCause);
        }
        return new ServerClient.ExServer(service, response.selectString("error"), response.selectValues("sclass"), response.selectString("message"),
                        response.selectString("stack"), causedBy);
    }
}
