/*
 * Builds outgoing TFTP DATA datagrams and decodes received ones. Bytes 0–1 hold the big-endian
 * opcode, bytes 2–3 the block number, and the payload follows. The public constructor wraps no
 * datagram, so on such an instance only newDatagram and the static getBlockNumber work.
 */
package org.quanenix.tftp.common;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A raw TFTP packet: builds DATA datagrams and reads the fields of a received one.
 */
public class DataPacket {

    private final DatagramPacket datagram;

    public DataPacket() {
        this(null);
    }

    DataPacket(DatagramPacket datagram) {
        this.datagram = datagram;
    }

    public DatagramPacket newDatagram(InetAddress address, int port, int block, byte[] data, int len) {
        // Four header bytes precede the payload, and buffer[0] stays zero. Block 513 gives 0x02,
        // 0x01; bits above 16 are dropped.
        byte[] buffer = new byte[len + 4];
        buffer[1] = (byte) TFTPCommon.PacketType.DATA.ordinal();
        buffer[2] = (byte) (block >> 8);
        buffer[3] = (byte) block;
        System.arraycopy(data, 0, buffer, 4, len);
        return new DatagramPacket(buffer, buffer.length, address, port);
    }

    public static int getBlockNumber(DatagramPacket packet) {
        return getShort(packet, 2);
    }

    private static int getShort(DatagramPacket packet, int index) {
        byte[] data = packet.getData();
        int offset = packet.getOffset() + index;
        // Masking with 0xff undoes sign extension: bytes 0x02, 0xFF give 0x02FF = 767.
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    public InetAddress getAddress() {
        return datagram.getAddress();
    }

    public int getPort() {
        return datagram.getPort();
    }

    public int getPacketType() {
        return getShort(datagram, 0);
    }

    public int getBlockNumber() {
        return getBlockNumber(datagram);
    }

    public byte[] getData() {
        return datagram.getData();
    }

    public int getDataLength() {
        // A 516-byte datagram carries 512 payload bytes, starting at offset + 4.
        return datagram.getLength() - 4;
    }

    public int getDataOffset() {
        return datagram.getOffset() + 4;
    }
}
