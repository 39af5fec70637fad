package ca.syberia.workstation.util;

import ca.syberia.util.Log;
import ca.syberia.util.heart.HeartbeatGateway;
import ca.syberia.util.heart.HeartbeatGatewayImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helper class for use when creating clients which send
 * HeartbeatProtocol messages to Gusto.
 * <p/>
 * A gusto objectclient should call this class's <code>setDestinationPort</code>
 * method in its <code>main</code> method before making any of
 * its own calls which might depend on the destination port number
 * being previously set.  Alternatively, system property heartbeat.port
 * should be set in the command ine as in the following example:
 * 
 * vm args: -Dheartbeat.port=5111
 * 
 * The client can use this class's methods
 * to obtain the destination port and address which the client can 
 * then use to configure its {@link HeartbeatGateway} object.
 * 
 * @noextend This class is not intended to be subclassed by clients.
 */
public class HeartbeatHelper {
	/**
	 * Matched case-insensitively, so -HEARTBEATPORT is accepted too.
	 */
	public static final String HB_PORT_CMDLINE_OPTION = "-heartbeatPort";

	static final String HB_PORT_PROPERTY_NAME = "heartbeat.port";
	
	/**
	 * Prevent construction of this helper class.
	 */
	private HeartbeatHelper() {
	}

	/**
	 * This method is to be called within the main() method of any 
	 * objectclient which needs to send heartbeat messages to gusto.  It pulls
	 * the heartbeat port number from the command the line and sets it in the
	 * system property.
	 * 
	 * @param args the command line parameters which the client was called by.
	 */
	public static void setDestinationPort(String[] args) {
		// The first numeric occurrence wins. A non-numeric value is logged and the scan continues,
		// so a later occurrence can still set the port.
		for (int i=0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(HB_PORT_CMDLINE_OPTION)) {
				// When the option is the last argument and has no value, it is ignored.
				if(args.length > i+1){
					if(args[i+1]==null){
						return; // do nothing
					}
					
					try{
						// Only checks that the value is an integer; no port range is enforced.
						Integer.valueOf(args[i+1].trim());
						System.setProperty(HB_PORT_PROPERTY_NAME, args[i+1].trim());
						Log.info(HeartbeatHelper.class, 1, "Using heartbeat port " + args[i+1]);
						return;
					}
					catch (NumberFormatException e){
						Log.warning(HeartbeatHelper.class, 2, HB_PORT_CMDLINE_OPTION + " " + args[i+1]+", is not a number.");
					}

				}
			}
		}
	}

	/**
	 * Obtain the destination IP address which the client may use
	 * to send heartbeat messages.
	 *
	 * @return the destination IP address
	 */
	public static InetAddress getDestinationAddress() {
		InetAddress heartbeatAddr = null;
		try {
			// Heartbeats always go to the local host; null is returned if it cannot be resolved.
			heartbeatAddr = InetAddress.getLocalHost();			
		} catch (UnknownHostException e) {
			Log.error(HeartbeatHelper.class, 1, "Unable to get localhost " +
					"address");
		}
		return heartbeatAddr;
	}
	
	/**
	 * Obtain the destination port which the client may use
	 * to send heartbeat messages.
	 * 
	 * @return the destination port
	 */
	public static int getDestinationPort() {
		// -1 marks an unset port, and createGateway treats it as unusable.
		int port = -1;
		String portString = System.getProperty(HB_PORT_PROPERTY_NAME);
		if (portString != null) {
			// A non-numeric property value throws NumberFormatException here.
			return Integer.valueOf(portString);
		}
		return port;
	}
	
	/**
	 * Supplies a gateway which has been configured according to
	 * the port setting found within the system properties.
	 * A suggestion that this can be done is given by the setDestinationPort
	 * method of this class.
	 * 
	 * @return a new HeartbeatGateway object.
	 */
	public static HeartbeatGateway createGateway() {
		InetAddress destinationAddress = HeartbeatHelper.getDestinationAddress();
		int destinationPort = HeartbeatHelper.getDestinationPort();
		// Returns null rather than throwing, so callers must check the result before use.
		if (destinationPort == -1 || destinationAddress == null) {
			return null;			// Can't use this to make a gateway.
		}
		return new HeartbeatGatewayImpl(destinationAddress, destinationPort);
	}
}
