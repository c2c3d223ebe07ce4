/*
 * Starts one binary-protocol master server and one slave server for the whole class. Each test
 * builds its own context against them, runs fb303 getName through executeWithFailover and checks
 * which host answered. The tests also check how the pool's host state changed and what the
 * context's monitor counted. Tests that need a compact-protocol server or an unreachable host
 * create it themselves. The last test checks the failover arithmetic directly on
 * MasterSlaveExecuteWithFailover.
 */
package vn.ralravel.zastyanax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.fb303.FacebookService;
import com.netflix.astyanax.Execution;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;
import com.netflix.astyanax.connectionpool.exceptions.OperationException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.retry.RetryNTimes;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the jobs through ZAstyanaxContext against the example's fb303 servers on 127.0.0.1. */
public class ZAstyanaxContextTest
{
	private static Host master;
	private static Host slave;

	@BeforeClass
	public static void startServers() throws Exception
	{
		// Shared by every test; the names are what getName returns, so a result tells which host
		// answered.
		master = Example.startServer("master", false);
		slave = Example.startServer("slave", false);
	}

	/**
	 * With initConns 1, construction opens one connection to the master and one to the slave; with
	 * 0, none are opened up front.
	 */
	private static ZAstyanaxContext<FacebookService.Client> context(Host master, int initConns)
	{
		return new ZAstyanaxContext<FacebookService.Client>(new FacebookService.Client.Factory(),
				new ConnectionPoolConfigurationImpl("test").setInitConnsPerHost(initConns),
				"fb303", master, slave, new RetryNTimes(1));
	}

	private static <R> OperationResult<R> run(ZAstyanaxContext<FacebookService.Client> context,
			AbstractOperationImpl<FacebookService.Client, R> op) throws ConnectionException
	{
		return context.getConnectionPool().executeWithFailover(op, context.getRetryPolicy());
	}

	@Test
	public void binaryProtocolRunsOnMasterAndCountsInitialConnections() throws Exception
	{
		ZAstyanaxContext<FacebookService.Client> context = context(master, 1);
		context.start();
		OperationResult<String> result = run(context, new Example.GetName());
		assertEquals("master", result.getResult());
		assertSame(master, result.getHost());
		// Two connections come from construction, one per host, and running the operation added
		// none, so it reused the master's connection.
		assertEquals(2, context.getMonitor().getConnectionCreatedCount());
		assertEquals(1, context.getMonitor().getOperationSuccessCount());
	}

	@Test
	public void compactProtocolRunsOnMaster() throws Exception
	{
		// Client and server must agree on the compact protocol, so this test starts its own
		// compact master and slave on new ports.
		Host compactMaster = Example.startServer("master", true);
		ZAstyanaxContext<FacebookService.Client> context = new ZAstyanaxContext<FacebookService.Client>(
				new FacebookService.Client.Factory(), new ConnectionPoolConfigurationImpl("test"), "fb303",
				compactMaster, Example.startServer("slave", true), new RetryNTimes(1), true);
		context.start();
		OperationResult<String> result = run(context, new Example.GetName());
		assertEquals("master", result.getResult());
		assertSame(compactMaster, result.getHost());
	}

	@Test
	public void removedMasterFailsOverToSlave() throws Exception
	{
		ZAstyanaxContext<FacebookService.Client> context = context(master, 1);
		MasterSlaveConectionPool<FacebookService.Client> pool = context.getConnectionPool();
		// Removing the master with refresh closes its connection, which gives the closed count of
		// 1 checked at the end, and the slave becomes the active pool.
		assertTrue(pool.removeMasterHost(master, true));
		OperationResult<String> result = run(context, new Example.GetName());
		assertEquals("slave", result.getResult());
		assertSame(slave, result.getHost());
		assertFalse(pool.isHostUp(master));
		assertTrue(pool.hasHost(slave));
		assertSame(slave, pool.getActivePool().getHost());
		// After the switch to the slave, both adds return false.
		assertFalse(pool.addMasterHost(master, true));
		assertFalse(pool.addSlaveHost(slave, true));
		assertEquals(1, context.getMonitor().getConnectionClosedCount());
	}

	@Test
	public void unreachableMasterLosesFirstAttemptAndSlaveAnswersRetry() throws Exception
	{
		// Binding and then closing a socket yields a local port with no listener, so every connect
		// to it fails.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		Host deadMaster = new Host("127.0.0.1", socket.getLocalPort());
		ZAstyanaxContext<FacebookService.Client> context = context(deadMaster, 0);
		assertEquals("slave", run(context, new Example.GetName()).getResult());
		assertFalse(context.getConnectionPool().isHostUp(deadMaster));
		ConnectionPoolMonitor monitor = context.getMonitor();
		// The pool's own reconnect attempts may count more failures.
		assertTrue(monitor.getConnectionCreateFailedCount() > 0);
		// One failure is the attempt on the dead master; one success is the retry the slave
		// answered.
		assertEquals(1, monitor.getOperationFailureCount());
		assertEquals(1, monitor.getOperationSuccessCount());
	}

