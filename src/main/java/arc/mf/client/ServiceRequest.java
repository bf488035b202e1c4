/*
 * Builds one service call on a duplicate of a server session and runs it, sending data inputs to
 * the server first through upload tickets when needed. Callers may open ticket streams with
 * openInput before calling execute. execute then either sends small sources inline with the call
 * or goes through uploadInputs, which copies each source into its own ticket stream.
 * executeService closes every ticket, lists them beside the service element and runs the call
 * once, after which the session is dropped. Static stacks hold idle chunk workers and 64KB
 * buffers, shared by all instances.
 */
package arc.mf.client;

import archive.AbstractServerSession;
import archive.TicketOutputStream;
import archive.ChunkWorker;
import archive.ChunkWriter;
import archive.ArchiveInput;
import archive.DataSource;
import archive.ExecContext;
import archive.ProgressListener;
import archive.QueryOptions;
import archive.ReadableSource;
import archive.Route;
import archive.StreamUtils;
import archive.StringXmlWriter;
import archive.ThroughputTester;
import archive.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

//---------------------------------------------------------------------------------------------------
public final class ServiceRequest
{
	//---------------------------------------------------------------------------------------------------

	private AbstractServerSession connection;
	/**
	 * May be null, as the four-argument public constructor passes.
	 */
	private Route route;
	private String serviceName;
	private String args;
	/**
	 * Null when constructed with an inputCount of 0; only the first inputCount slots hold opened
	 * streams.
	 */
	private TicketOutputStream[] inputs;
	private QueryOptions backgroundOptions;
	/**
	 * Counts streams opened so far; capacity is inputs.length.
	 */
	private int inputCount;
	/**
	 * Caps the chunk count given to each ticket stream. It is copied from the static default at
	 * construction, so later default changes leave existing requests alone.
	 */
	private int maxChunks;
	private static int defaultMaxChunks = 2;
	/**
	 * Both pools are shared by every thread and touched only through the synchronized static push
	 * and pop methods.
	 */
	private static Stack idleIoThreads = new Stack();
	private static Stack idleBuffers = new Stack();

	//---------------------------------------------------------------------------------------------------
	public ServiceRequest(AbstractServerSession connection,String serviceName,String args,int inputCount) throws ServerClient.ExNotConnected
	{
		this(connection,null,serviceName,args,inputCount);
	}

	//---------------------------------------------------------------------------------------------------
	private ServiceRequest(AbstractServerSession connection,Route route,String serviceName,String args,int inputCount) throws ServerClient.ExNotConnected
	{
		this(connection,route,serviceName,args,inputCount,null);
	}

	//---------------------------------------------------------------------------------------------------
	public ServiceRequest(AbstractServerSession connection,Route route,String serviceName,String args,int inputCount,QueryOptions options) throws ServerClient.ExNotConnected
	{
		// This duplicate belongs to the request; release and executeService notify it and drop it.
		this.connection=connection.duplicate(true);
		this.route=route;
		this.serviceName=serviceName;
		this.args=args;
		this.backgroundOptions=options;
		this.inputs=(inputCount==0 ? null : new TicketOutputStream[inputCount]);
		this.inputCount=0;
		this.maxChunks=defaultMaxChunks;
	}

	//---------------------------------------------------------------------------------------------------
	public final void release()
	{
		// The null check makes a second release, or a release after execution, do nothing.
		if(connection!=null)
		{
			connection.notifyChanged(false);
			connection=null;
		}
	}

	//---------------------------------------------------------------------------------------------------
	private boolean isBackground()
	{
		// Background mode needs both an options object and its enabled flag.
		if(backgroundOptions==null) return false;
		return backgroundOptions.enabled;
	}

	//---------------------------------------------------------------------------------------------------
	public static int getDefaultMaxChunks()
	{
		return ServiceRequest.defaultMaxChunks;
	}

	//---------------------------------------------------------------------------------------------------
	public static void setDefaultMaxChunks(int maxChunks)
	{
		// Affects only requests constructed afterwards.
		ServiceRequest.defaultMaxChunks=maxChunks;
	}

	//---------------------------------------------------------------------------------------------------
	public final void setMaxChunks(int maxChunks)
	{
		this.maxChunks=maxChunks;
	}

	//---------------------------------------------------------------------------------------------------
	public static void runTask(AbstractServerSession session,int maxThreads,ExecContext ctx)
	{
		new ThroughputTester(session,maxThreads,null).run();
	}

