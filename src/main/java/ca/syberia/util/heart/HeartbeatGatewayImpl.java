/*
 * The destination is fixed at construction. Each sendHeartbeat opens a fresh socket on a
 * system-chosen port, sends the same nine-byte ASCII payload once and closes the socket. Nothing
 * stays open between calls, and no reply is awaited.
 */
package ca.syberia.util.heart;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends each heartbeat as one UDP datagram to the address and port it was built with.
 */
public class HeartbeatGatewayImpl implements HeartbeatGateway {

	private static final byte[] HEARTBEAT = "heartbeat".getBytes( StandardCharsets.US_ASCII );

	private final InetAddress m_destinationAddress;
	private final int m_destinationPort;

	public HeartbeatGatewayImpl( InetAddress destinationAddress, int destinationPort ) {
		m_destinationAddress = destinationAddress;
		m_destinationPort = destinationPort;
	}

	@Override
	public void sendHeartbeat() throws IOException {
		// try-with-resources closes the socket even when send throws; the IOException then reaches
		// the caller.
		try ( DatagramSocket socket = new DatagramSocket() ) {
			socket.send( new DatagramPacket( HEARTBEAT, HEARTBEAT.length, m_destinationAddress, m_destinationPort ) );
		}
	}
}
