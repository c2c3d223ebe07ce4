/*
 * Base for executions that run only synchronously: executeAsync returns null rather than a Future,
 * leaving subclasses to supply execute.
 */
package vn.ralravel.zastyanax;

import com.netflix.astyanax.Execution;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.concurrent.Future;

public abstract class AbstractMasterSlaveSyncExecution<R> implements
		Execution<R> {
	@Override
	public Future<OperationResult<R>> executeAsync()
			throws ConnectionException {
		return null;
	}
}