	//---------------------------------------------------------------------------------------------------
	public final synchronized OutputStream openInput(String type,String ext,String store,long size)
	{
		try
		{
			// Fails once every slot is used; the exception leaves unchecked through rethrow.
			if(inputCount==inputs.length) throw new Exception("Too many inputs: expected at most: "+ inputs.length);
			// Each of type, ext and store is written only when non-null.
			StringXmlWriter writer=new StringXmlWriter((byte)0);
			if(type!=null) writer.writeFullElement("type",null,type);
			if(ext!=null) writer.writeFullElement("ext",null,ext);
			if(store!=null) writer.writeFullElement("store",null,store);
			// The server creates an I/O job and answers with the ticket the stream writes to.
			long ticket=connection.execute("server.io.job.create",writer.getText()).selectLong("ticket");
			// One chunk per 64KB, at least 1 and at most maxChunks: 300000 bytes gives 4, capped
			// to 2 by the default; 1000 bytes gives 0, raised to 1.
			long chunkCount=size/65536;
			if(chunkCount==0) chunkCount=1;
			if(chunkCount>maxChunks) chunkCount=maxChunks;
			inputs[inputCount]=new TicketOutputStream(connection,route,ticket,(int)chunkCount);
			// Returns the new stream, then advances the count so the next call fills the next
			// slot.
			return inputs[inputCount++];
		}
		catch(Throwable exception)
		{
			// rethrow throws the original throwable itself; this throw only satisfies the
			// compiler.
			throw rethrow(exception);
		}
	}

	//---------------------------------------------------------------------------------------------------
	public final XmlElement executeDefault() throws IOException
	{
		return execute(null,null);
	}

	//--------------------------------------------------------------------------------
	public final XmlElement execute(List sources,ReadableSource output) throws IOException
	{
		if(isBackground()==false)
		{
			// A limit of one chunk or less skips ticket uploads entirely.
			if(maxChunks<=1) return connection.execute(route,serviceName,args,sources,output);

			// Without opened inputs or a source of 128KB or more, the sources go with the request itself
			if(inputCount>0==false)
			{
				boolean hasLargeSource=false;
				if(sources!=null) for(int i=0;i<sources.size();i++)
				{
					DataSource unit=(DataSource)sources.get(i);
					if(unit.stream.length()>=131072)
					{
						hasLargeSource=true;
						break;
					}
				}

				// Two sources of 100000 bytes each are both under the threshold, so both go
				// inline.
				if(hasLargeSource==false) return connection.execute(route,serviceName,args,sources,output);
			}
		}
		
		// Background requests always come here, even without sources, because executeService adds
		// the background element.
		return uploadInputs(sources,output);
	}

	//--------------------------------------------------------------------------------
	private XmlElement uploadInputs(List sources,ReadableSource output) throws IOException
	{
		int sourceCount=(sources==null ? 0 : sources.size());

		if(sourceCount > 0)
		{
			try
			{
				// With no opened inputs a new array sized to the sources replaces the old one;
				// otherwise the array grows by sourceCount and keeps opened streams, e.g. 1 opened
				// plus 2 sources gives 3 slots, so openInput's capacity check passes for every
				// source.
				if(inputCount==0) inputs=new TicketOutputStream[sourceCount];
				else
				{
					TicketOutputStream[] newInputs = new TicketOutputStream[inputCount+sourceCount];
					System.arraycopy(inputs,0,newInputs,0,inputCount);
					inputs=newInputs;	
				}
				
				for(int i=0;i< sources.size();i++)
				{
					DataSource unit=(DataSource)sources.get(i);
					try
					{
						ArchiveInput unitStream=unit.stream;

						ProgressListener progress=connection.progressMonitor;
						// Progress is reported per source and cancelled in the finally below, once
						// that source's copy ends or fails.
						if(progress!=null) progress.onUpdate(1,unitStream.length());

						try
						{
							// The extension is the text after the path's last dot when that text
							// is non-empty, otherwise the stream's own: "scan.tar.gz" gives "gz",
							// while "notes." or no path falls back to the stream. The store is
							// left unset.
							OutputStream ticketStream=openInput(unit.type,(unit.path==null ? unitStream.getExtension() : (unit.path.lastIndexOf('.')==-1 ? unitStream.getExtension() : ((unit.path.substring(unit.path.lastIndexOf('.') + 1)).length()==0 ? unitStream.getExtension() : unit.path.substring(unit.path.lastIndexOf('.') + 1)))),null,unitStream.length());
							try
							{
								StreamUtils.copyAll(unitStream,ticketStream);
							}
							finally
							{
								// Closed even when copying fails.
								ticketStream.close();
							}
						}
						finally
						{
							if(progress!=null) progress.onCancel();
						}
					}
					finally
					{
						// Each source stream is closed after its own upload attempt.
						unit.stream.close();
					}
				}
			}
			finally
			{
				// Runs even when an upload fails, so every unit is closed, including those not yet
				// reached.
				for(int i=0;i< sources.size();i++)
				{
					DataSource unit=(DataSource)sources.get(i);
					unit.close();
				}
			}
		}

		// Also reached with no sources, for inputs opened earlier through openInput.
		return executeService(output);
	}

