package ca.syberia.workstation.util.cache;

import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.functor.FunctionT1TResult;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * decorator that does memoized caching.
 * This uses futures instead of just waiting when a value is being computed concurrently.
 */
public class Memoizer< Argument, ReturnValue >
implements CachedFunctionT1TResult< Argument, ReturnValue >
{

	/**
	 * map of argument on to future of return value.
	 */
	private final ConcurrentMap< Argument, Future< ReturnValue > > m_cache
	= new ConcurrentHashMap< Argument, Future< ReturnValue > >();

	/**
	 * actual calculation being cached.
	 */
	final FunctionT1TResult< Argument, ReturnValue > m_delegate;

	/**
	 * populate the cache from the caller of the computation being cached.
	 * @param delegate - actual calculation being cached.
	 */
	public Memoizer( FunctionT1TResult< Argument, ReturnValue > delegate ) {
		m_delegate = delegate;
	}

	/**
	 * @return the internal cache.
	 */
	protected ConcurrentMap< Argument, Future< ReturnValue > > getCache() {
		return m_cache;
	}

	/**
	 * @return the calculation being cached.
	 */
	protected FunctionT1TResult< Argument, ReturnValue > getDelegate() {
		return m_delegate;
	}

	/**
	 * Wraps the delegate call in a FutureTask that has not run yet, so runComputation decides when
	 * and on which thread it runs.
	 */
	protected FutureTask< ReturnValue > createFutureTask( final Argument arg ) {
		Callable< ReturnValue > doCompute = new Callable< ReturnValue >() {

			@Override
			public ReturnValue call()
			throws Exception
			{
				return m_delegate.evaluate( arg );
			}
		};
		return new FutureTask< ReturnValue >( doCompute );
	}

	protected void injectAFuture( Argument arg, Future< ReturnValue > result ) {
		// The new future replaces any entry unconditionally. Threads blocked on the old one then
		// get a CancellationException, and evaluate retries against the new entry.
		Future< ReturnValue > oldResult = m_cache.put( arg, result );
		if ( oldResult != null ) {
			oldResult.cancel( true ) ;
		}
	}
	/**
	 * retrieve an calculate a value,
	 * either retrieving it from the cache or it is not currently present, it is placed
	 * in the cache and the computation is run.
	 */
	@Override
	public ReturnValue evaluate( Argument arg )
	throws Exception, InterruptedException
	{
		// At most MAX_ATTEMPS tries, so a cancelled future, for example one replaced by inject or
		// clear, gets one retry. If every try is cancelled, the result is null.
		for ( int i=0; i<MAX_ATTEMPS; i++ ) {
			Future< ReturnValue > result = createFutureTaskInCacheAndRunComputation( arg );

			try {
				return result.get();
			} catch ( InterruptedException interrupt ) {
				// The two-argument remove drops the entry only if it still maps to this future, so
				// a newer entry for the key is kept.
				m_cache.remove( arg, result ); // clean out cache that is no longer needed.
				throw interrupt;
			} catch ( CancellationException e ) {
				m_cache.remove( arg, result ); // if cancelled, try again during the next attempt.
			} catch ( ExecutionException e ) {
				// Failures are not cached, so the next call computes again.
				m_cache.remove( arg, result );
				 /* "If the task threw an exception, an ExecutionException is thrown. 
				 * The getCause() method of this exception will return the actual exception."
				*/
				Throwable cause = e.getCause();
				if (cause instanceof InterruptedException) return null;
				// Checked and runtime exceptions from the delegate are rethrown unchanged; any
				// other throwable goes to ExceptionsHelper.
				if ( cause instanceof Exception ) throw ( Exception ) cause;
				{
					ExceptionsHelper.expectNoCheckedExceptionsFromThrowable( cause );
				}
			}
		}
		return null;
	}

	
	/**
	 * if the argument is not in the internal cache, create it, add to internal
	 * and run the expensive computation.
	 * @param argument - input to the expensive computation.
	 * @return the future result for the argument.
	 */
	protected Future< ReturnValue > createFutureTaskInCacheAndRunComputation( Argument argument ) {
		// Reading first avoids building a task when the value is already cached. putIfAbsent
		// settles the race, so only the thread whose task was stored runs it, and the others wait
		// on that task.
		Future< ReturnValue > result = m_cache.get( argument );
		if ( result == null ) {
			FutureTask< ReturnValue > resultTask = createFutureTask( argument );
			result = m_cache.putIfAbsent( argument, resultTask );
			if ( result == null ) {
				result = resultTask;
				runComputation( resultTask );
			}
		}
		return result;
	}

	/**
	 * actually do the run the computation.
	 * Subclasses may run it asynchronously.
	 * @param resultTask
	 */
	protected void runComputation( FutureTask< ReturnValue > resultTask ) {
		// By default the computation runs on the calling thread, so evaluate blocks while it
		// computes.
		resultTask.run();
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#inject(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inject( final ReturnValue result, Argument arg ) {
		FutureTask< ReturnValue > returner = new FutureTask< ReturnValue >(
				new Callable< ReturnValue >() {

					@Override
					public ReturnValue call()
					throws Exception
					{
						return result;
					}
				}
		);
		runComputation( returner );
		injectAFuture( arg, returner );
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Argument arg) {
		return m_cache.remove( arg ) == null;
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#clear()
	 */
	@Override
	public void clear() {
		// Cancel first so threads waiting in get are released; cancel(true) also interrupts a
		// computation still running.
		for ( Future< ReturnValue > result : m_cache.values() ) {
			result.cancel( true );
		}
		m_cache.clear();
	}

	/**
	 * used in evaluate -- only trying to evaluate the function twice.
	 * first attempt and one retry.
	 */
	private static final int MAX_ATTEMPS = 2;
	
}
