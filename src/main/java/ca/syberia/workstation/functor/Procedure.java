/*
 * Action with no arguments and no result, may throw checked exceptions.
 */
package ca.syberia.workstation.functor;

public interface Procedure {
    void run() throws Exception, InterruptedException;
}
