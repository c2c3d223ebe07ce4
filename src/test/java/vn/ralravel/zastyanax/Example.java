package vn.ralravel.zastyanax;

import com.facebook.fb303.FacebookBase;
import com.facebook.fb303.FacebookService;
import com.facebook.fb303.fb_status;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.retry.RetryNTimes;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

/**
 * The library's start. Two fb303 FacebookService servers on 127.0.0.1, named "master" and "slave",
 * stand in for the caller's Thrift service. The example asks the master for its name, removes the
 * master host, asks again (now the slave answers) and prints the monitor. The argument "compact"
 * puts both sides on the compact protocol.
 */
public class Example
{
	static final List<TServer> servers = new ArrayList<TServer>();

	public static void main(String[] args) throws Exception
	{
		boolean compact = args.length > 0 && args[0].equals("compact");
		Host master = startServer("master", compact);
		Host slave = startServer("slave", compact);
		ZAstyanaxContext<FacebookService.Client> context = new ZAstyanaxContext<FacebookService.Client>(
				new FacebookService.Client.Factory(),
				new ConnectionPoolConfigurationImpl("example").setInitConnsPerHost(1),
				"fb303", master, slave, new RetryNTimes(3), compact);
		context.start();
		print(context.getConnectionPool().executeWithFailover(new GetName(), context.getRetryPolicy()));
		context.getConnectionPool().removeMasterHost(master, true);
		print(context.getConnectionPool().executeWithFailover(new GetName(), context.getRetryPolicy()));
		System.out.println(context.getMonitor());
		context.shutdown();
		for (TServer server : servers) server.stop();
	}

	static void print(OperationResult<String> result)
	{
		System.out.println(result.getResult() + " answered from " + result.getHost());
	}

	/** Serves a FacebookService named name on a free port of 127.0.0.1 and returns its host. */
	static Host startServer(String name, boolean compact) throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
				.processor(new FacebookService.Processor<FacebookBase>(new FacebookBase(name) {
					@Override
					public fb_status getStatus() { return fb_status.ALIVE; }
					@Override
					public String getCpuProfile(int seconds) { return ""; }
					@Override
					public String getVersion() { return ""; }
				}))
				.transportFactory(new TFramedTransport.Factory())
				.protocolFactory(compact ? new TCompactProtocol.Factory() : new TBinaryProtocol.Factory()));
		servers.add(server);
		new Thread(new Runnable() {
			@Override
			public void run() { server.serve(); }
		}).start();
		return new Host("127.0.0.1", socket.getLocalPort());
	}

	static class GetName extends AbstractOperationImpl<FacebookService.Client, String>
	{
		GetName() {}
		GetName(Host host) { super(host); }

		@Override
		protected String internalExecute(FacebookService.Client client) throws Exception
		{
			return client.getName();
		}
	}
}
