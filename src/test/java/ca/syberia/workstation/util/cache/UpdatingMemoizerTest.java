/*
 * Drives UpdatingMemoizer on a single-threaded scheduled executor, with a delegate whose result
 * the test sets through m_value. Semaphores count computations and onChange runs, so the test
 * thread waits for background passes with a timeout instead of sleeping. The executor is shut down
 * after each test.
 */
package ca.syberia.workstation.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.workstation.functor.FunctionT1TResult;
import ca.syberia.workstation.util.cache.UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class UpdatingMemoizerTest {

	/** the value the delegate gives. */
	private final AtomicReference< String > m_value = new AtomicReference< String >( "v1" );

	/** a permit for each computation. */
	private final Semaphore m_computations = new Semaphore( 0 );

	/** a permit for each onChange. */
	private final Semaphore m_changes = new Semaphore( 0 );

	/**
	 * Releases a permit before returning, so every computation is counted, even one whose value is
	 * unchanged.
	 */
	private final UpdatingMemoizer< String, String > m_memoizer = new UpdatingMemoizer< String, String >(
			new FunctionT1TResult< String, String >() {
				@Override
				public String evaluate( String arg ) {
					m_computations.release();
					return m_value.get();
				}
			} );

	private final Runnable m_onChange = new Runnable() {
		@Override
		public void run() {
			m_changes.release();
		}
	};

	private final CompatibleScheduledThreadPoolExecutor m_executor =
			UpdatingMemoizer.createSingleThreadedCompatibleScheduledThreadPoolExecutor();

	@After
	public void shutdown() {
		m_executor.shutdownNow();
	}

	@Test
	public void updatesRecomputeAndRunOnChangeOnlyWhenValueChanges() throws Exception {
		ScheduledFuture< String > updates = m_memoizer.startUpdates( m_executor, 5, m_onChange );
		assertNotNull( updates );
		// While updates are running, a second startUpdates returns null instead of scheduling
		// another task.
		assertNull( m_memoizer.startUpdates( m_executor, 5, m_onChange ) );
		assertEquals( "v1", m_memoizer.evaluate( "k" ) );

		// three more computations mean at least two whole update passes, with the value unchanged
		assertTrue( m_computations.tryAcquire( 4, 10, TimeUnit.SECONDS ) );
		// Recomputing an unchanged value must not run onChange.
		assertEquals( 0, m_changes.availablePermits() );

		m_value.set( "v2" );
		// An onChange after v2 is set shows that a pass saw the new value and replaced the cached
		// one.
		assertTrue( m_changes.tryAcquire( 10, TimeUnit.SECONDS ) );
		assertEquals( "v2", m_memoizer.evaluate( "k" ) );

		m_memoizer.stopUpdates();
		assertTrue( updates.isCancelled() );
		// The test expects v3 at once despite the long new period, so the cached v2 must not
		// survive the stop and restart.
		assertNotNull( m_memoizer.startUpdates( m_executor, 60000, m_onChange ) );
		m_value.set( "v3" );
		assertEquals( "v3", m_memoizer.evaluate( "k" ) );
	}

	@Test
	public void keyRemovedDuringAnUpdatePassLeavesUpdatesRunning() throws Exception {
		// the pass visits "a" before "b", and the change of "a" removes "b" before the pass gets to it
		m_memoizer.startUpdates( m_executor, 100, new Runnable() {
			@Override
			public void run() {
				m_memoizer.remove( "b" );
				m_changes.release();
			}
		} );
		m_memoizer.evaluate( "a" );
		m_memoizer.evaluate( "b" );
		m_value.set( "v2" );
		// A second onChange after v3 shows the updates kept running after b vanished partway
		// through a pass.
		assertTrue( m_changes.tryAcquire( 10, TimeUnit.SECONDS ) );
		m_value.set( "v3" );
		assertTrue( m_changes.tryAcquire( 10, TimeUnit.SECONDS ) );
	}

	@Test
	public void singleUpdateFillsValueOnce() throws Exception {
		ScheduledFuture< String > update = m_memoizer.startSingleUpdateImmediately( m_executor, m_onChange, "k" );
		// While a single update for k is already pending or done, another request returns null.
		assertNull( m_memoizer.startSingleUpdateImmediately( m_executor, m_onChange, "k" ) );
		// The future completes with null, and afterwards k holds the delegate's v1.
		assertNull( update.get( 10, TimeUnit.SECONDS ) );
		assertEquals( "v1", m_memoizer.evaluate( "k" ) );
	}
}
