package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.retry.RetryPolicy;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

/**
 * Holds one pool over a single master and a single slave host for a Thrift service, with its
 * config, monitor and retry policy.
 */
public class ZAstyanaxContext<_TServiceClient extends TServiceClient> {
 
	private final MasterSlaveConectionPool<_TServiceClient> cp;
	private final ConnectionPoolConfiguration cpConfig;
	private final String serviceName;
	private final ConnectionPoolMonitor monitor;
	private RetryPolicy retryPolicy;
	private Host masterHost;
	private Host slaveHost;
	
	public ZAstyanaxContext(TServiceClientFactory<_TServiceClient> serviceCliFactory, 
			ConnectionPoolConfiguration cpConfig, String serviceName, Host masterHost, Host slaveHost, RetryPolicy retryPolicy) {
		// The factory and the pool share this one monitor, so their counts land together.
		this.monitor = new CountingConnectionPoolMonitor();
		this.cpConfig = cpConfig;
		this.serviceName = serviceName;
		this.masterHost = masterHost;
		this.slaveHost = slaveHost;
		cp = new MasterSlaveConnectioPoolImpl<_TServiceClient>(cpConfig, 
				new MasterSlaveThriftSyncConnectionFactoryImpl<_TServiceClient>(cpConfig, serviceCliFactory, monitor),
				monitor);
		// Both hosts are registered here, before start() runs.
		cp.addMasterHost(this.masterHost, true);
		cp.addSlaveHost(this.slaveHost, true);
		// The pool is built without this policy; it is only kept for callers.
		this.retryPolicy = retryPolicy;
	}
	
	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public MasterSlaveConectionPool<_TServiceClient> getConnectionPool() {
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
	
	public void start() {
		cp.start();
	}
	
	public void shutdown() {
		cp.shutdown();
	}

}
