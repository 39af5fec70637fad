/*
 * Action on two values with no result, may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface ProcedureT1T2<T1, T2> {
    void run(T1 t1, T2 t2) throws Exception, InterruptedException;
}
