/*
 * One-argument function returning a value; evaluate may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface FunctionT1TResult<T1, TResult> {
    TResult evaluate(T1 t1) throws Exception, InterruptedException;
}
