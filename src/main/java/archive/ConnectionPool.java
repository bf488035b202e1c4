/*
 * Keeps idle server sessions for reuse: acquire pops one, or wraps a new client session in a
 * PooledConnection, and release pushes it back, so the most recently released session is handed
 * out first.
 */
package archive;

import arc.mf.client.ServerClient;

import java.util.Stack;

public final class ConnectionPool {

	ServerClient client;
	
	private Stack idle;

	public ConnectionPool(ServerClient client) {
		
		// create inactive pool
		this.client = client;
		this.idle = new Stack();

	}

	public synchronized AbstractServerSession acquire() {
		AbstractServerSession conn;

		if (idle.isEmpty()) {
			conn = new PooledConnection(this, client.createSession());
		} else {
			conn = (AbstractServerSession) idle.pop();
		}

		return conn;
	}

	synchronized void release(AbstractServerSession conn) {
		idle.push(conn);
	}

}
