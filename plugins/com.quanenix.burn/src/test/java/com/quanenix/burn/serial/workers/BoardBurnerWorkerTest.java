package com.quanenix.burn.serial.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The board check reads the flash the board booted from out of its "Boot Media: " line, which must
 * end with CR LF.
 */
class BoardBurnerWorkerTest {

	@Test
	void theBootMediaIsItsLineUpToCrLf() {
		assertEquals("eMMC", BoardBurnerWorker.getBootFrom("Bootrom start\r\nBoot Media: eMMC \r\nSystem startup\r\n"));
		assertNull(BoardBurnerWorker.getBootFrom("Boot Media: NAND\n"));
		assertNull(BoardBurnerWorker.getBootFrom("Bootrom start\r\nSystem startup\r\n"));
	}
}
