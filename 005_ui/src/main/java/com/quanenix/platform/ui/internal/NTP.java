package com.quanenix.platform.ui.internal;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * The time from a time server, for the trial periods. The server is the setting
 * "com.quanenix.platform.ntp.server" (host or host:port); until a server answers, the local clock
 * is used.
 */
public class NTP {

	public static final String SERVER_PROPERTY = "com.quanenix.platform.ntp.server"; //$NON-NLS-1$

	private static final int TIMEOUT = 3000;

	private static volatile long offset;

	/**
	 * Asks the server in the background, so a server that does not answer does not hold the start.
	 */
	public static void init() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				query();
			}
		}, "ntp"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	static boolean query() {
		String server = System.getProperty(SERVER_PROPERTY, "pool.ntp.org"); //$NON-NLS-1$
		int port = 123;
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			port = Integer.parseInt(server.substring(colon + 1));
			server = server.substring(0, colon);
		}
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(TIMEOUT);
		try {
			TimeInfo info = client.getTime(InetAddress.getByName(server), port);
			info.computeDetails();
			if (info.getOffset() != null) {
				offset = info.getOffset().longValue();
				return true;
			}
		} catch (Exception e) {
			// no answer: the local clock stays in use
		} finally {
			client.close();
		}
		return false;
	}

	public static long getCurrentInternetTime() {
		return System.currentTimeMillis() + offset;
	}
}
