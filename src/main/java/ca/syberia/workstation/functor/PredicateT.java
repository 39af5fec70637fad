/*
 * Boolean test of one value that may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface PredicateT<T> {
    boolean test(T t) throws Exception, InterruptedException;
}