	//---------------------------------------------------------------------------------------------------
	private XmlElement executeService(ReadableSource output)
	{
		try
		{
			// connection is nulled after the first call, so a second execution fails here.
			if(connection==null) throw new Exception("Request has already been executed");
			try
			{
				StringXmlWriter writer=new StringXmlWriter((byte)0);
				// The outputs attribute is output.total(), or "0" without an output.
				writer.startElement("service",new String[]{"name",serviceName,"outputs",(output==null ? "0" : String.valueOf(output.total()))});
				if(args!=null) writer.writeOptional(args);
				writer.endElement();
				
				// Each ticket stream is closed before its ticket number is written into the
				// request.
				if(inputs!=null) for(int i=0;i<inputCount;i++) 
				{
					TicketOutputStream ticketStream=inputs[i];
					ticketStream.close();
					writer.writeLongElement("input-ticket",ticketStream.getTicket());
				}

				if(isBackground())
				{
					// Background calls retain backgroundOptions.pageSize, ask for the last reply,
					// and drop output so nothing streams back.
					writer.startElement("background",new String[]{"retain",String.valueOf(backgroundOptions.pageSize),"key",null});
					writer.writeFullElement("reply",null,"last");
					output=null;
				}

				XmlElement reply=connection.execute("service.execute",writer.getText(),null,output);

				// Background calls return the whole reply; others return only its reply/response
				// element.
				if(isBackground()) return reply;
				return reply.selectOrCreate("reply/response",false);
			}
			finally
			{
				// In a finally block, so the session is notified and dropped whether the call
				// succeeds or not, as in release.
				connection.notifyChanged(false);
				connection=null;
			}
		}
		catch(Throwable exception)
		{
			throw rethrow(exception);
		}
	}

	//--------------------------------------------------------------------------------
	private synchronized static ChunkWorker popIoThread()
	{
		// With no idle worker, a new one is started on its own thread; returned workers are reused
		// instead.
		if(idleIoThreads.isEmpty())
		{
			ChunkWorker worker=new ChunkWorker();
			new Thread(worker,"Network I/O").start();
			return worker;
		}

		return (ChunkWorker)idleIoThreads.pop();
	}

	//--------------------------------------------------------------------------------
	private synchronized static void pushIoThread(ChunkWorker thread)
	{
		idleIoThreads.push(thread);
	}

	//--------------------------------------------------------------------------------
	private synchronized static byte[] popBuffer()
	{
		// A fresh 64KB buffer is made only when none is idle.
		if(idleBuffers.isEmpty()) return new byte[65536];
		return (byte[])idleBuffers.pop();
	}

	//--------------------------------------------------------------------------------
	private synchronized static void pushBuffer(byte[] buffer)
	{
		idleBuffers.push(buffer);
	}

	//--------------------------------------------------------------------------------
	public static byte[] borrowBuffer()
	{
		// Callers hand the buffer back with returnBuffer so it can be reused.
		return popBuffer();
	}

	//--------------------------------------------------------------------------------
	public static void returnBuffer(byte[] buffer)
	{
		pushBuffer(buffer);
	}

	//--------------------------------------------------------------------------------
	public static ChunkWorker runIoTask(ChunkWriter writer)
	{
		// The worker, pooled or new, takes the writer; callers give it back with returnIoThread.
		ChunkWorker worker=popIoThread();
		worker.submit(writer);
		return worker;
	}

	//--------------------------------------------------------------------------------
	public static void returnIoThread(ChunkWorker thread)
	{
		pushIoThread(thread);
	}

	//--------------------------------------------------------------------------------
	// An upload through a ticket failed
	public static class RequestIOException extends IOException
	{
		public RequestIOException(String message,Throwable cause)
		{
			super(message,cause);
		}
	}

	//--------------------------------------------------------------------------------
	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so any checked throwable passes undeclared; the
		// RuntimeException return type lets callers write "throw rethrow(e)".
		throw (T)thrown;
	}

	//---------------------------------------------------------------------------------------------------
}

//---------------------------------------------------------------------------------------------------
