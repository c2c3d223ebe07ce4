/*
 * Executor bound to a single host pool for one attempt; the Astyanax base class drives
 * tryOperation, calling borrowConnection to get a connection and canRetry to decide whether to try
 * again.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.Connection;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.AbstractExecuteWithFailoverImpl;

public class MasterSlaveExecuteWithFailover<CL, R> extends
		AbstractExecuteWithFailoverImpl<CL, R>
{
	protected HostConnectionPool<CL> activePool;
	private int retryCountdown;
	protected int waitDelta;
	/**
	 * Left at 1 here, so each borrow waits exactly waitDelta.
	 */
	protected int waitMultiplier = 1;
	
	public MasterSlaveExecuteWithFailover(ConnectionPoolConfiguration config,
			ConnectionPoolMonitor monitor, HostConnectionPool<CL> activePool)
			throws ConnectionException
	{
		super(config, monitor);
		this.activePool = activePool;
		// Non-positive counts become 1, which also keeps the division below from dividing by zero.
		this.retryCountdown = config.getMaxFailoverCount();
		if (this.retryCountdown <= 0) {
			this.retryCountdown = 1;
		}

		// Integer division spreads the exhaustion timeout over the tries, e.g. 2000 with a count
		// of 3 gives 666 per borrow.
		this.waitDelta = config.getMaxTimeoutWhenExhausted() / this.retryCountdown;
	}
	
	@Override
	public HostConnectionPool<CL> getCurrentHostConnectionPool()
	{
		return activePool;
	}
	@Override
	public Connection<CL> borrowConnection(Operation<CL, R> operation) throws ConnectionException
	{
		return getCurrentHostConnectionPool().
			borrowConnection(waitDelta * waitMultiplier);
	}
	@Override
	public boolean canRetry()
	{
		// Pre-decrement: with a count of 3 this returns true, true, then false; with a count of 1
		// it returns false at once.
		return --retryCountdown > 0;
	}
}
