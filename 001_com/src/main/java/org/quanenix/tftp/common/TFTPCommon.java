package org.quanenix.tftp.common;

import java.io.IOException;
import java.net.DatagramPacket;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPPacket;

/**
 * The commons-net TFTP socket with raw sends and receives, for the windowed data and the option
 * acknowledgement that commons-net's packet classes do not cover.
 */
public class TFTPCommon extends TFTP {

    /**
     * The ordinal of each constant is its TFTP opcode (RFC 1350; OACK is RFC 2347).
     */
    public enum PacketType {
        UNKNOWN, READ_REQUEST, WRITE_REQUEST, DATA, ACKNOWLEDGEMENT, ERROR, OACK
    }

    private final byte[] receiveBuffer = new byte[65536];

    public void sendDataPacket(DatagramPacket packet) throws IOException {
        _socket_.send(packet);
    }

    /**
     * Sends the datagram as it is; the packet is the form that is traced.
     */
    public void sendTftpPacket(TFTPPacket packet, DatagramPacket datagram) throws IOException {
        trace(">", packet);
        _socket_.send(datagram);
    }

    /**
     * Receives one packet of any type. The data stays valid until the next receive.
     */
    public DataPacket receiveDataPacket() throws IOException {
        DatagramPacket datagram = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        _socket_.receive(datagram);
        return new DataPacket(datagram);
    }
}
