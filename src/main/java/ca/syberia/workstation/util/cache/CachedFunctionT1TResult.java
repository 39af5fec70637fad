package ca.syberia.workstation.util.cache;

import ca.syberia.workstation.functor.FunctionT1TResult;

/**
 * a function that does caching, and allows caches to be cleared at appropriate times.
 */
public interface CachedFunctionT1TResult< Argument, ReturnValue >
extends FunctionT1TResult< Argument, ReturnValue >
{

	/**
	 * inject the return value into the cache.
	 * @param result - value to be returned when Argument key is given
	 * @param arg - key to the cache
	 */
	public void inject( ReturnValue result, Argument arg );
	
	/**
	 * remove a value from the cache.
	 * @param arg - key to get at cache value to remove.
	 * @return implementation specific indication of the removal
	 */
	public boolean remove( Argument arg );
	
	/**
	 * clear the cache.
	 */
	public void clear();
}
