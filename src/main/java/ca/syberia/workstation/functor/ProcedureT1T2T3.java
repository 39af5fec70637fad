/*
 * Action on three values with no result, may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface ProcedureT1T2T3<T1, T2, T3> {
    void run(T1 t1, T2 t2, T3 t3) throws Exception, InterruptedException;
}
