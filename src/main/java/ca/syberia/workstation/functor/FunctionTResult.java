/*
 * No-argument supplier of a value; evaluate may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface FunctionTResult<TResult> {
    TResult evaluate() throws Exception, InterruptedException;
}
