package ca.syberia.util.heart;

import java.io.IOException;

/**
 * Sends heartbeat messages to the heartbeat receiver.
 */
public interface HeartbeatGateway {

	/**
	 * Sends one heartbeat.
	 *
	 * @throws IOException if the heartbeat cannot be sent.
	 */
	void sendHeartbeat() throws IOException;
}
