/*
 * Checks how HeartbeatHelper reads -heartbeatPort from a command line and builds a gateway from
 * it. The cases are a real send to a free local port, the choice among several options, and a
 * command line with no usable port. clearPort removes the stored port property after each test, so
 * one result doesn't carry into the next.
 */
package ca.syberia.workstation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class HeartbeatHelperTest {

	@After
	public void clearPort() {
		System.clearProperty( HeartbeatHelper.HB_PORT_PROPERTY_NAME );
	}

	@Test
	public void gatewaySendsHeartbeatToPortFromCommandLine() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort then reports.
		try ( DatagramSocket receiver = new DatagramSocket( 0 ) ) {
			receiver.setSoTimeout( 10000 );
			HeartbeatHelper.setDestinationPort( new String[] { "-heartbeatPort", Integer.toString( receiver.getLocalPort() ) } );

			HeartbeatHelper.createGateway().sendHeartbeat();

			DatagramPacket packet = new DatagramPacket( new byte[ 64 ], 64 );
			receiver.receive( packet );
			assertEquals( "heartbeat", new String( packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII ) );
		}
	}

	@Test
	public void nonNumericPortIsSkippedForLaterOneInAnyCase() {
		// abc is skipped, the option name matches in any case, and the first valid port, 5111,
		// wins over the later 6222.
		HeartbeatHelper.setDestinationPort( new String[] { "-heartbeatPort", "abc", "-HEARTBEATPORT", "5111", "-heartbeatPort", "6222" } );
		assertEquals( 5111, HeartbeatHelper.getDestinationPort() );
	}

	@Test
	public void trailingOptionIsIgnoredAndNoPortGivesNoGateway() {
		// An option with no value after it is ignored, leaving -1 and no gateway.
		HeartbeatHelper.setDestinationPort( new String[] { "-other", "-heartbeatPort" } );
		assertEquals( -1, HeartbeatHelper.getDestinationPort() );
		assertNull( HeartbeatHelper.createGateway() );
	}
}
