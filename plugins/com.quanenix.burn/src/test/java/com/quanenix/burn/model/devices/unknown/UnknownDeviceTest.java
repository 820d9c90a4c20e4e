package com.quanenix.burn.model.devices.unknown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * What each chip of the platform's chip list offers, read from the chip definitions.
 */
class UnknownDeviceTest {

	@Test
	void stbChipsOfferJtag() {
		UnknownDevice branch3 = new UnknownDevice("Branch3");
		assertTrue(branch3.isValid());
		assertEquals(10, branch3.getChipType());
		assertTrue(branch3.isSupportJTAG() && branch3.isSupportJTAGAndSerial() && branch3.isSupportJTAGAndNet());
		assertTrue(branch3.isSupportNETNonNude());
		assertFalse(branch3.isSupportGpt() || branch3.isSupportUSBNonNude() || branch3.isSupportBurnByLibBootrom());
		assertEquals("PAGE", branch3.getNandAlignmentType());

		UnknownDevice branch14 = new UnknownDevice("Branch14_B");
		assertEquals("17", branch14.getChipNameType());
		assertTrue(branch14.isSupportGpt() && branch14.isSupportUfs() && branch14.isSupportUsbAndSerial());
		assertFalse(branch14.isSupportJTAGAndSerial());
		assertEquals(1, branch14.getEmmcType());
	}

	@Test
	void camAndTvChipsOfferTheirWays() {
		UnknownDevice cam = new UnknownDevice("Branch12_A");
		assertEquals("20", cam.getChipNameType());
		assertTrue(cam.isSupportUSBNonNude() && cam.isSupportUsb2eth() && cam.isSupportBurnByLibBootrom());
		assertFalse(cam.isSupportJTAG());

		UnknownDevice tv = new UnknownDevice("Branch7");
		assertTrue(tv.isSupportUart2Compress() && tv.isSupportUsb2I2c() && tv.isSupportI2CBootrom() && tv.isSupportSsd());
		assertEquals(0, tv.getEmmcType());
	}

	@Test
	void namesMatchIgnoringCaseAndUnknownChipsOfferNothing() {
		assertEquals("10", new UnknownDevice("BRANCH3").getChipNameType());
		assertTrue(new UnknownDevice("Branch10_D").isValid());

		UnknownDevice unknown = new UnknownDevice("Branch99");
		assertFalse(unknown.isValid());
		assertNull(unknown.getChipNameType());
		assertEquals(-1, unknown.getChipType());
		assertFalse(unknown.isSupportJTAG() || unknown.isSupportNETNonNude() || unknown.isSupportTFTPWin());
		assertFalse(new UnknownDevice(null).isValid());
	}

	@Test
	void lightDebugFollowsTheLoadedChip() {
		UnknownDevice.loadLightDebug("Branch12_A");
		assertTrue(UnknownDevice.isOpenLightDebug());
		UnknownDevice.loadLightDebug("Branch3");
		assertFalse(UnknownDevice.isOpenLightDebug());
	}
}
