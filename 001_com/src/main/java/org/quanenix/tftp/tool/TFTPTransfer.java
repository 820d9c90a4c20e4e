/*
 * Serves one TFTP request on its own socket as a Runnable. A read request streams a file from the
 * server directory to the client in windows of DATA blocks, and a write request stores the
 * client's DATA blocks in a file. run opens a TFTPCommon socket and dispatches on the request
 * type. It then closes the socket and removes this object from the shared transfers set. Both
 * paths first send an OACK carrying block size, timeout and transfer size; reads wait for its ACK
 * 0 and writes do not. Window progress lives in tftpInfo and the wrong-ACK count in receiveNumber,
 * both reset at the start of each read or wait.
 */
package org.quanenix.tftp.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quanenix.tftp.common.DataPacket;
import org.quanenix.tftp.common.OptionAck;
import org.quanenix.tftp.common.TFTPCommon;
import org.quanenix.tftp.common.TFTPOption;

/**
 * Instances are not reusable across requests: tftpInfo and receiveNumber hold per-transfer state,
 * and run closes the socket at its end.
 */
public class TFTPTransfer implements Runnable {

    /**
     * Created only in run, so it is null before run starts; every send and receive below goes
     * through it.
     */
    TFTPCommon transferTftp = null;
    private Logger logger = LogManager.getLogger(TFTPTransfer.class);
    /**
     * Read once at construction from TFTPService and treated as seconds, since updateSocketTimeout
     * multiplies it by 1000.
     */
    private int tftpTimeOut  = TFTPService.getTftpTimeout();
    /**
     * Upper bound for the retransmit counters in both checkTFTPAckPacket methods; with the
     * post-increment test, 52 resends happen before the transfer fails.
     */
    private int TFTP_MAXRETRIES = 50;//最大重发次数.
    private TFTPPacket tftpPacket;
    /**
     * Applied as the socket's default timeout when it opens; for reads, updateSocketTimeout
     * overrides it before each window.
     */
    private int socketTimeout;
    /**
     * Bounds consecutive receive timeouts while handleWrite waits for a DATA block, and the number
     * of extra receives after the final ACK.
     */
    private int maxTimeoutRetries;
    private File serverDirectory;
    /**
     * Shared with other transfers, so removal from it is done under its own monitor.
     */
    private final HashSet<TFTPTransfer> transfers;//全局保存transferTftp对象的容器.
    /**
     * Counts wrong ACKs since the last resend; it is reset on entry to each wait loop and after
     * each resend, and a second wrong ACK forces a resend.
     */
    private int receiveNumber = 0;//错误的ACK数
    /**
     * Window counters for a read: curAckIndex is the next block awaiting ACK and lastToSend the
     * next block to send, both counted from 1 without wrapping; totalBytes sums the payload of
     * acknowledged blocks.
     */
    private final TftpInfo tftpInfo = new TftpInfo();

    public TFTPTransfer(TFTPPacket tftpPacket, int socketTimeout, int maxTimeoutRetries,
                        File serverDirectory, HashSet<TFTPTransfer> transfers) {
        this.socketTimeout = socketTimeout;
        this.maxTimeoutRetries = maxTimeoutRetries;
        this.tftpPacket = tftpPacket;
        this.serverDirectory = serverDirectory;
        this.transfers = transfers;
    }

