/*
 * Starts the shared TFTPService on a free local port over a temporary folder and drives read and
 * write transfers from a raw UDP client that asks for options as a board does, checking OACK, DATA
 * and ACK packets by hand. The service's settings are static, so each test resets them before
 * setting its own.
 */
package org.quanenix.tftp.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transfers against TFTPService on 127.0.0.1, by a client that asks for options as a board does.
 */
class TFTPServiceTest {

    @TempDir
    static File home;
    private static InetAddress localhost;
    private DatagramSocket client;

    @BeforeAll
    static void startServer() throws Exception {
        localhost = InetAddress.getByName("127.0.0.1");
        // Binding port 0 lets the system pick a free port; closing the probe frees it for the
        // server to bind in start.
        try (DatagramSocket probe = new DatagramSocket(0, localhost)) {
            TFTPService.setPort(probe.getLocalPort());
        }
        TFTPService.TFTPSERVICE.setServerDirectory(home);
        assertTrue(TFTPService.TFTPSERVICE.start());
    }

    @AfterAll
    static void stopServer() {
        TFTPService.TFTPSERVICE.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Settings left by an earlier test would carry over on the shared server, so each test
        // starts from timeout 1, 512-byte blocks, the window off and block acks heeded.
        TFTPService.setTftpTimeout(1);
        TFTPService.setTftpBlockSize(512);
        TFTPService.setWinSizeOpen(false);
        TFTPService.setSettingIgnoreBlockAck(false);
        client = new DatagramSocket(0, localhost);
        client.setSoTimeout(5000);
    }

    @AfterEach
    void tearDown() {
        client.close();
    }

