package ca.syberia.workstation.functor;

/**
 * This class is similar to System.Func&lt;T1, T2, T3, TResult&gt; in .net.
 *
 * @param <T1>
 * @param <T2>
 * @param <T3>
 * @param <TResult>
 */
public interface FunctionT1T2T3TResult<T1, T2, T3, TResult> {
    /**
     * Callers must handle Exception, which also covers the InterruptedException listed here.
     */
    TResult evaluate(T1 t1, T2 t2, T3 t3) throws Exception, InterruptedException;
}
