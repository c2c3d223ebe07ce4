/*
 * Adapts a Thrift client call to the Operation interface: subclasses implement internalExecute,
 * and execute turns any exception it throws into a connection-pool exception through
 * ThriftConverter. The token is always zero and the keyspace empty, so only the optional pinned
 * host affects which pool may run the operation.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.thrift.ThriftConverter;

import java.math.BigInteger;

import org.apache.thrift.TServiceClient;

public abstract class AbstractOperationImpl<_TServiceClient extends TServiceClient, R> 
							implements Operation<_TServiceClient, R>
{
	/**
	 * Null from the no-argument constructor, which lets any active pool run the operation;
	 * otherwise the active pool's host must be this very object.
	 */
	private final Host pinnedHost;
	public AbstractOperationImpl(Host host){pinnedHost = host;}
	public AbstractOperationImpl(){pinnedHost = null;}

	abstract protected R internalExecute(_TServiceClient client) throws Exception;

	@Override
	public R execute(_TServiceClient client) throws ConnectionException {
		try {
			return internalExecute(client);
		}
		catch (Exception e) {
			throw ThriftConverter.ToConnectionPoolException(e);
		}
	}

	@Override
	public Host getPinnedHost() {
		return pinnedHost;
	}
	
	@Override
	public BigInteger getToken()
	{
		return BigInteger.ZERO;
	}

	@Override
	public String getKeyspace()
	{
		return "";
	}
}
