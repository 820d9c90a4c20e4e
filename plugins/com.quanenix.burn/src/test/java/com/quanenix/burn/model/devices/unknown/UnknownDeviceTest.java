/*
 * Checks the chip properties UnknownDevice reads by chip name: the support flags each chip turns
 * on, its type values, name matching and the static light-debug switch.
 */
package com.quanenix.burn.model.devices.unknown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * What each chip of the platform's chip list offers, read from the chip definitions.
 */
class UnknownDeviceTest {

	@Test
	void eachChipOffersItsWaysAndFeatures() throws Exception {
		// Sets compare by content, so the TreeSet returned by offered equals Set.of whatever the
		// order.
		assertEquals(Set.of("JTAG", "JTAGAndSerial", "JTAGAndNet", "NETNonNude", "TFTPWin"), offered("Branch3"));
		assertEquals(Set.of("JTAG", "JTAGAndNet", "UsbAndSerial", "Gpt", "Ufs", "TFTPWin"), offered("Branch14_B"));
		assertEquals(Set.of("Usb2eth", "USBNonNude", "BurnByLibBootrom"), offered("Branch12_A"));
		assertEquals(Set.of("Uart2Compress", "Usb2I2c", "I2CBootrom", "Ssd", "TFTPWin"), offered("Branch7"));
		// Branch10_D is a valid chip with no flag set, while Branch99 is unknown; both offer
		// nothing.
		assertEquals(Set.of(), offered("Branch10_D"));
		assertEquals(Set.of(), offered("Branch99"));
	}

	@Test
	void typesAndFlashLayout() {
		UnknownDevice branch3 = new UnknownDevice("Branch3");
		assertTrue(branch3.isValid());
		assertEquals(10, branch3.getChipType());
		assertEquals("PAGE", branch3.getNandAlignmentType());
		assertEquals(0, branch3.getEmmcType());

		UnknownDevice branch14 = new UnknownDevice("Branch14_B");
		assertEquals("17", branch14.getChipNameType());
		assertEquals(1, branch14.getEmmcType());
		assertEquals("20", new UnknownDevice("Branch12_A").getChipNameType());
	}

	@Test
	void namesMatchIgnoringCaseAndUnknownChipsOfferNothing() {
		// Names match regardless of case, so "BRANCH3" yields Branch3's name type.
		assertEquals("10", new UnknownDevice("BRANCH3").getChipNameType());
		assertTrue(new UnknownDevice("Branch10_D").isValid());

		// An unknown or null name is invalid, with a null name type and a chip type of -1.
		UnknownDevice unknown = new UnknownDevice("Branch99");
		assertFalse(unknown.isValid());
		assertNull(unknown.getChipNameType());
		assertEquals(-1, unknown.getChipType());
		assertFalse(new UnknownDevice(null).isValid());
	}

	@Test
	void lightDebugFollowsTheLoadedChip() {
		// The flag is static and follows the chip loaded last, so calls made in other tests can
		// change it.
		UnknownDevice.loadLightDebug("Branch12_A");
		assertTrue(UnknownDevice.isOpenLightDebug());
		UnknownDevice.loadLightDebug("Branch3");
		assertFalse(UnknownDevice.isOpenLightDebug());
	}

	/** The ways and features the chip's flags offer ("NotSupportNet" would count as "!Net"). */
	private static Set<String> offered(String chip) throws Exception {
		UnknownDevice device = new UnknownDevice(chip);
		Set<String> offered = new TreeSet<>();
		for (Method m : UnknownDevice.class.getMethods()) {
			String name = m.getName();
			// Only public no-argument isSupport and isNotSupport methods that return true are
			// counted.
			if (name.matches("is(Not)?Support\\w+") && m.getParameterCount() == 0 && (Boolean) m.invoke(device)) {
				offered.add(name.replaceFirst("isSupport", "").replaceFirst("isNotSupport", "!"));
			}
		}
		return offered;
	}
}
