/*
 * Boolean test of two values that may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface PredicateT1T2<T1, T2> {
    boolean test(T1 t1, T2 t2) throws Exception, InterruptedException;
}
