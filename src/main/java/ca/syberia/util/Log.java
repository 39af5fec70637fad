package ca.syberia.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging through java.util.logging, to a logger named after the class of the source.
 * The detail level given by the caller is kept at the front of each message.
 */
public final class Log {

	/**
	 * Prevent construction of this helper class.
	 */
	private Log() {
	}

	public static void error( Object source, int detail, String message ) {
		log( source, Level.SEVERE, detail, message, null );
	}

	public static void error( Object source, int detail, String message, Throwable thrown ) {
		log( source, Level.SEVERE, detail, message, thrown );
	}

	public static void warning( Object source, int detail, String message ) {
		log( source, Level.WARNING, detail, message, null );
	}

	public static void info( Object source, int detail, String message ) {
		log( source, Level.INFO, detail, message, null );
	}

	public static void verbose( Object source, int detail, String message ) {
		log( source, Level.FINE, detail, message, null );
	}

	/**
	 * @param source an object, or a class, whose class name names the logger.
	 */
	private static void log( Object source, Level level, int detail, String message, Throwable thrown ) {
		Class< ? > sourceClass = ( source instanceof Class ) ? ( Class< ? > ) source : source.getClass();
		String sourceName = sourceClass.getName();
		Logger.getLogger( sourceName ).logp( level, sourceName, null, "[" + detail + "] " + message, thrown );
	}
}
