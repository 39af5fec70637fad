package ca.syberia.workstation.functor;

/**
 * This class is similar to System.Func&lt;T1, T2, TResult&gt; in .net.
 *
 * @param <T1>
 * @param <T2>
 * @param <TResult>
 */
public interface FunctionT1T2TResult<T1, T2, TResult> {
    /**
     * Two-argument variant; implementations may throw any checked exception to the caller.
     */
    TResult evaluate(T1 t1, T2 t2) throws Exception, InterruptedException;
}
