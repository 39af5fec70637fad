package ca.syberia.util;

/**
 * A service which the hosting program initialises in two steps: first at creation,
 * then once the whole system has started.
 */
public interface Service {

	/**
	 * @return the name of this service.
	 */
	String getServiceName();

	/**
	 * Initialises the service.
	 */
	void init();

	/**
	 * Completes the initialisation once the whole system has started.
	 */
	void initAfterSystemStartupComplete();
}
