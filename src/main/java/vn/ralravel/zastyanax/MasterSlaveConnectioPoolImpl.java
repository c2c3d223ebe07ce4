/*
 * Concrete pool that, on each attempt, takes the active pool, checks it against the operation's
 * pinned host and wraps it in a MasterSlaveExecuteWithFailover.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.ConnectionFactory;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;

public class MasterSlaveConnectioPoolImpl<CL> extends AbstractMasterSlaveConnectionPool<CL>
{
	public MasterSlaveConnectioPoolImpl(ConnectionPoolConfiguration config,
			ConnectionFactory<CL> factory, ConnectionPoolMonitor monitor)
	{
		super(config, factory, monitor);
	}

	@Override
	protected <R> MasterSlaveExecuteWithFailover<CL, R> newExecuteWithFailover(
			Operation<CL, R> op) throws ConnectionException {
		HostConnectionPool<CL> pool = getActivePool();
		// This exception is a ConnectionException, so executeWithFailover keeps retrying it while
		// the policy allows, in case a pool comes back.
		if (pool == null)
			throw new NoAvailableHostsException("Host master and slave not active");

		// The pinned host is compared by reference; an operation pinned to the slave fails while
		// the master is active, and only this case is counted by incNoHosts.
		if (op.getPinnedHost() != null) {
			if (pool.getHost() != op.getPinnedHost()) {
				monitor.incNoHosts();
				throw new NoAvailableHostsException("Host " + op.getPinnedHost() + " not active");
			}
		}
		return new MasterSlaveExecuteWithFailover<CL, R>(config, monitor, pool);
	}
}
