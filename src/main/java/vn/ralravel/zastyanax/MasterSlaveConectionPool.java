/*
 * Contract for a connection pool over one master and one slave host: callers register each host,
 * ask which pool is active and whether a host is up, and run operations through
 * executeWithFailover under a RetryPolicy. start and shutdown bracket the pool's life.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.OperationException;
import com.netflix.astyanax.retry.RetryPolicy;

public interface MasterSlaveConectionPool<CL>
{
	public boolean addMasterHost(Host host, boolean refresh);
	public boolean removeMasterHost(Host host, boolean refresh);
	public boolean addSlaveHost(Host host, boolean refresh);
	public boolean removeSlaveHost(Host host, boolean refresh);
	public boolean isHostUp(Host host);
	public boolean hasHost(Host host);
	public HostConnectionPool<CL> getActivePool();
	public <R> OperationResult<R> executeWithFailover(
			Operation<CL, R> op, RetryPolicy retry) 
	        throws ConnectionException, OperationException;
	public void shutdown();
	public void start();
}