	@Test
	public void pinnedOperationRunsOnlyOnActiveHost() throws Exception
	{
		ZAstyanaxContext<FacebookService.Client> context = context(master, 0);
		// GetName(host) pins the operation to one host, and pinning to the active master succeeds.
		assertEquals("master", run(context, new Example.GetName(master)).getResult());
		try {
			run(context, new Example.GetName(slave));
			fail();
		}
		catch (NoAvailableHostsException e) {
			// A single refused call leaves a no-host count of 2, so the refusal is counted more
			// than once before the exception reaches the caller.
			assertEquals(2, context.getMonitor().getNoHostCount());
		}
	}

	@Test
	public void operationFailureIsNotRetriedButDeadConnectionIs() throws Exception
	{
		ZAstyanaxContext<FacebookService.Client> context = context(master, 0);
		// An array element lets the anonymous operations change the counter, since a captured
		// local variable cannot be reassigned.
		final int[] calls = {0};
		try {
			run(context, new AbstractOperationImpl<FacebookService.Client, String>() {
				@Override
				protected String internalExecute(FacebookService.Client client) throws Exception
				{
					calls[0]++;
					throw new Exception("own failure");
				}
			});
			fail();
		}
		catch (OperationException e) {
			// One call shows that a failure thrown by the operation itself is reported as
			// OperationException and is not retried.
			assertEquals(1, calls[0]);
		}

		// A fresh context starts with the master up again for the second case.
		context = context(master, 0);
		calls[0] = 0;
		OperationResult<String> result = run(context, new Example.GetName() {
			@Override
			protected String internalExecute(FacebookService.Client client) throws Exception
			{
				// The first attempt loses its connection on the master, as when the server dies.
				if (++calls[0] == 1) client.getOutputProtocol().getTransport().close();
				return super.internalExecute(client);
			}
		});
		// Closing the transport turns the first attempt into a connection failure, so the master
		// is marked down and the retry runs on the slave.
		assertEquals("slave", result.getResult());
		assertFalse(context.getConnectionPool().isHostUp(master));
	}

	@Test
	public void shutdownLeavesNoHost() throws Exception
	{
		ZAstyanaxContext<FacebookService.Client> context = context(master, 0);
		// Shutdown without start still removes both hosts, so the run finds no pool.
		context.shutdown();
		try {
			run(context, new Example.GetName());
			fail();
		}
		catch (NoAvailableHostsException e) {
			assertNull(context.getConnectionPool().getActivePool());
		}
	}

	@Test
	public void syncExecutionRunsThroughContext() throws Exception
	{
		final ZAstyanaxContext<FacebookService.Client> context = context(master, 0);
		// execute delegates to run; the base class returns null for executeAsync.
		Execution<String> execution = new AbstractMasterSlaveSyncExecution<String>() {
			@Override
			public OperationResult<String> execute() throws ConnectionException
			{
				return run(context, new Example.GetName());
			}
		};
		assertEquals("master", execution.execute().getResult());
		assertNull(execution.executeAsync());
	}

	@Test
	public void failoverCountSetsRetriesAndBorrowWait() throws Exception
	{
		ConnectionPoolConfigurationImpl config = new ConnectionPoolConfigurationImpl("test")
				.setMaxFailoverCount(3).setMaxTimeoutWhenExhausted(3000);
		MasterSlaveExecuteWithFailover<Object, Object> execute = new MasterSlaveExecuteWithFailover<Object, Object>(
				config, new CountingConnectionPoolMonitor(), null);
		// waitDelta is the exhausted timeout split across the failover count: 3000 / 3 = 1000.
		// With a count of 3, canRetry allows two retries and then refuses.
		assertEquals(1000, execute.waitDelta);
		assertTrue(execute.canRetry());
		assertTrue(execute.canRetry());
		assertFalse(execute.canRetry());
		// Both counts mutate the same config; for 0 and -1 the full 3000 is kept as the wait and
		// no retry is allowed.
		for (int count : new int[] {0, -1}) {
			execute = new MasterSlaveExecuteWithFailover<Object, Object>(
					config.setMaxFailoverCount(count), new CountingConnectionPoolMonitor(), null);
			assertEquals(3000, execute.waitDelta);
			assertFalse(execute.canRetry());
		}
	}
}
