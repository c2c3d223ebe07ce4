/*
 * Builds and holds a master/slave pool for one Thrift service. The constructor creates a
 * connection factory over the given client factory and a MasterSlaveConnectioPoolImpl, both
 * sharing one counting monitor, then registers the master and slave hosts at once, so their
 * initial connections are grown during construction. Callers take the pool and retry policy from
 * the getters and pass both to executeWithFailover; shutdown closes both host pools.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.retry.RetryPolicy;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

public class ZAstyanaxContext<_TServiceClient extends TServiceClient>
{
	private final MasterSlaveConectionPool<_TServiceClient> cp;
	private final ConnectionPoolConfiguration cpConfig;
	private final String serviceName;
	/**
	 * Shared by the factory, the pool and every host pool it creates, so its counters cover all of
	 * them.
	 */
	private final ConnectionPoolMonitor monitor = 
			new CountingConnectionPoolMonitor();
	/**
	 * Records the protocol choice; the first constructor sets false and builds the factory without
	 * the flag.
	 */
	private final boolean _isCompactedProtocol;
	private RetryPolicy retryPolicy;
	private Host masterHost;
	private Host slaveHost;
	
	public ZAstyanaxContext(
			TServiceClientFactory<_TServiceClient> clientFactory, 
			ConnectionPoolConfiguration cpConfig, String serviceName, 
			Host masterHost, Host slaveHost, RetryPolicy retryPolicy
		)
	{
		this.cpConfig = cpConfig;
		this.serviceName = serviceName;
		this.masterHost = masterHost;
		this.slaveHost = slaveHost;
		cp = new MasterSlaveConnectioPoolImpl<_TServiceClient>(cpConfig, 
				new MasterSlaveThriftSyncConnectionFactoryImpl<_TServiceClient>
					(cpConfig, clientFactory, monitor), 
				monitor);
		// Return values are ignored, and connection failures are swallowed inside these calls, so
		// construction succeeds even when a host cannot be reached.
		cp.addMasterHost(this.masterHost, true);
		cp.addSlaveHost(this.slaveHost, true);
		this.retryPolicy = retryPolicy;
		_isCompactedProtocol = false;
	}
	
	/**
	 * Same as the first constructor, but hands isCompactedProtocol to the connection factory.
	 */
	public ZAstyanaxContext(
			TServiceClientFactory<_TServiceClient> clientFactory, 
			ConnectionPoolConfiguration cpConfig, String serviceName, 
			Host masterHost, Host slaveHost, RetryPolicy retryPolicy,
			boolean isCompactedProtocol
		)
	{
		this.cpConfig = cpConfig;
		this.serviceName = serviceName;
		this.masterHost = masterHost;
		this.slaveHost = slaveHost;
		cp = new MasterSlaveConnectioPoolImpl<_TServiceClient>(cpConfig, 
				new MasterSlaveThriftSyncConnectionFactoryImpl<_TServiceClient>
					(cpConfig, clientFactory, monitor, isCompactedProtocol), 
				monitor);
		cp.addMasterHost(this.masterHost, true);
		cp.addSlaveHost(this.slaveHost, true);
		this.retryPolicy = retryPolicy;
		_isCompactedProtocol = isCompactedProtocol;
	}
	
	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public MasterSlaveConectionPool<_TServiceClient>
	getConnectionPool() {
		return cp;
	}

	public ConnectionPoolConfiguration getCpConfig() {
		return cpConfig;
	}

	public ConnectionPoolMonitor getMonitor() {
		return monitor;
	}

	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * The pool's start does nothing; hosts were already added and connected in the constructor.
	 */
	public void start() {
		cp.start();
	}
	
	public void shutdown() {
		cp.shutdown();
	}
}
