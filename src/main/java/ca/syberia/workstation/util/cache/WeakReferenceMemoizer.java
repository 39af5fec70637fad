package ca.syberia.workstation.util.cache;

import ca.syberia.workstation.functor.FunctionT1TResult;

import java.lang.ref.WeakReference;

/**
 * adds a layer of indirection to an existing Memoizer, so that the cache
 * can be cleared when all strong referenmces to the objects have gone.
 */
public class WeakReferenceMemoizer< Argument, ReturnValue >
implements CachedFunctionT1TResult< Argument, ReturnValue >
{
	/**
	 * number of times to try to recalculate the values when the weak reference is GCed.
	 */
	private static final int NUM_RETRIES = 2;
	
	/**
	 * The cache holds only WeakReference wrappers, so cached values can be collected once nothing
	 * else refers to them.
	 */
	private final Memoizer< Argument, WeakReference< ReturnValue > > m_delegate;

	
	public WeakReferenceMemoizer( FunctionT1TResult< Argument, ReturnValue > delegate ) {
		m_delegate = new Memoizer< Argument, WeakReference< ReturnValue > >(
				new WeakReferenceComputable< Argument, ReturnValue >( delegate )
		);
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.workstation.functor.FunctionT1TResult#evaluate(java.lang.Object)
	 */
	@Override
	public ReturnValue evaluate(Argument arg)
	throws Exception, InterruptedException
	{
		// Counts down from NUM_RETRIES, so 2 gives two attempts (i = 1, then 0). A collected
		// value's stale entry is removed and recomputed; after two misses the result is null.
		for ( int i=NUM_RETRIES; i-->0; ) {
			WeakReference<ReturnValue> retValRef = m_delegate.evaluate( arg );
			ReturnValue retVal = retValRef.get();
			if ( retVal != null ) return retVal;
			m_delegate.remove( arg );
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#inject(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inject(ReturnValue result, Argument arg) {
		// The injected value is held only weakly, so it can be collected as soon as the caller
		// drops it.
		m_delegate.inject( new WeakReference< ReturnValue >( result ), arg );
	}

	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#clear()
	 */
	@Override
	public void clear() {
		m_delegate.clear();
	}

	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Argument arg) {
		return m_delegate.remove( arg );
	}

	/**
	 * wraps each computed value in a weak reference, so the memoizer only holds the values weakly.
	 */
	private static class WeakReferenceComputable< Argument, ReturnValue >
	implements FunctionT1TResult< Argument, WeakReference< ReturnValue > >
	{
		private final FunctionT1TResult< Argument, ReturnValue > m_delegate;
		
		public WeakReferenceComputable( FunctionT1TResult< Argument, ReturnValue > delegate ) {
			m_delegate = delegate;
		}
		
		/* (non-Javadoc)
		 * @see ca.syberia.workstation.functor.FunctionT1TResult#evaluate(java.lang.Object)
		 */
		@Override
		public WeakReference<ReturnValue> evaluate(Argument arg)
		throws Exception, InterruptedException
		{
			// A null result wraps to an empty reference, which evaluate treats like a collected
			// value.
			return new WeakReference< ReturnValue >(
					m_delegate.evaluate( arg )
			);
		}
	}
}
