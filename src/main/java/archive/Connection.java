/*
 * Wraps a connected socket with buffered streams and exposes its address, input and output. Writes
 * to output pass through a BufferedOutputStream into a PacketOutputStream over the socket, and
 * progress calls go to that packet stream.
 */
package archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class Connection
{

	Socket socket;
	InetAddress address;

	PacketOutputStream sink;
	OutputStream output;
	InputStream input;


	public InetAddress getAddress()
	{
		return address;
	}

	public InputStream getInput()
	{
		return input;
	}

	public OutputStream getOutput()
	{
		return output;
	}

	public void reportProgress(final ProgressListener progress, final long byteCount, final boolean flush)
	{
		sink.reportProgress(progress, byteCount, true);
	}

	public void stopProgress()
	{
		sink.stopProgress();
	}

	public void close()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
				// Clearing the field makes a second close do nothing.
				socket = null;
			}
		}
		catch (final Throwable t)
		{
			// The sneaky rethrow lets a checked exception from closing leave a method that
			// declares none; the throw keyword tells the compiler this path ends.
			throw sneakyThrow(t);
		}
	}

	public Connection(final Socket socket, final InetAddress address) throws IOException
	{
		this.socket = socket;
		this.address = address;

		this.input = new BufferedInputStream(this.socket.getInputStream());

		this.sink = new PacketOutputStream(this.socket.getOutputStream());
		// Bytes written to output stay in this buffer until flushed, so the packet stream sees
		// them only then.
		this.output = new BufferedOutputStream(this.sink);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
