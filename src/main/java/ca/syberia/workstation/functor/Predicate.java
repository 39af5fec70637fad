/*
 * No-argument boolean test that may throw any checked exception.
 */
package ca.syberia.workstation.functor;

public interface Predicate {
    boolean test() throws Exception, InterruptedException;
}
