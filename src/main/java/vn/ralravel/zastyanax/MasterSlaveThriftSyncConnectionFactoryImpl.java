/*
 * Builds pool connections that each own one framed socket transport and one client from the
 * caller's factory. The pool opens a connection with open, or with openAsync, which just runs open
 * and reports to the callback. It then runs operations through execute and finally calls close.
 * Each successful open, failed open and close is reported to the shared monitor. Each execute call
 * is timed around the operation.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.Connection;
import com.netflix.astyanax.connectionpool.ConnectionFactory;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.OperationResultImpl;
import com.netflix.astyanax.thrift.ThriftConverter;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Opens framed Thrift socket connections to a pool's host and gives each the client made by the
 * caller's factory, over the binary protocol or, when asked, the compact one.
 */
public class MasterSlaveThriftSyncConnectionFactoryImpl<CL extends TServiceClient>
		implements ConnectionFactory<CL>
{
	private final ConnectionPoolConfiguration config;
	private final TServiceClientFactory<CL> clientFactory;
	private final ConnectionPoolMonitor monitor;
	/**
	 * Chosen once per factory, so every connection it makes speaks the same protocol, and the
	 * servers must use that protocol too.
	 */
	private final boolean isCompactedProtocol;

	public MasterSlaveThriftSyncConnectionFactoryImpl(ConnectionPoolConfiguration config,
			TServiceClientFactory<CL> clientFactory, ConnectionPoolMonitor monitor)
	{
		// Defaults to the binary protocol.
		this(config, clientFactory, monitor, false);
	}

	public MasterSlaveThriftSyncConnectionFactoryImpl(ConnectionPoolConfiguration config,
			TServiceClientFactory<CL> clientFactory, ConnectionPoolMonitor monitor,
			boolean isCompactedProtocol)
	{
		this.config = config;
		this.clientFactory = clientFactory;
		this.monitor = monitor;
		this.isCompactedProtocol = isCompactedProtocol;
	}

	@Override
	public Connection<CL> createConnection(final HostConnectionPool<CL> pool)
	{
		return new Connection<CL>() {
			// Both are set only by open, and the client is made only after the transport has
			// opened.
			private TTransport transport;
			private CL client;
			// Kept so that the pool, when the connection comes back, closes it and marks a dead
			// host down.
			private ConnectionException lastException;
			// Counts attempts, not successes: it is raised before the operation runs, so failed
			// calls are included.
			private long operationCount = 0;

			@Override
			public <R> OperationResult<R> execute(Operation<CL, R> op) throws ConnectionException
			{
				// Latency is wall-clock time around the operation alone; for a start of 1000 and
				// an end of 1015 the result records 15 ms. Only successful calls get a result.
				long startTime = System.currentTimeMillis();
				operationCount++;
				try {
					R result = op.execute(client);
					return new OperationResultImpl<R>(getHost(), result,
							System.currentTimeMillis() - startTime);
				}
				catch (ConnectionException e) {
					// Only connection failures are recorded here; any other exception passes
					// through and leaves lastException as it was.
					lastException = e;
					throw e;
				}
			}

			@Override
			public void open() throws ConnectionException
			{
				// The host and port come from the owning pool; the socket timeout comes from the
				// pool configuration.
				transport = new TFramedTransport(new TSocket(
						getHost().getIpAddress(), getHost().getPort(), config.getSocketTimeout()));
				try {
					transport.open();
				}
				catch (TTransportException e) {
					// The Thrift failure is turned into the pool's exception type so the pool can
					// treat it as a connection failure; the client is left unset and the failure
					// is counted.
					ConnectionException ce = ThriftConverter.ToConnectionPoolException(e);
					monitor.incConnectionCreateFailed(getHost(), ce);
					throw ce;
				}
				// Wraps the already-open transport, so the client is ready to send as soon as it
				// is stored.
				client = clientFactory.getClient(isCompactedProtocol
						? new TCompactProtocol(transport) : new TBinaryProtocol(transport));
				monitor.incConnectionCreated(getHost());
			}

			@Override
			public void openAsync(AsyncOpenCallback<CL> callback)
			{
				// Runs on the caller's thread, so the callback fires before openAsync returns.
				try {
					open();
					callback.success(this);
				}
				catch (ConnectionException e) {
					callback.failure(this, e);
				}
			}

			@Override
			public void close()
			{
				// Passes lastException, which is null when no operation failed on this connection.
				transport.close();
				monitor.incConnectionClosed(getHost(), lastException);
			}

			@Override
			public HostConnectionPool<CL> getHostConnectionPool()
			{
				return pool;
			}

			@Override
			public Host getHost()
			{
				return pool.getHost();
			}

			@Override
			public ConnectionException getLastException()
			{
				return lastException;
			}

			@Override
			public long getOperationCount()
			{
				return operationCount;
			}
		};
	}
}
