package ca.syberia.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it creates with its prefix followed by the thread's number, counting from 1.
 */
public class ThreadFactoryImpl
implements ThreadFactory
{
	public static final ThreadFactoryImpl DEFAULT = new ThreadFactoryImpl( "thread-" );

	private final String m_prefix;

	/** the number that the next thread will get. */
	private final AtomicInteger m_nextThreadNumber = new AtomicInteger( 1 );

	public ThreadFactoryImpl( String prefix ) {
		m_prefix = prefix;
	}

	public String getPrefix() {
		return m_prefix;
	}

	/**
	 * @return the number that the next thread will get, without taking it.
	 */
	public int peekAtThreadNumber() {
		return m_nextThreadNumber.get();
	}

	@Override
	public Thread newThread( Runnable runnable ) {
		return new Thread( runnable, m_prefix + m_nextThreadNumber.getAndIncrement() );
	}
}
