/*
 * Keeps one host pool for a master host and one for a slave host, and runs operations on whichever
 * is active: the master while it is not shut down, otherwise the slave. executeWithFailover asks
 * the subclass for a fresh executor on each attempt through newExecuteWithFailover, so every retry
 * re-chooses the active pool. isHostUp, getActivePool and shutdown read both pool fields without
 * null checks, so both addMasterHost and addSlaveHost must have run first.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.ConnectionFactory;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.OperationException;
import com.netflix.astyanax.connectionpool.impl.SimpleHostConnectionPool;
import com.netflix.astyanax.retry.RetryPolicy;

public abstract class AbstractMasterSlaveConnectionPool<CL> implements
		MasterSlaveConectionPool<CL>, SimpleHostConnectionPool.Listener<CL>
{
	/**
	 * Null until addMasterHost runs; removeMasterHost shuts the pool down but leaves it in this
	 * field, so a later addMasterHost returns false.
	 */
	protected HostConnectionPool<CL> masterHost;
	protected HostConnectionPool<CL> slaveHost;
	
	protected final ConnectionPoolConfiguration config;
	protected final ConnectionFactory<CL> factory;
	protected final ConnectionPoolMonitor monitor;

	public AbstractMasterSlaveConnectionPool(ConnectionPoolConfiguration config,
			ConnectionFactory<CL> factory, ConnectionPoolMonitor monitor)
	{
		this.config = config;
		this.factory = factory;
		this.masterHost = null;
		this.slaveHost = null;
		this.monitor = monitor;
	}

	@Override
	public boolean isHostUp(Host host)
	{
		// Hosts are compared by reference, so a distinct but equal Host object falls through and
		// yields false.
		if (masterHost.getHost() == host) return !masterHost.isShutdown();
		if (slaveHost.getHost() == host) return !slaveHost.isShutdown();
		return false;
	}

	@Override
	public boolean hasHost(Host host)
	{
		HostConnectionPool<CL> pool = getActivePool();
		return pool != null && pool.getHost() == host;
	}
	
	@Override
	public <R> OperationResult<R> executeWithFailover(Operation<CL, R> op,
			RetryPolicy retry) throws ConnectionException, OperationException {
		// begin is called once per call, and success or failure is reported exactly once before
		// returning or throwing.
		retry.begin();
		ConnectionException lastException = null;
		do {
			try {
				// Built inside the loop so each attempt sees the current active pool; after the
				// master shuts down, the next attempt goes to the slave.
				MasterSlaveExecuteWithFailover<CL, R> execute = newExecuteWithFailover(op);

				// Execute within a try/catch
				OperationResult<R> resultOp = execute.tryOperation(op);

				// In case we recovered from a failure
				retry.success();
				return resultOp;
			} catch (OperationException e) {
				// Operation errors are reported and rethrown without retrying; only connection
				// errors loop.
				retry.failure(e);
				throw e;
			} catch (ConnectionException e) {
				lastException = e;
				// Let it continue

				if (!retry.allowRetry()) {
					retry.failure(lastException);
					throw lastException;
				}
			}
		} while (true);
	}

	@Override
	public void shutdown()
	{
		masterHost.shutdown();
		slaveHost.shutdown();
	}

	@Override
	public void start() {}

	@Override
	public boolean addMasterHost(Host host, boolean refresh)
	{
		if (masterHost != null) return false;
		masterHost = newHostConnectionPool(host, factory, config);
		// Errors from the monitor or from growing connections are swallowed, so the pool stays set
		// and the method still returns true.
		try {
			monitor.onHostAdded(host, masterHost);
			masterHost.growConnections(config.getInitConnsPerHost());
		}
		catch (Exception e) {}
		return true;
	}

	@Override
	public boolean removeMasterHost(Host host, boolean refresh)
	{
		if (masterHost == null) return false;
		monitor.onHostRemoved(masterHost.getHost());
		masterHost.shutdown();
		return true;
	}

	@Override
	public boolean addSlaveHost(Host host, boolean refresh)
	{
		if(slaveHost != null) return false;
		slaveHost = newHostConnectionPool(host, factory, config);
		try {
			monitor.onHostAdded(host, slaveHost);
			slaveHost.growConnections(config.getInitConnsPerHost());
		}
		catch (Exception e) {}
		return true;
	}

	@Override
	public boolean removeSlaveHost(Host host, boolean refresh)
	{
		if (slaveHost == null) return false;
		monitor.onHostRemoved(slaveHost.getHost());
		slaveHost.shutdown();
		return true;
	}

	@Override
	public void onHostDown(HostConnectionPool<CL> pool) {}

	@Override
	public void onHostUp(HostConnectionPool<CL> pool) {
	}

	@Override
	public HostConnectionPool<CL> getActivePool()
	{
		// The master is preferred; null means both pools are shut down, which the subclass turns
		// into a no-hosts error.
		if (masterHost.isShutdown()) {
			if (slaveHost.isShutdown()) return null;
			else return slaveHost;
		}
		return masterHost;
	}

	protected abstract <R> MasterSlaveExecuteWithFailover<CL, R>
		newExecuteWithFailover(Operation<CL, R> op) throws ConnectionException;

	protected HostConnectionPool<CL> newHostConnectionPool(Host host,
			ConnectionFactory<CL> factory, ConnectionPoolConfiguration config) {
		// This object is passed as the listener, so host up and down events reach onHostUp and
		// onHostDown, both of which do nothing.
		return new SimpleHostConnectionPool<CL>(host, factory, monitor, config, this);
	}
}
