package ca.syberia.workstation.util.cache;

import ca.syberia.workstation.functor.FunctionT1TResult;

/**
 * an interface for an expensive computation.
 * @param <Argument> key into the memoized return values.
 * @param <ReturnValue> value type to be memoized.
 * <p/>
 * This adds nothing to FunctionT1TResult and can be replaced by it.
 */
@Deprecated
public interface Computable< Argument , ReturnValue >
extends FunctionT1TResult< Argument, ReturnValue >
{}
