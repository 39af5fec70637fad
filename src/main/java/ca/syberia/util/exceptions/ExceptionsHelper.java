package ca.syberia.util.exceptions;

/**
 * Helpers for rethrowing the causes of wrapped exceptions.
 */
public final class ExceptionsHelper {

	/**
	 * Prevent construction of this helper class.
	 */
	private ExceptionsHelper() {
	}

	/**
	 * Rethrows a RuntimeException or an Error as it is. Any other throwable is a checked
	 * exception, which is not expected here, and is wrapped in an IllegalStateException.
	 *
	 * @param throwable the cause to rethrow.
	 */
	public static void expectNoCheckedExceptionsFromThrowable( Throwable throwable ) {
		if ( throwable instanceof RuntimeException ) throw ( RuntimeException ) throwable;
		if ( throwable instanceof Error ) throw ( Error ) throwable;
		throw new IllegalStateException( "Unexpected checked exception", throwable );
	}
}
