/*
 * Wraps a session taken from a ConnectionPool, passing message sending, receiving and session
 * notifications on to the wrapped delegate. The wrapper is what callers hold. When it is marked
 * changed without failure it returns itself to the pool; a failure goes to the delegate, and the
 * wrapper is not put back.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;

public final class PooledConnection extends AbstractServerSession {

	public AbstractServerSession delegate;
	private ConnectionPool pool;

	public PooledConnection(ConnectionPool pool, AbstractServerSession delegate) {

		// The base session shares the pool's client.
		super(pool.client);
		this.pool = pool;
		this.delegate = delegate;

	}

	@Override
	protected final MessageStream receive() throws ServerClient.ExRetry {
		return delegate.receive();
	}

	@Override
	protected final void transmit(Message message, ProgressListener listener) throws ServerClient.ExRetry, IOException {

		delegate.transmit(message, listener);
	}

	@Override
	protected final void onSessionChanged(AbstractServerSession self, boolean failure) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {

		// forward notification of changes to the delegate
		delegate.onSessionChanged(this, failure);

	}
	
	@Override
	public final void onSessionAttached(AbstractServerSession self) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {

		// forward notification of changes to the delegate
		delegate.onSessionAttached(this);

	}

	@Override
	protected final void onChanged(boolean failure) {

		// Only a change without failure makes the connection reusable.
		if (failure) {
			// forward notifications to delegate
			delegate.onChanged(true);
		} else {
			// return the pooled connection
			pool.release(this);
		}

	}
	
}
