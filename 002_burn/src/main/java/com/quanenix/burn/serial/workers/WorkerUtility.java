package com.quanenix.burn.serial.workers;

import com.quanenix.burn.commands.CrcCommand;
import com.quanenix.loader.model.PartitionItem;

import java.nio.charset.Charset;

/**
 * Buffers and frames of the board protocol. A frame starts with its type byte; the serial frames
 * then carry a sequence byte, its complement, the payload and a CRC-16 (high byte first):
 * command head 0xFE 0x00 0xFF lengthHigh lengthLow crc, command 0xDA 0x01 0xFE text crc. Over USB
 * a command is 0xDA followed by the text.
 */
public class WorkerUtility {

	public static void deleteContent(StringBuilder content) {
		content.setLength(0);
	}

	/**
	 * CRC-16/CCITT (XMODEM) of the first len bytes of buf. Every frame uses this one CRC, whatever
	 * x.
	 */
	public int calc_crc16(int[] buf, int len, int x) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc = CrcCommand.updateCRC16(crc, buf[i]);
		}
		return crc;
	}

	public int[] getCommandHeadFrame(String command) {
		int length = getBytes(command).length;
		int[] frame = new int[] { 0xfe, 0x00, 0xff, (length >> 8) & 0xFF, length & 0xFF, 0, 0 };
		return addCrc(frame);
	}

	public int[] getCommandFrame(String command) {
		byte[] text = getBytes(command);
		int[] frame = new int[text.length + 5];
		frame[0] = 0xda;
		frame[1] = 0x01;
		frame[2] = 0xfe;
		for (int i = 0; i < text.length; i++) {
			frame[i + 3] = text[i] & 0xFF;
		}
		return addCrc(frame);
	}

	public int[] getUSBCommandFrame(String command) {
		byte[] text = getBytes(command);
		int[] frame = new int[text.length + 1];
		frame[0] = 0xda;
		for (int i = 0; i < text.length; i++) {
			frame[i + 1] = text[i] & 0xFF;
		}
		return frame;
	}

	private int[] addCrc(int[] frame) {
		int crc = calc_crc16(frame, frame.length - 2, 1);
		frame[frame.length - 2] = (crc >> 8) & 0xFF;
		frame[frame.length - 1] = crc & 0xFF;
		return frame;
	}

	private static byte[] getBytes(String command) {
		return command.getBytes(Charset.forName(System.getProperty("file.encoding")));
	}

	public static class ReceiveHelper {

		/**
		 * A length as typed by the user, "512K", "64M", "1G" or bytes; -1 when it is not one.
		 */
		public static long convertToNumber(String number) {
			return PartitionItem.convertToNumber(number);
		}
	}
}
