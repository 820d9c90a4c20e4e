/*
 * Answers NTP requests on a loopback UDP port with this machine's time plus offset milliseconds.
 * The answers come from a daemon thread that the constructor starts, and close ends it.
 */
package com.quanenix.tests.platform;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * A stand-in time server on 127.0.0.1 for the trial checks: it answers NTP requests with this
 * machine's clock moved by {@link #offset} milliseconds.
 */
class TimeServer implements AutoCloseable {

	/**
	 * Port 0 lets the system pick a free port, which address reports. The field is set before the
	 * constructor starts the thread.
	 */
	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

	/**
	 * Volatile, so the serving thread sees a test's change on the next request.
	 */
	volatile long offset;

	TimeServer() throws IOException {
		Thread thread = new Thread(this::serve, "time server");
		thread.setDaemon(true);
		thread.start();
	}

	String address() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	private void serve() {
		try {
			while (true) {
				NtpV3Impl request = new NtpV3Impl();
				DatagramPacket in = request.getDatagramPacket();
				// Blocks until a request arrives; once close shuts the socket it throws, and the
				// loop ends.
				socket.receive(in);
				TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset);
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setVersion(NtpV3Packet.VERSION_3);
				reply.setStratum(1);
				// Echoing the request's transmit stamp as the originate stamp lets the client pair
				// this reply with its request. All three server stamps carry the same shifted
				// time.
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReferenceTime(now);
				reply.setReceiveTimeStamp(now);
				reply.setTransmitTime(now);
				DatagramPacket out = reply.getDatagramPacket();
				out.setSocketAddress(in.getSocketAddress());
				socket.send(out);
			}
		} catch (IOException e) {
			// closed
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
