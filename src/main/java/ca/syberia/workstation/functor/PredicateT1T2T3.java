/*
 * Boolean test of three values that may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface PredicateT1T2T3<T1, T2, T3> {
    boolean test(T1 t1, T2 t2, T3 t3) throws Exception, InterruptedException;
}
