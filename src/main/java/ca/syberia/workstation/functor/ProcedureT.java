/*
 * Action on one value with no result, may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface ProcedureT<T> {
    void run(T t) throws Exception, InterruptedException;
}
