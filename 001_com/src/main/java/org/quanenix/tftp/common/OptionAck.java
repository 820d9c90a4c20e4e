package org.quanenix.tftp.common;

import java.nio.charset.StandardCharsets;

/**
 * The option acknowledgement (OACK, RFC 2347) of a request.
 */
public class OptionAck {

    private final TFTPOption option;

    public OptionAck(TFTPOption option) {
        this.option = option;
    }

    /**
     * The acknowledgement of block 0 that the OACK stands for, in a form commons-net parses.
     */
    public byte[] getAcknowledgementData() {
        return new byte[] { 0, (byte) TFTPCommon.PacketType.ACKNOWLEDGEMENT.ordinal(), 0, 0 };
    }

    public byte[] getBytes() {
        byte[] options = option.toOptionString().getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[options.length + 2];
        bytes[1] = (byte) TFTPCommon.PacketType.OACK.ordinal();
        System.arraycopy(options, 0, bytes, 2, options.length);
        return bytes;
    }
}
