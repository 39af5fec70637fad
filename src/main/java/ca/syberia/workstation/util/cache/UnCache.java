/*
 * Passes each evaluation straight to the delegate without storing anything, and accepts inject,
 * remove and clear as no-ops, so it can stand where a CachedFunctionT1TResult is expected.
 */
package ca.syberia.workstation.util.cache;

import ca.syberia.workstation.functor.FunctionT1TResult;

public class UnCache< Argument, ReturnValue >
implements CachedFunctionT1TResult< Argument, ReturnValue >
{

	private final FunctionT1TResult< Argument, ReturnValue > m_delegate;
	
	public UnCache( FunctionT1TResult< Argument, ReturnValue > delegate ) {
		m_delegate = delegate;
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#inject(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inject(ReturnValue result, Argument arg) {}

	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Argument arg) {
		// Always true, since nothing is ever stored; Memoizer.remove also returns true when no
		// entry was present.
		return true;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.workstation.util.cache.CachedFunctionT1TResult#clear()
	 */
	@Override
	public void clear() {}

	/* (non-Javadoc)
	 * @see ca.syberia.workstation.functor.FunctionT1TResult#evaluate(java.lang.Object)
	 */
	@Override
	public ReturnValue evaluate(Argument arg) throws Exception, InterruptedException {
		// Every call recomputes, so injected values never come back.
		return m_delegate.evaluate( arg );
	}

}