    @Test
    void readEndsWithTheShortBlock() throws Exception {
        byte[] content = file("read.bin", 1000);
        DatagramPacket oack = request(1, "read.bin");
        // Opcode 6 is the OACK of RFC 2347; acking block 0 accepts it and starts the data.
        assertEquals(6, opcode(oack));
        ack(oack, 0);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // 1000 bytes at 512 per block give block 1 of 512 and block 2 of 488; the short block ends
        // the transfer, so nothing more may arrive.
        for (int block = 1; block <= 2; block++) {
            received.write(data(receive(), block));
            ack(oack, block);
        }
        assertArrayEquals(content, received.toByteArray());
        client.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, this::receive);
    }

    @Test
    void optionsAndWindowAsSet() throws Exception {
        TFTPService.setTftpBlockSize(1024);
        TFTPService.setWinSizeBlockCount(4);
        TFTPService.setWinSizeOpen(true);
        byte[] content = file("win.bin", 5000);
        DatagramPacket oack = request(1, "win.bin");
        String options = new String(oack.getData(), 2, oack.getLength() - 2, StandardCharsets.US_ASCII);
        // The server answers with its own block size, 1024, not the 1468 asked for, and with tsize
        // as the file length.
        assertTrue(options.contains("blksize\0" + "1024\0") && options.contains("tsize\0" + "5000\0"), options);
        ack(oack, 0);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // With the window open, four blocks arrive before any ack: 5000 bytes give four blocks of
        // 1024, then a fifth of 904 once blocks 1 to 4 are acked.
        for (int block = 1; block <= 4; block++) {
            byte[] data = data(receive(), block);
            assertEquals(1024, data.length);
            received.write(data);
        }
        for (int block = 1; block <= 4; block++) {
            ack(oack, block);
        }
        received.write(data(receive(), 5));
        ack(oack, 5);
        assertArrayEquals(content, received.toByteArray());
    }

    @Test
    void lostLastAckResendsTheLastBlock() throws Exception {
        file("lost.bin", 100);
        DatagramPacket oack = request(1, "lost.bin");
        ack(oack, 0);
        // A 100-byte file is one short block; with no ack, the server sends block 1 again after
        // its timeout.
        assertEquals(100, data(receive(), 1).length);
        assertEquals(100, data(receive(), 1).length);
        ack(oack, 1);
    }

    @Test
    void wrongAckNumbersResendTheWindow() throws Exception {
        file("wrong.bin", 600);
        DatagramPacket oack = request(1, "wrong.bin");
        ack(oack, 0);
        data(receive(), 1);
        // Block 7 was never sent; after two acks for it, block 1 comes again, and block 2 holds
        // the remaining 600 - 512 = 88 bytes.
        ack(oack, 7);
        ack(oack, 7);
        data(receive(), 1);
        ack(oack, 1);
        assertEquals(88, data(receive(), 2).length);
        ack(oack, 2);
    }

    @Test
    void twoReadsAtOnceKeepTheirOwnWindows() throws Exception {
        byte[] content = file("first.bin", 1000);
        file("second.bin", 100);
        DatagramPacket first = request(1, "first.bin");
        ack(first, 0);
        byte[] block1 = data(receive(), 1);
        // The helpers use the client field, so a second socket takes its place for the other
        // transfer, and the first is put back in finally for tearDown to close.
        DatagramSocket firstClient = client;
        client = new DatagramSocket(0, localhost);
        client.setSoTimeout(5000);
        try {
            DatagramPacket second = request(1, "second.bin");
            ack(second, 0);
            assertEquals(100, data(receive(), 1).length);
            ack(second, 1);
        } finally {
            client.close();
            client = firstClient;
        }
        ack(first, 1);
        // The paused first transfer still continues at block 2 with bytes 512 to 999, so each
        // client keeps its own window.
        assertArrayEquals(Arrays.copyOfRange(content, 512, 1000), data(receive(), 2));
        assertArrayEquals(Arrays.copyOf(content, 512), block1);
        ack(first, 2);
    }

    @Test
    void writeKeepsDuplicateBlocksOnceAndReacksTheLastBlock() throws Exception {
        byte[] content = new byte[1100];
        new Random(1).nextBytes(content);
        DatagramPacket oack = request(2, "up/write.bin");
        assertEquals(6, opcode(oack));
        // Block 1 is sent twice and acked both times, yet the file must hold it once; block 2
        // brings two acks of 2, and block 3's 76 bytes end the write.
        send(oack, 1, Arrays.copyOfRange(content, 0, 512));
        assertEquals(1, ackBlock(receive()));
        send(oack, 1, Arrays.copyOfRange(content, 0, 512));
        assertEquals(1, ackBlock(receive()));
        send(oack, 2, Arrays.copyOfRange(content, 512, 1024));
        assertEquals(2, ackBlock(receive()));
        assertEquals(2, ackBlock(receive()));
        send(oack, 3, Arrays.copyOfRange(content, 1024, 1100));
        assertEquals(3, ackBlock(receive()));
        File written = new File(home, "up/write.bin");
        // The last ack may come before the file is complete, so its length is polled for up to one
        // second (50 × 20 ms).
        for (int i = 0; i < 50 && written.length() < content.length; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(content, Files.readAllBytes(written.toPath()));
    }

    private static byte[] file(String name, int length) throws Exception {
        byte[] content = new byte[length];
        // Seeding with the length makes the content repeatable; the file lands in the server
        // directory.
        new Random(length).nextBytes(content);
        Files.write(new File(home, name).toPath(), content);
        return content;
    }

    /** Sends a request with the options a board asks for and returns the reply. */
    private DatagramPacket request(int opcode, String name) throws Exception {
        // Opcode bytes, then name, mode and option pairs, each ended by NUL; the strings are split
        // so a NUL escape never meets a following digit and turns into an octal escape. tsize 0
        // asks the server to report the size.
        String text = "\0\0" + name + "\0octet\0blksize\0" + "1468\0tsize\0" + "0\0timeout\0" + "1\0";
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        bytes[1] = (byte) opcode;
        client.send(new DatagramPacket(bytes, bytes.length, localhost, TFTPService.getPort()));
        return receive();
    }

    private DatagramPacket receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        client.receive(packet);
        return packet;
    }

    private static int opcode(DatagramPacket packet) {
        return packet.getData()[1];
    }

    /** The data of a DATA packet of the given block (parsed here: commons-net cuts it at 512). */
    private static byte[] data(DatagramPacket packet, int block) {
        byte[] bytes = packet.getData();
        assertEquals(3, opcode(packet));
        // Block numbers are big-endian in bytes 2 and 3, e.g. 0x01 then 0x02 gives 258.
        assertEquals(block, ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
        return Arrays.copyOfRange(bytes, 4, packet.getLength());
    }

    private static int ackBlock(DatagramPacket packet) throws Exception {
        return ((TFTPAckPacket) TFTPPacket.newTFTPPacket(packet)).getBlockNumber();
    }

    private void ack(DatagramPacket to, int block) throws Exception {
        // Acks go to the address and port the reply came from, which is where the server sends
        // this transfer's packets.
        client.send(new TFTPAckPacket(to.getAddress(), to.getPort(), block).newDatagram());
    }

    private void send(DatagramPacket to, int block, byte[] data) throws Exception {
        client.send(new TFTPDataPacket(to.getAddress(), to.getPort(), block, data).newDatagram());
    }
}
