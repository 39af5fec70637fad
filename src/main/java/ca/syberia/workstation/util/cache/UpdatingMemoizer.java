package ca.syberia.workstation.util.cache;

import ca.syberia.util.Log;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.util.thread.ThreadFactoryImpl;
import ca.syberia.workstation.functor.FunctionT1TResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

/**
 * memoizing cache that periodically recomputes its cached values on an executor
 * and replaces those that have changed.
 *
 * @param <Argument> key into the memoized return values.
 * @param <ReturnValue> value type to be memoized.
 */
public class UpdatingMemoizer< Argument, ReturnValue >
extends Memoizer< Argument, ReturnValue >
{
	/** number of clients that can to concurrently update results 
	 * (not counting the updates themselves).*/
	private static final int DEFAULT_NUMBER_OF_CONCURRENT_CLIENTS = 8;
	
	/** perform an update immediately. */
	private static final int NO_DELAY_MILLIS = 1;
	
	/**
	 * indicates that the cache should be considered all stale data.
	 */
	protected volatile boolean m_clearRequested = false;
	
	/** use this mutex to protect the modification of the fields with "GuardedBy" annotation */
	private final Object m_updatesMutex = new Object();
	
	/** if not null, then this should be used to evaluate the cache.  */
	@GuardedBy( "m_updatesMutex" )
	private AsyncCacheUpdater m_updater;
		
	/** used to run the updates and the computations. */
	@GuardedBy( "m_updatesMutex" )
	private CompatibleScheduledThreadPoolExecutor m_executor;
	
	/** the periodic updates scheduled on {@link #m_executor}, cancelled when updates stop. */
	@GuardedBy( "m_updatesMutex" )
	private ScheduledFuture< ? > m_scheduledUpdates;
	
	/**
	 * list of expensive updates that need to be done for initial updates.
	 */
	@GuardedBy( "m_updatesMutex" )
	private final List< FutureTask< ReturnValue > > m_resultsToCompute = new ArrayList< FutureTask< ReturnValue > >( 1 );
	
	/**
	 * populate the cache from the caller of the computation being cached.
	 * @param delegate - actual calculation being cached.
	 */
	public UpdatingMemoizer(
			FunctionT1TResult< Argument, ReturnValue > delegate
	) {
		super( delegate );
	}
	
	/**
	 * this is called to start updates on an interval...
	 * @param updateExecutor executor that runs the updates.
	 * @param delayMillis number of milliseconds to wait before the next update.
	 * @param onChange function to be run after an update is done.
	 * @return the scheduled updates, or null if updates were already started.
	 */
	public ScheduledFuture< ReturnValue > startUpdates(
			CompatibleScheduledThreadPoolExecutor updateExecutor,
			long delayMillis,
			final Runnable onChange
	) {
		return startUpdatesAfterDelay( updateExecutor, delayMillis, delayMillis, onChange );
	}
	
	/**
	 * this is called to start updates on an interval...
	 * This is the same as {@link #startUpdates(CompatibleScheduledThreadPoolExecutor, long, Runnable)},
	 * except that a parameter is evaluated immediately, so that it is filled in the instant
	 * after this function is run.
	 * @param updateExecutor executor that runs the updates.
	 * @param periodMillis number of milliseconds to wait before the next update.
	 * @param onChange function to be run after an update is done.
	 * @param argumentValue key to get the current value of the cache e.g. m_cache.get( argumentValue ).
	 * @return the scheduled updates, or null if updates were already started.
	 */
	public ScheduledFuture< ReturnValue > startUpdatesImmediately(
			CompatibleScheduledThreadPoolExecutor updateExecutor,
			long periodMillis,
			final Runnable onChange,
			final Argument argumentValue
	) {
		// The evaluation is submitted even when updates were already started and null is returned.
		// If no executor is set yet, its task waits in m_resultsToCompute until the start call
		// below hands the queue to the worker pool.
		updateExecutor.submit( new Callable< Void >() {
			@Override
			public Void call() throws Exception {
				evaluate( argumentValue );
				return null;
			}
		} );		
		// The first update runs after NO_DELAY_MILLIS, 1 ms, and then every periodMillis.
		return startUpdatesAfterDelay( updateExecutor, NO_DELAY_MILLIS, periodMillis, onChange );
	}
	
	/**
	 * this is called to start a single update.
	 * This is the same as {@link #startUpdatesImmediately(CompatibleScheduledThreadPoolExecutor, long, Runnable, Object)}
	 * except that only one evaluation is done.
	 * @param updateExecutor executor that runs the update.
	 * @param onChange function to be run after an update is done.
	 * @param argumentValue key to get the current value of the cache e.g. m_cache.get( argumentValue ).
	 * @return the submitted update, or null if updates were already started.
	 */
	public ScheduledFuture< ReturnValue > startSingleUpdateImmediately(
			CompatibleScheduledThreadPoolExecutor updateExecutor,
			final Runnable onChange,
			final Argument argumentValue
	) {
		updateExecutor.submit( new Callable< Void >() {
			@Override
			public Void call() throws Exception {
				evaluate( argumentValue );
				return null;
			}
		} );		
		return startSingleUpdate( updateExecutor, onChange );
	}
	
	private ScheduledFuture< ReturnValue > startSingleUpdate(
			CompatibleScheduledThreadPoolExecutor updateExecutor,
			final Runnable onChange
	) {
		ScheduledFuture< ReturnValue > result;
		synchronized ( m_updatesMutex ) {
			// Only the first start installs the executor and updater. Later calls return null, and
			// their executor and onChange are ignored.
			if ( m_updater == null ) {
				m_executor = updateExecutor;
				// Tasks queued by runComputation before any executor existed start here, which
				// releases the callers blocked on them.
				for ( FutureTask< ReturnValue > resultTask : m_resultsToCompute ) {
					m_executor.getWorkerExecutor().execute( resultTask );
				}
				m_resultsToCompute.clear();
				m_updater = new AsyncCacheUpdater( onChange );
				// ScheduledThreadPoolExecutor.submit schedules with zero delay and returns a
				// ScheduledFuture, which is what this cast relies on.
				result = (ScheduledFuture< ReturnValue >) m_executor.submit(
						m_updater
				);
			} else {
				// somebody has already handled this one.
				result = null;
			}
		}
		return result;
	}

	/**
	 * this is called to start updates on an interval...
	 * @param updateExecutor executor that runs the updates.
	 * @param initialDelayMillis number of milliseconds before initial update.
	 * @param delayMillis number of milliseconds to wait before the next update.
	 * @param onChange function to be run after an update is done.
	 * @return the scheduled updates, or null if updates were already started.
	 */
	private ScheduledFuture< ReturnValue > startUpdatesAfterDelay(
			CompatibleScheduledThreadPoolExecutor updateExecutor,
			long initialDelayMillis,
			long delayMillis,
			final Runnable onChange
	) {
		ScheduledFuture< ReturnValue > result;
		synchronized ( m_updatesMutex ) {
			if ( m_updater == null ) {
				m_executor = updateExecutor;
				for ( FutureTask< ReturnValue > resultTask : m_resultsToCompute ) {
					m_executor.getWorkerExecutor().execute( resultTask );
				}
				m_resultsToCompute.clear();
				m_updater = new AsyncCacheUpdater( onChange );
				result = (ScheduledFuture< ReturnValue >) m_executor.scheduleAtFixedRate(
						m_updater, initialDelayMillis, delayMillis, TimeUnit.MILLISECONDS
				);
				m_scheduledUpdates = result;
			} else {
				// somebody has already handled this one.
				result = null;
			}
		}
		return result;
	}

	/**
	 * stop all updates to the cache, clear out the cache, and cancel any
	 * pending calculations.
	 */
	public void stopUpdates() {
		// Clearing first sets m_clearRequested, so a running updater returns at its next check.
		// The periodic updates are cancelled; the executor is only dropped here, not shut down.
		clear();
		synchronized( m_updatesMutex ) {
			if ( m_scheduledUpdates != null ) {
				m_scheduledUpdates.cancel( false );
				m_scheduledUpdates = null;
			}
			m_updater = null;
			m_executor = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.Memoizer#runComputation(java.util.concurrent.FutureTask)
	 */
	@Override
	protected void runComputation(FutureTask< ReturnValue > resultTask) {
		// Without an executor the task is only queued, and an evaluate waiting on it blocks until
		// updates are started.
		synchronized ( m_updatesMutex ) {
			if ( m_executor == null ) {
				m_resultsToCompute.add( resultTask );
			} else {
				m_executor.getWorkerExecutor().execute( resultTask );
			}
		}
	}

	/**
	 * acknowledges any pending clear request, then evaluates through the cache.
	 */
	@Override
	public ReturnValue evaluate( Argument arg )
	throws Exception, InterruptedException
	{
		// The clear flag is consumed by whichever checks first, this call or the updater.
		acknowledgeClear();
		return super.evaluate( arg );
	}
	
	/**
	 * clear the cache and flag the clear, so that a running update stops.
	 */
	@Override
	public void clear() {
		// The flag is set before the clear, so an updater that finishes a computation afterwards
		// returns instead of injecting the stale value.
		m_clearRequested = true;
		super.clear();
	}
	
	/**
	 * remove the argument from the cache and flag the change, so that a running update stops.
	 * @param arg argument -- key to get a value in the cache.
	 * @return the result of {@link Memoizer#remove(Object)}.
	 */
	@Override
	public boolean remove(Argument arg) {
		m_clearRequested = true;
		return super.remove( arg );
	}

	/**
	 * checks if the cache needs to be cleared, and notifies whatever is 
	 * doing the synchronous calculations that a clear was requested.
	 * @return true if a clear had been requested.
	 */
	protected boolean acknowledgeClear() {
		final boolean result;
		if ( m_clearRequested ) {
			m_clearRequested = false;
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * various update scheduler can run this to update the cache asynchronously.
	 */
	class AsyncCacheUpdater
	implements Runnable
	{
		/**
		 * operation that needs to be run after a cache is updated.
		 */
		private final Runnable m_onChange;
		
		/**
		 * use this constructor to populate the {@link #m_onChange} field.
		 * @param onChange
		 */
		AsyncCacheUpdater( Runnable onChange ) {
			m_onChange = onChange;
		}
		
		/**
		 * runs the updates.
		 * Stops when a clear is requested or the thread is interrupted.
		 */
		@Override
		public void run() {
			// A pending clear skips this whole pass.
			if ( acknowledgeClear() ) return;
			for ( Argument arg : getCache().keySet() ) {
				Future< ReturnValue > currentResult = getCache().get( arg );
				// Entries removed meanwhile or still being computed are skipped; only finished
				// values are recomputed.
				if ( currentResult == null || ! currentResult.isDone() ) continue;
				
				ReturnValue currentValue = null;
				FutureTask< ReturnValue > asyncResult = createFutureTask( arg );
				// The recomputation runs on the scheduler thread and is not in the cache until it
				// is compared with the current value.
				asyncResult.run();
				ReturnValue asyncValue = null;
				try {
					asyncValue = asyncResult.get();
					if ( acknowledgeClear() ) return;
				} catch ( InterruptedException interrupt ) {
					Thread.currentThread().interrupt();
					return;
				} catch ( ExecutionException e ) {
					// A failed recomputation replaces the cached value, so the next evaluate sees
					// the exception; onChange is run as well.
					updateCache( arg, asyncResult );
 					continue;
 				} catch ( CancellationException e ) {
					// if cancelled, try again during the next attempt.
					continue;
				}
				try {
					currentValue = currentResult.get();
					if ( acknowledgeClear() ) return;
				} catch ( InterruptedException interrupt ) {
					Thread.currentThread().interrupt();
					return ;
				} catch ( ExecutionException e ) {
					Throwable cause = e.getCause();
					Log.error( this, 2, "could not get current value during async update", cause );
					ExceptionsHelper.expectNoCheckedExceptionsFromThrowable( cause );
				} catch ( CancellationException e ) {
					// The cached future was cancelled, so the fresh result takes its place.
					updateCache( arg, asyncResult );
 					continue;
				}
				// Only changed values are injected, and onChange runs once for each changed key.
				updateIfResultsDifferent( arg, asyncResult, currentValue, asyncValue );
			}
		}
		
		/**
		 * check if the results are different (set them if they are);
		 * @param arg
		 * @param asyncResult
		 * @param currentValue
		 * @param asyncValue
		 */
		private void updateIfResultsDifferent(
				Argument arg,
				FutureTask< ReturnValue > asyncResult,
				ReturnValue currentValue,
				ReturnValue asyncValue
		) {
			// Equality is null-safe: null against null counts as unchanged, otherwise
			// ReturnValue.equals decides.
			if ( currentValue == null ) {
				if ( asyncValue != null ) {
					updateCache( arg, asyncResult );
				}
			} else if ( ! currentValue.equals( asyncValue ) ) {
				updateCache( arg, asyncResult );
			}
		}

		private void updateCache( Argument arg, FutureTask< ReturnValue > asyncResult ) {
			// asyncResult has already run, so the injected future is complete. Cancelling the
			// replaced, finished future has no effect.
			injectAFuture( arg, asyncResult );
			doUpdate();
		}
		
		/**
		 * execute the onChange operation (call it since it is already packaged).
		 */
		private void doUpdate() {
			try {
				// onChange may be null. Exceptions are logged so they do not leave run; an
				// exception escaping a scheduleAtFixedRate task would stop all later runs.
				if ( m_onChange != null ) {
					m_onChange.run();
				}
			} catch ( Exception e ) {
				Log.error( this, 1, "problem calling onChange", e );
			}
		}
	}
	
	public static CompatibleScheduledThreadPoolExecutor createCompatibleScheduledThreadPoolExecutor(
			final int numberOfUpdateTasks,
			final int numberOfConcurrentClients,
			final ThreadFactoryImpl threadFactory
	) {
		return new CompatibleScheduledThreadPoolExecutor(
				numberOfUpdateTasks,
				numberOfConcurrentClients,
				threadFactory
		);
	}
	
	public static CompatibleScheduledThreadPoolExecutor createCompatibleScheduledThreadPoolExecutor(
			final int numberOfUpdateTasks,
			final ThreadFactoryImpl threadFactory
	) {
		return createCompatibleScheduledThreadPoolExecutor(
				numberOfUpdateTasks,
				DEFAULT_NUMBER_OF_CONCURRENT_CLIENTS,
				threadFactory
		);
	}
	
	public static CompatibleScheduledThreadPoolExecutor createSingleThreadedCompatibleScheduledThreadPoolExecutor() {
		return new CompatibleScheduledThreadPoolExecutor();
	}
	
	/**
	 * executor that runs a worker thread pool compatibly with scheduled thread pool.
	 * This is for use by UpdatingMemoizers.
	 */
	static public class CompatibleScheduledThreadPoolExecutor
	extends ScheduledThreadPoolExecutor
	{
		/** runs the expensive evaluations required for the update. */
		private final ThreadPoolExecutor m_workerExecutor;
		
		/**
		 * creates the worker executor with a fixed pool of one thread for each update task
		 * plus one thread for each concurrent client.
		 * 
		 * @param numberOfUpdateTasks number of scheduler threads, each also gets a worker thread
		 * @param numberOfConcurrentClients additional worker threads for clients
		 * @param threadFactory factory for the scheduler threads; its prefix names the workers
		 */
		CompatibleScheduledThreadPoolExecutor(
				final int numberOfUpdateTasks,
				final int numberOfConcurrentClients,
				final ThreadFactoryImpl threadFactory
		) {
			super( numberOfUpdateTasks, threadFactory );
			int parentThreadIndex = threadFactory.peekAtThreadNumber();
			// Names the workers after the scheduler threads. For example, thread number 3 with 2
			// update tasks gives "3..4", and 1 task gives "3", then prefix + range + "-worker".
			final String range = ( numberOfUpdateTasks == 1 )	?
					Integer.toString( parentThreadIndex )
					:
					parentThreadIndex +
					".." +
					( parentThreadIndex + numberOfUpdateTasks - 1 )
			;
			ThreadFactoryImpl workerThreadFactory = new ThreadFactoryImpl(
					threadFactory.getPrefix() + range + "-worker"
			);
			// Worker pool size is update tasks plus clients, so the default constructor gives 1 +
			// 8 = 9 threads.
			m_workerExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool
			( numberOfUpdateTasks + numberOfConcurrentClients, workerThreadFactory );
		}

		/**
		 * default constructor with reasonable parameters.
		 */
		CompatibleScheduledThreadPoolExecutor() {
			this( 1, DEFAULT_NUMBER_OF_CONCURRENT_CLIENTS, ThreadFactoryImpl.DEFAULT );
		}
		
		ThreadPoolExecutor getWorkerExecutor() {
			return m_workerExecutor;
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.ScheduledThreadPoolExecutor#shutdown()
		 */
		@Override
		public void shutdown() {
			super.shutdown();
			m_workerExecutor.shutdown();
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.ScheduledThreadPoolExecutor#shutdownNow()
		 */
		@Override
		public List< Runnable > shutdownNow() {
			// Returns the unstarted tasks of both pools together.
			List< Runnable > unstartedTasks = super .shutdownNow();
			unstartedTasks.addAll( m_workerExecutor.shutdownNow() );
			return unstartedTasks;
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.ScheduledThreadPoolExecutor#awaitTermination(long, java.util.concurrent.TimeUnit)
		 */
		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit)
		throws InterruptedException
		{
			boolean terminated = false;
			InterruptedException interrupted = null;
			try {
				terminated = super .awaitTermination( timeout, unit );
			} catch ( InterruptedException e ) {
				interrupted = e;
			} finally {
				// Runs in finally so the worker pool is awaited even after an interrupt. Each pool
				// gets the full timeout, so the total wait can reach twice the timeout.
				terminated &= m_workerExecutor.awaitTermination( timeout, unit );
			}
			if ( interrupted != null ) throw interrupted;
			return terminated;
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.ScheduledThreadPoolExecutor#isShutdown()
		 */
		@Override
		public boolean isShutdown() {
			// Reports shut down only when both the scheduler and the worker pool are.
			return super .isShutdown() && m_workerExecutor.isShutdown();
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.ScheduledThreadPoolExecutor#isTerminated()
		 */
		@Override
		public boolean isTerminated() {
			return super .isTerminated() && m_workerExecutor.isTerminated();
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.ScheduledThreadPoolExecutor#isTerminating()
		 */
		@Override
		public boolean isTerminating() {
			return super .isTerminating() && m_workerExecutor.isTerminating();
		}
	}
}
