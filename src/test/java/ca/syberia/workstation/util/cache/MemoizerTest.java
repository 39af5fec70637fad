/*
 * Checks Memoizer, WeakReferenceMemoizer and UnCache through CountingFunction, whose results carry
 * the running call count. A value ending in 1 and then 2 means two computations, while a repeated
 * value means a cache hit. The tests cover concurrent callers, inject, remove and clear, failing
 * computations, weakly held values and an uncached delegate.
 */
package ca.syberia.workstation.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ca.syberia.workstation.functor.FunctionT1TResult;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Memoizer, WeakReferenceMemoizer and UnCache.
 */
public class MemoizerTest {

	/** counts its computations; gives its argument followed by the count. */
	private static class CountingFunction implements FunctionT1TResult< String, String > {
		/**
		 * Atomic because computations may run on pool threads.
		 */
		final AtomicInteger m_calls = new AtomicInteger();

		@Override
		public String evaluate( String arg ) throws Exception {
			return arg + m_calls.incrementAndGet();
		}
	}

	@Test
	public void memoizerComputesOncePerArgumentForConcurrentCallers() throws Exception {
		// started signals that the computation has begun, and release holds it back, so the second
		// caller arrives while the first is still computing.
		final CountDownLatch started = new CountDownLatch( 1 );
		final CountDownLatch release = new CountDownLatch( 1 );
		final CountingFunction counting = new CountingFunction();
		final Memoizer< String, String > memoizer = new Memoizer< String, String >(
				new FunctionT1TResult< String, String >() {
					@Override
					public String evaluate( String arg ) throws Exception {
						started.countDown();
						release.await( 10, TimeUnit.SECONDS );
						return counting.evaluate( arg );
					}
				} );
		Callable< String > evaluateA = new Callable< String >() {
			@Override
			public String call() throws Exception {
				return memoizer.evaluate( "a" );
			}
		};
		ExecutorService callers = Executors.newFixedThreadPool( 2 );
		try {
			Future< String > first = callers.submit( evaluateA );
			Future< String > second = callers.submit( evaluateA );
			// Whenever the second caller arrives, both must get a1, meaning it waited for the
			// first computation instead of producing a2.
			started.await( 10, TimeUnit.SECONDS );
			release.countDown();
			assertEquals( "a1", first.get( 10, TimeUnit.SECONDS ) );
			assertEquals( "a1", second.get( 10, TimeUnit.SECONDS ) );
		} finally {
			callers.shutdownNow();
		}
		// The count is shared, so b is computed as b2.
		assertEquals( "b2", memoizer.evaluate( "b" ) );

		// The value comes first and the key second, as the next assertion shows.
		memoizer.inject( "injected", "a" );
		assertEquals( "injected", memoizer.evaluate( "a" ) );
		// After remove, a is recomputed, giving a3; after clear, b is recomputed as b4.
		memoizer.remove( "a" );
		assertEquals( "a3", memoizer.evaluate( "a" ) );
		memoizer.clear();
		assertEquals( "b4", memoizer.evaluate( "b" ) );
	}

	@Test
	public void failingComputationIsRethrownUnchangedAndNotCached() throws Exception {
		final IOException failure = new IOException( "first call fails" );
		final CountingFunction counting = new CountingFunction();
		Memoizer< String, String > memoizer = new Memoizer< String, String >(
				new FunctionT1TResult< String, String >() {
					@Override
					public String evaluate( String arg ) throws Exception {
						String value = counting.evaluate( arg );
						// Only the first computation fails. The same IOException object must come
						// back unwrapped, and the next call must compute a2, showing the failure
						// was not cached.
						if ( "a1".equals( value ) ) throw failure;
						return value;
					}
				} );
		try {
			memoizer.evaluate( "a" );
			fail( "the failure should be rethrown" );
		} catch ( IOException e ) {
			assertSame( failure, e );
		}
		assertEquals( "a2", memoizer.evaluate( "a" ) );
	}

	@Test
	public void weakReferenceMemoizerKeepsHeldValueAndRecomputesNull() throws Exception {
		final CountingFunction counting = new CountingFunction();
		WeakReferenceMemoizer< String, String > memoizer = new WeakReferenceMemoizer< String, String >(
				new FunctionT1TResult< String, String >() {
					@Override
					public String evaluate( String arg ) throws Exception {
						// null the first time, then a new String that only the caller's reference keeps
						String value = counting.evaluate( arg );
						return "a1".equals( value ) ? null : new String( value );
					}
				} );
		String held = memoizer.evaluate( "a" );
		assertEquals( "a2", held );
		assertSame( held, memoizer.evaluate( "a" ) );
		// Two computations: the null result was not kept, and the second value, still strongly
		// reachable through held, came back from the cache.
		assertEquals( 2, counting.m_calls.get() );
	}

	@Test
	public void unCacheReachesDelegateEveryTime() throws Exception {
		// Every call reaches the delegate, so the count rises from a1 to a2.
		UnCache< String, String > unCache = new UnCache< String, String >( new CountingFunction() );
		assertEquals( "a1", unCache.evaluate( "a" ) );
		assertEquals( "a2", unCache.evaluate( "a" ) );
	}
}