    /**
     * If this is called before run has created the socket, the resulting NullPointerException is a
     * RuntimeException and is caught and printed here.
     */
    public void shutdown() {
        try {
            transferTftp.close();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Only IOException and TFTPPacketException are caught; any other exception leaves run, but
        // the finally block still closes the socket and deregisters the transfer.
        try {
            logger.info("TFTPTransfer run...");
            // We'll use a different port
            transferTftp = new TFTPCommon();
            transferTftp.beginBufferedOps();
            transferTftp.setDefaultTimeout(socketTimeout);
            transferTftp.open();
            logger.info("TFTPTransfer open");
            logger.info("tftpTimeout: {}", tftpTimeOut);
            logger.info("winsize block count:" + TFTPService.getWinSizeBlockCount());

            // A request of any other packet type falls through, so the socket is opened and closed
            // without a reply.
            if (tftpPacket instanceof TFTPReadRequestPacket) {
                logger.info("TFTPTransfer handle Read");
                handleRead((TFTPReadRequestPacket) tftpPacket);
            } else if (tftpPacket instanceof TFTPWriteRequestPacket) {
                logger.info("TFTPTransfer handle Write");
                handleWrite((TFTPWriteRequestPacket) tftpPacket);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (TFTPPacketException e) {
            e.printStackTrace();
        } finally {
            if(transferTftp != null && transferTftp.isOpen()) {
                // Closer socket
                logger.info("transferTftp close.");
                transferTftp.endBufferedOps();
                transferTftp.close();
            }
            // Ensure we remove this thread from the shared array
            synchronized(transfers) {
                transfers.remove(this);
            }
        }
        logger.info("TFTPTransfer end.");
    }

    /**
     * Serves a read request: it resolves the file, sizes it, converts it to NETASCII in memory
     * when asked, sends the OACK and waits for its ACK 0, then streams the blocks. A missing file
     * gets a FILE_NOT_FOUND ERROR packet. Other IOExceptions, including a path outside the server
     * directory, a client ERROR or an exhausted retransmit count, are only logged and no ERROR
     * packet is sent.
     */
    private void handleRead(TFTPReadRequestPacket trrp) {
        //定义块大小
        int blksize = TFTPService.getTftpBlockSize();
        //定义发送超时时间
        int timeout = TFTPService.getTftpTimeout();
        logger.info("blksize:" + blksize);
        logger.info("timeout:" + timeout);
        InputStream bis = null;
        try {
            //获取文件绝对路径，并打开传送文件
            bis = new BufferedInputStream(
                    new FileInputStream(buildFile(serverDirectory, trrp.getFilename(), false)));
            // available() on the freshly opened file is taken as the file length, replaced by the
            // converted length in NETASCII mode. The block count and the size of the last block are
            // derived from it.
            int fileLen = bis.available();
            int tSize = fileLen;
            //如果传送模式是ASCII（八进制0），创建ToNetASCIIInputStream
            if (trrp.getMode() == TFTP.NETASCII_MODE) {
                // NETASCII conversion changes the length, so the whole converted file is buffered
                // in memory first; fileLen then counts converted bytes, which is what the block
                // count must use.
                InputStream ascii = new ToNetASCIIInputStream(bis);
                ByteArrayOutputStream converted = new ByteArrayOutputStream();
                ascii.transferTo(converted);
                ascii.close();
                bis = new ByteArrayInputStream(converted.toByteArray());
                fileLen = converted.size();
            }
            try {
                logger.info("send Option Oack.");
                // tSize is the raw file length, also in NETASCII mode.
                sendOptionOack(tSize, trrp.getAddress(), trrp.getPort(), blksize, timeout, 0);

                sendFileToClientByWindowSize(trrp, blksize, bis, fileLen);
                logger.info("send data end.");
            } catch (TFTPPacketException tftpPacketException) {
                logger.error("timeout:" + tftpPacketException.getMessage());
            }

        } catch (FileNotFoundException e) {
            // FileInputStream also reports a directory or a file that cannot be opened for reading
            // this way, so those get the same FILE_NOT_FOUND reply.
            try {
                transferTftp.bufferedSend(
                        new TFTPErrorPacket(trrp.getAddress(), trrp.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, e.getMessage()));
            } catch (IOException ioException) {
                logger.error("timeout:" + ioException.getMessage());
            }
        } catch (IOException ioException) {
            logger.error("timeout:" + ioException.getMessage());
        } finally {
            try {
                // bis is whichever stream was last assigned: the in-memory copy after a NETASCII
                // conversion, otherwise the buffered file stream.
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                logger.error("timeout:" + e.getMessage());
            }
            logger.info("handle Read file :" + trrp.getFilename() + " close.");
        }

    }

    /**
     * 校验ACK包,判断是否收到DATA包不收的ACK包.
     *
     * @param winSizeBufferDataList 存储要发送的包的List
     * @param expectBlockNumber   期望的ACK的序列号{@code curAckIndex % 65536},超过阀值后块号重新从0开始计数.
     * @throws IOException
     */
    private void checkTFTPAckPacket(List<DatagramPacket> winSizeBufferDataList, int expectBlockNumber) throws IOException {
        // Waits for the ACK of the window's head block. Each successful call consumes exactly one
        // block, so the caller loops to slide the window.
        receiveNumber = 0;
        int retransmits = 0;
        TFTPPacket packet = null;
        do {
            packet = null;
            try {
                // A receive timeout arrives as InterruptedIOException, which
                // SocketTimeoutException extends, and is swallowed; packet stays null, so the
                // window is resent at once.
                packet = transferTftp.bufferedReceive();
            } catch (InterruptedIOException e) {
            } catch (SocketException e) {
                logger.error(e.getMessage());
            } catch (IOException e) {
                logger.error(e.getMessage());
            } catch (TFTPPacketException e) {
                logger.error(e.getMessage());
            }
            // An ERROR from the client ends the transfer.
            if (packet instanceof TFTPErrorPacket) {
                throw new IOException(getClient(transferTftp) + " " + ((TFTPErrorPacket) packet).getMessage());
            }

            // checkAckPacket also returns true for an incoming DATA packet, which ends this wait
            // without advancing the window.
            if (packet != null && checkAckPacket(winSizeBufferDataList, expectBlockNumber, packet)) {
                break;
            }
            // Once a packet has been received, at most one wrong ACK is tolerated without
            // resending. packet is null when a receive throws, so the whole window is resent after
            // a failed receive or after a second wrong ACK.
            if (packet != null && receiveNumber <= 1) {
                continue;
            }
            logger.info("checkTFTPAckPacket");
            logger.info("expectBlockNumber" + expectBlockNumber);
            resendPacket(winSizeBufferDataList);
            // retransmits counts resends, not received packets, so resends caused by wrong ACKs
            // count toward the limit too.
            if (retransmits++ > TFTP_MAXRETRIES) {
                throw new IOException(getClient(transferTftp) + " Maximum retransmit count exceeded");
            }
            logger.info("retransmits:" + retransmits);
        } while (true);
    }

    /**
     * 校验ACK包.返回true代表期望的ACK,false是错误的ACK.
     *
     * @param winSizeBufferDataList 存储要发送的包的List
     * @param expectBlockNumber   期望的ACK的序列号{@code curAckIndex % 65536}
     * @param packet              接收到的包
     * @return
     */
    private boolean checkAckPacket(List<DatagramPacket> winSizeBufferDataList, int expectBlockNumber, TFTPPacket packet) {
        // Only an ACK for the head of the window is accepted. An ACK for a later block in the
        // window counts as wrong, so acknowledgements must arrive in order.
        if (packet instanceof TFTPAckPacket) {
            TFTPAckPacket ack = (TFTPAckPacket) packet;
            // Block number 0 is expected when curAckIndex is a multiple of 65536, e.g. block 65536
            // sent as 0 after wrapping; the null check lets a call without a window list still
            // succeed.
            if (ack.getBlockNumber() == 0 && expectBlockNumber == 0) {
                if (winSizeBufferDataList != null) {
                    tftpInfo.curAckIndex = tftpInfo.curAckIndex + 1;
                    tftpInfo.totalBytes = tftpInfo.totalBytes + winSizeBufferDataList.get(0).getLength() - 4;
                    winSizeBufferDataList.remove(0);
                }
                return true;
            } else if (expectBlockNumber == ack.getBlockNumber()) {
                // Advancing by one and removing the head keeps winSizeBufferDataList aligned with
                // curAckIndex. Subtracting 4 drops the DATA opcode and block-number header, so a
                // 516-byte datagram adds 512 to totalBytes.
                tftpInfo.curAckIndex = tftpInfo.curAckIndex + 1;
                // 移除已被容器暂存的已经发送成功的包.
                int length = winSizeBufferDataList.get(0).getLength() - 4;
                tftpInfo.totalBytes = tftpInfo.totalBytes + length;
                winSizeBufferDataList.remove(0);
                return true;
            }
            // Counted so the caller can resend the window after the second wrong ACK.
            receiveNumber++;
            return false;
        } else if (packet instanceof TFTPDataPacket) {
            return true;
        }
        // A packet of any other type returns false without counting, so on its own it never causes
        // a resend.
        return false;
    }

    /**
     * 重新发送.
     *
     * @param winSizeBufferDataList 存储要发送的包的List
     * @throws IOException
     */
    private void resendPacket(List<DatagramPacket> winSizeBufferDataList) throws IOException {
        // Resends every unacknowledged block in the window in order; a null or empty list sends
        // nothing and leaves the wrong-ACK count unchanged.
        if ((winSizeBufferDataList != null) && (winSizeBufferDataList.size() > 0)) {
            for (DatagramPacket sentData : winSizeBufferDataList) {
                transferTftp.sendDataPacket(sentData);
                logger.info("send data blockNumber: {}", DataPacket.getBlockNumber(sentData));
            }
            receiveNumber = 0;
        }
    }

    /**
     * Returns the local address of the socket for debugging purposes.
     * The form is "ip address:port".
     */
    public static String getClient(TFTP tftpSock) {
        InetAddress inetAddress = tftpSock.getLocalAddress();
        int localPort = tftpSock.getLocalPort();
        String clientStr = "";
        // Either part may be missing: a null address leaves only ":port", port 0 leaves only the
        // address, and an unbound socket yields an empty string.
        if (inetAddress != null) {
            clientStr += inetAddress.getHostAddress();
        }
        if (localPort != 0) {
            clientStr += ":";
            clientStr += localPort;
        }
        return clientStr;
    }


    /***************************************************************************
     * 按窗口传送文件至客户端.
     *
     * @param trrp
     *            发送体
     * @param blksize
     *            数据块大小
     * @param bis
     *            上传文件源文件对象
     * @param fileLen
     *            文件长度
     * @throws SocketException
     * @throws IOException
     * @throws InterruptedIOException
     * @throws TFTPPacketException
     **************************************************************************/
    private void sendFileToClientByWindowSize(TFTPReadRequestPacket trrp, int blksize, InputStream bis, int fileLen)
            throws SocketException, IOException, InterruptedIOException, TFTPPacketException {

        // Each read resets the window state of this transfer here.
        tftpInfo.curAckIndex = 1;// 从1开始计算，不然计算lastBlock会有问题
        tftpInfo.packetSize = blksize;
        // USB-to-Ethernet mode forces a window of one block, which makes the transfer
        // stop-and-wait: each block is sent only after the previous one is acknowledged.
        tftpInfo.winSize = TFTPService.isUsb2EtherNet() ? 1 : TFTPService.getWinSizeBlockCount();
        tftpInfo.totalBytes = 0; // 从0开始计算统计的字节
        tftpInfo.lastToSend = 1;
        tftpInfo.timeOut = 0; // default timeout
        tftpInfo.bytesByCountMap.clear();
        List<DatagramPacket> winSizeBufferDataList = new ArrayList<DatagramPacket>(); // 存放加入窗口内的已发送数据的队列,以便出现丢包时进行补发

        // The last block number is fileLen / blksize plus one: the last block is the short one,
        // empty when the length is a multiple of blksize. With blksize 512, 100 bytes give 1, 1000
        // bytes give 2 and 1024 bytes give 3.
        tftpInfo.lastBlockOfFile = fileLen / tftpInfo.packetSize;
        tftpInfo.lastBlockOfFile++;// 获得最后一包的块号，从1开始
        logger.error("lastBlockOfFile" + tftpInfo.lastBlockOfFile);
        byte[] data = null; // 数据所存储的字节数组
        int read = 0; // 读取到的字节个数
        do { // curAckIndex对应已进行ack到达的标号，lastToSend对应已经发送到的标号 lastBlockOfFile对应文件要发送的最后标号,标号从1开始
            // tftpInfo.timeOut is set to 0 above, which selects the quarter-timeout case; the
            // timeout is applied again before each window is filled.
            updateSocketTimeout();// 更新超时时间设置
            DataPacket dataPacket = new DataPacket();
            // Fills the window up to curAckIndex + winSize - 1, capped at the last block. With
            // curAckIndex 1, winSize 4 and 10 blocks, blocks 1 to 4 go out; after ACK 1 moves
            // curAckIndex to 2, only block 5 is sent, so the window slides one block per ACK.
            while (tftpInfo.lastToSend <= Math.min(tftpInfo.curAckIndex + tftpInfo.winSize - 1, tftpInfo.lastBlockOfFile)) {
                // 加入while循环，可以多次加入窗口队列

                if (tftpInfo.totalBytes + tftpInfo.packetSize > fileLen) { // 如果接下来发送是最后一包
                    // remainLen is measured from acknowledged bytes. With 1024 bytes, blksize 512
                    // and a window of one, block 3 finds totalBytes 1024 and gets a zero-length
                    // array, the empty block that ends the transfer.
                    int remainLen = fileLen - tftpInfo.totalBytes;
                    data = new byte[remainLen];
                } else {
                    data = new byte[tftpInfo.packetSize];
                }
                // read fills at most data.length bytes and returns fewer once the stream runs
                // short. At end of stream it returns -1, which is clamped to 0 below so the block
                // goes out empty. The raw count, -1 included, is recorded per block number before
                // clamping.
                read = bis.read(data);// 读取文件中的数据到byte[]数组中
                tftpInfo.bytesByCountMap.put(tftpInfo.lastToSend, read);
                // read 为0是正常情况

                if (read < 0) read = 0;
                // Block numbers wrap at 65536: block 65536 goes out as 0 and 65537 as 1, matching
                // expectBlockNumber below.
                int blockNumber = tftpInfo.lastToSend % 65536;
                // 构造DatagramPacket数据包
                DatagramPacket sentData = dataPacket.newDatagram(trrp.getAddress(), trrp.getPort(),
                        blockNumber, data, read);
                transferTftp.sendDataPacket(sentData); // 发送DatagramPacket数据包

                // Kept until acknowledged so resendPacket can replay it; the list order matches
                // block order.
                winSizeBufferDataList.add(sentData); // 加入到窗口内

                tftpInfo.lastToSend++;
            }

            int expectBlockNumber = tftpInfo.curAckIndex % 65536; // ACK包中的blocknumber是包的块号递增直至达到65536,循环往复
            if (tftpInfo.lastToSend > tftpInfo.lastBlockOfFile && TFTPService.isSettingIgnoreBlockAck()) { // 忽略块确认时，发送了最后一包即结束
                return;
            }

            // Returns after the head block is acknowledged or DATA arrives; it throws on a client
            // ERROR or too many resends, which ends the read.
            checkTFTPAckPacket(winSizeBufferDataList, expectBlockNumber);

        } while (tftpInfo.curAckIndex <= tftpInfo.lastBlockOfFile); // 至curAckIndex越过lastBlockOfFile代表全部确认完毕

    }

    public int getTimeout() {
        return tftpTimeOut;
    }

    /**
     * Picks the receive timeout in milliseconds from the configured seconds by stage: stage 0
     * gives a quarter, stage 1 a half and any other stage the full value, each rounded up. With a
     * timeout of 5, these give 2000, 3000 and 5000 ms.
     */
    private void updateSocketTimeout() throws SocketException {
        int socketTimeOut = 0;
        switch (tftpInfo.timeOut) {
            case 0:
                socketTimeOut = ((getTimeout() + 3) / 4) * 1000;
                break;
            case 1:
                socketTimeOut = ((getTimeout() + 1) / 2) * 1000;
                break;
            default:
                socketTimeOut = getTimeout() * 1000;
                break;
        }
        // Both the default used when a socket opens and the open socket's own timeout are set, so
        // the change applies to the next receive.
        transferTftp.setDefaultTimeout(socketTimeOut);
        transferTftp.setSoTimeout(socketTimeOut);
    }

    /**
     * Builds an OACK from timeout, blksize and tSize and sends it to the request's address and
     * port. expectBlockNumber 0 makes it wait for ACK 0 and resend the OACK as needed; any other
     * value sends it once and returns.
     */
    private void sendOptionOack(int tSize, InetAddress address, int port, int blksize, int timeout,
                                int expectBlockNumber) throws IOException, TFTPPacketException {
        TFTPOption options = new TFTPOption();
        options.setTimeOut(timeout);
        options.setBlkSize(blksize);
        options.settSize(tSize);
        {
            logger.info("option acknowledgement.");
            logger.info("timeout:" + timeout);
            logger.info("blksize:" + blksize);
            logger.info("tSize:" + tSize);
        }
        OptionAck oack = new OptionAck(options);
        byte[] AcknowledgementData = oack.getAcknowledgementData();

        DatagramPacket dategramPacket = new DatagramPacket(AcknowledgementData, AcknowledgementData.length, address, port);
        // The packet object is parsed from the acknowledgement data, which throws
        // TFTPPacketException if that data does not parse. The datagram's payload is then replaced
        // by oack.getBytes(); sendTftpPacket receives both, and the same pair is reused for every
        // resend.
        TFTPPacket tftpPacket = TFTPDataPacket.newTFTPPacket(dategramPacket);
        dategramPacket.setData(oack.getBytes());

        {
            logger.info("Creating dategramPacket Packets.");
            logger.info("AcknowledgementData:" + AcknowledgementData.length);
            logger.info("InetAddress:" + address.getHostAddress());
            logger.info("expectBlockNumber:" + expectBlockNumber);

        }
        logger.info("send OACK option information.");
        transferTftp.sendTftpPacket(tftpPacket, dategramPacket);

        // 只在期望块号为0时等待客户端对OACK的确认
        if (expectBlockNumber == 0) {
            checkTFTPAckPacket(transferTftp, tftpPacket, dategramPacket, expectBlockNumber);
        }
    }

    /**
     * Waits for ACK expectBlockNumber of the OACK. A DATA packet also ends the wait, an ERROR
     * packet aborts, and other packet types are ignored. A failed receive or a second wrong ACK
     * resends the OACK through tftp; receives always use transferTftp, which is the same object at
     * the only call.
     */
    private void checkTFTPAckPacket(TFTPCommon tftp, TFTPPacket tftpPacket, DatagramPacket dategramPacket, int expectBlockNumber)
            throws IOException {
        receiveNumber = 0;
        int retransmits = 0;
        TFTPPacket tftpAckPacket = null;
        do {
            tftpAckPacket = null;
            try {
                tftpAckPacket = transferTftp.bufferedReceive();
            } catch (InterruptedIOException e) {
                logger.error(e.getMessage());
            } catch (SocketException e) {
                logger.error(e.getMessage());
            } catch (IOException e) {
                logger.error(e.getMessage());
            } catch (TFTPPacketException e) {
                logger.error(e.getMessage());
            }
            if (tftpAckPacket != null) {
                if (tftpAckPacket instanceof TFTPAckPacket) {
                    TFTPAckPacket ack = (TFTPAckPacket) tftpAckPacket;

                    if (expectBlockNumber == ack.getBlockNumber()) {
                        break;

                    } else {
                        receiveNumber++;
                    }
                } else if (tftpAckPacket instanceof TFTPDataPacket) {
                    break;
                } else if (tftpAckPacket instanceof TFTPErrorPacket) {
                    throw new IOException(getClient(transferTftp) + " " + ((TFTPErrorPacket) tftpAckPacket).getMessage());
                }
            }
            // A null tftpAckPacket here means the receive failed or timed out, which leads to an
            // immediate resend.
            if (tftpAckPacket != null && receiveNumber <= 1) {
                continue;
            }
            logger.info("checkTFTPAckPacket");
            tftp.sendTftpPacket(tftpPacket, dategramPacket);
            receiveNumber = 0;
            // Uses the same limit arithmetic as the window wait: 52 resends, then failure.
            if (retransmits++ > TFTP_MAXRETRIES) {
                throw new IOException(getClient(transferTftp) + " Maximum retransmit count exceeded");
            }
            logger.info("retransmits: " + retransmits);
        } while (true);
    }


    /**
     * Serves a write request. The OACK is sent without waiting, since expectBlockNumber 1 skips
     * the wait. Each DATA block from the requesting address and port is then written and
     * acknowledged until a block shorter than blksize ends the file.
     */
    private void handleWrite(TFTPWriteRequestPacket twrp) throws IOException, TFTPPacketException {
        //定义块大小
        int blksize = TFTPService.getTftpBlockSize();
        //定义发送超时时间
        int timeout = TFTPService.getTftpTimeout();
        sendOptionOack(0, twrp.getAddress(), twrp.getPort(), blksize, timeout, 1);
        OutputStream output = null;
        try {
            // Accept file upload
            int lastBlock = 0;

            String fileName = twrp.getFilename();
            try {
                // Passing true makes buildFile create missing parent directories of the target.
                // Any IOException here, including a path outside the server directory, gets an
                // UNDEFINED ERROR packet and ends the upload.
                File temp = buildFile(serverDirectory, fileName, true);


                output = new BufferedOutputStream(new FileOutputStream(temp));

                // Wrapping last means NETASCII line endings are converted back before bytes reach
                // the buffer and the file.
                if (twrp.getMode() == TFTP.NETASCII_MODE) {
                    output = new FromNetASCIIOutputStream(output);
                }

            } catch (IOException e) {
                transferTftp.bufferedSend(
                        new TFTPErrorPacket(twrp.getAddress(), twrp.getPort(), TFTPErrorPacket.UNDEFINED, e.getMessage()));
                return;
            }

            // lastBlock starts at 0, so a timeout before any data arrives re-sends ACK 0.
            while (true) {
                // Receive packets until one arrives from the expected host and port

                DataPacket dataTFTPPacket = null;
                int count = 0;
                // Loops until a packet comes from the request's address and port; a packet from
                // anywhere else gets UNKNOWN_TID and is dropped. count is reset for each block, so
                // up to maxTimeoutRetries timeouts per block are each answered with the last ACK,
                // and the next one is rethrown.
                while (dataTFTPPacket == null
                        || !dataTFTPPacket.getAddress().equals(twrp.getAddress())
                        || dataTFTPPacket.getPort() != twrp.getPort()) {
                    if (dataTFTPPacket != null) {
                        // respond with TFTP error with id 5 --> Unknown transfer ID
                        transferTftp.bufferedSend(new TFTPErrorPacket(
                                dataTFTPPacket.getAddress(),
                                dataTFTPPacket.getPort(),
                                TFTPErrorPacket.UNKNOWN_TID,
                                "Data cannot be received"));
                    }
                    try {
                        dataTFTPPacket = transferTftp.receiveDataPacket();
                    } catch (SocketTimeoutException e) {

                        if (count >= maxTimeoutRetries) {
                            // donot retry
                            throw e;
                        }
                        TFTPAckPacket lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), lastBlock);

                        transferTftp.bufferedSend(lastSentAck);
                        count++;
                    }
                }
                // A repeated write request from the client is answered with ACK 0, and the wait
                // starts over.
                if (dataTFTPPacket != null && dataTFTPPacket.getPacketType() == TFTPCommon.PacketType.WRITE_REQUEST.ordinal()) {
                    TFTPAckPacket lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), 0);
                    transferTftp.bufferedSend(lastSentAck);
                    continue;
                }
                // Any packet type other than DATA ends the upload; the finally block closes the
                // file with what was written so far.
                if (dataTFTPPacket == null || dataTFTPPacket.getPacketType() != TFTPCommon.PacketType.DATA.ordinal()) {
                    break;
                }
                // We have actual file data.
                int block = dataTFTPPacket.getBlockNumber();
                byte[] data = dataTFTPPacket.getData();
                int dataLength = dataTFTPPacket.getDataLength();
                int dataOffset = dataTFTPPacket.getDataOffset();

                // Only a block newer than the last one written is written, with 0 after 65535 as
                // the wrap. A duplicate, e.g. block 4 arriving again after 4, is skipped but still
                // acknowledged below, so a client whose ACK was lost can move on.
                if (block > lastBlock
                        || (lastBlock == 65535 && block == 0)) {
                    // Its a new block, safe to write the data out
                    output.write(data, dataOffset, dataLength);
                    lastBlock = block;
                }
                TFTPAckPacket last = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), block);
                if (dataLength < blksize) {
                    output.close(); // the file is whole before the last ACK lets the client go on
                }
                // Ack the packet
                transferTftp.bufferedSend(last);
                // If we get a short packet, we know nothing else is coming
                if (dataLength < blksize) {
                    //If the client don't answer the ack,the thread need release the socket resource
                    output.close();
                    // After the final ACK, this stays for up to maxTimeoutRetries receives to
                    // re-ACK a client that resends its last block; the first timeout ends the
                    // wait.
                    for (int i = 0; i < maxTimeoutRetries; ++i) {
                        try {
                            dataTFTPPacket = transferTftp.receiveDataPacket();
                        } catch (SocketTimeoutException e) {
                            //no data found
                            break;
                        }
                        //We call acknowledge if we we have something to ack, and we check the address and port to see if it's worthy of a reply
                        if (dataTFTPPacket != null && (!dataTFTPPacket.getAddress().equals(twrp.getAddress()) || dataTFTPPacket.getPort() != twrp.getPort())) {
                            transferTftp.bufferedSend(new TFTPErrorPacket(dataTFTPPacket.getAddress(), dataTFTPPacket.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unexpected Host or Port"));
                        } else {
                            // Also reached when receiveDataPacket returns null, which re-sends the
                            // final ACK as well.
                            transferTftp.bufferedSend(last);
                        }
                    }
                    break;
                }
            }
        } finally {
            // Close the output file
            if (output != null) {
                // Covers the early break on a non-DATA packet and any exception; after a short
                // final block the stream has already been closed above.
                output.close();
            }
        }
    }

    /**
     * Build a file from the directory and filename specified.
     *
     * @param directory   Directory where the files are stored.
     * @param fileName    Name of the file.
     * @param isDirectory True if expecting a subdirectory path in the filename
     * @return File object
     * @throws IOException
     */
    private File buildFile(File directory, String fileName, boolean isDirectory) throws IOException {
        // Resolves the name against the server directory and compares canonical paths, which
        // resolves ".." segments and symbolic links; "a/../../x", for example, canonicalises
        // outside the directory and is rejected.
        File temp = new File(directory, fileName);
        //First check if the file is within the directory.
        File calFile = temp.getCanonicalFile();
        if (!calFile.toPath().startsWith(directory.getCanonicalFile().toPath())) {
            throw new IOException("Cannot access files outside of the server directory.");
        }
        // Only the parent chain is created; the file itself is left for the caller to open.
        if (isDirectory) {
            createDirectory(calFile.getParentFile());
        }
        return calFile;
    }

    /**
     * Create/Check the file system path specified.
     *
     * @param file path to create/check permissions
     * @throws IOException if fails to create/write to a directory
     */
    private void createDirectory(File file) throws IOException {
        // Creates missing ancestors first by recursion, then this directory. A file with no
        // parent, or a parent that exists but is not a directory, makes it return without creating
        // anything and without failing.
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            if (!parentFile.exists()) {
                createDirectory(parentFile);
            }
            if (parentFile.isDirectory()) {
                if (file.isDirectory()) {
                    // ignore directory exist
                    return;
                }

                if (!file.mkdir()) {
                    throw new IOException("Unable to create file, insufficient disk space, or no write permission.");
                }
            }
        }
    }
}
