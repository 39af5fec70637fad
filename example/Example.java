/*
 * Prints each location the file-system service resolves from its settings, then checks the
 * heartbeat path end to end. It reads the port from the -heartbeatPort argument, binds a local UDP
 * socket to that port, sends one heartbeat through the gateway and prints what arrives. Last, it
 * shows a memoizer computing a square once for two equal calls. The port must be read from args
 * first, because the receiver is bound to it.
 */
import ca.syberia.util.heart.HeartbeatGateway;
import ca.syberia.workstation.functor.FunctionT1TResult;
import ca.syberia.workstation.services.WorkstationFileSystemLocationService;
import ca.syberia.workstation.services.WorkstationFileSystemLocationServiceImpl;
import ca.syberia.workstation.util.HeartbeatHelper;
import ca.syberia.workstation.util.cache.Memoizer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Shows the library in use: run it as the README says, with the -D settings and -heartbeatPort N.
 * The DatagramSocket stands in for the heartbeat receiver.
 */
public class Example {

	public static void main( String[] args ) throws Exception {
		WorkstationFileSystemLocationService locations = new WorkstationFileSystemLocationServiceImpl();
		System.out.println( "installation: " + locations.getInstallationRoot() );
		System.out.println( "user:         " + locations.getUserDirectory() );
		System.out.println( "shared:       " + locations.getSharedDataDirectory() );
		System.out.println( "logs:         " + locations.getUserLogsDirectory() );
		System.out.println( "config:       " + locations.getUserConfigDirectory() );
		System.out.println( "licence:      " + locations.getLicenceFile() );

		HeartbeatHelper.setDestinationPort( args );
		try ( DatagramSocket receiver = new DatagramSocket( HeartbeatHelper.getDestinationPort() ) ) {
			// Bounds the wait in receive to five seconds, so a lost datagram ends in a
			// SocketTimeoutException rather than a hang.
			receiver.setSoTimeout( 5000 );
			// The receiver is bound before the gateway sends, because a UDP datagram that reaches
			// a port with no socket is dropped.
			HeartbeatGateway gateway = HeartbeatHelper.createGateway();
			gateway.sendHeartbeat();
			// Holds the short ASCII payload; any part of a datagram beyond 64 bytes would be cut
			// off.
			DatagramPacket packet = new DatagramPacket( new byte[ 64 ], 64 );
			receiver.receive( packet );
			System.out.println( "heartbeat received on port " + receiver.getLocalPort() + ": "
					+ new String( packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII ) );
		}

		// A one-element array, because the anonymous class can only capture an effectively final
		// local but must still increase the count.
		final int[] computations = { 0 };
		Memoizer< Integer, Integer > squares = new Memoizer< Integer, Integer >(
				new FunctionT1TResult< Integer, Integer >() {
					@Override
					public Integer evaluate( Integer n ) {
						computations[ 0 ]++;
						return n * n;
					}
				} );
		// The concatenation runs left to right, so the count is read after both calls. Since the
		// second call for 12 comes from the cache, this prints 144, 144 and 1.
		System.out.println( "square of 12: " + squares.evaluate( 12 ) + ", again: " + squares.evaluate( 12 )
				+ ", computed " + computations[ 0 ] + " time(s)" );
	}
}
