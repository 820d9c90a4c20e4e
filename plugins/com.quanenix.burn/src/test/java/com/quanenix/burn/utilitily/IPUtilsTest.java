/*
 * Checks the IP, MAC and subnet mask validators and the same-network test that board settings are
 * judged by.
 */
package com.quanenix.burn.utilitily;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The address checks the board settings are judged by.
 */
class IPUtilsTest {

	@Test
	void ipAddresses() {
		assertTrue(IPUtils.isValidIP("10.1.1.20"));
		assertFalse(IPUtils.isValidIP("10.1.1"));
		assertFalse(IPUtils.isValidIP("10.1.1.256"));
		assertFalse(IPUtils.isValidIP("10.1.1.2."));
		assertFalse(IPUtils.isValidIP("10.1.a.2"));
		assertFalse(IPUtils.isValidIP("127.0.0.1"));
		assertFalse(IPUtils.isValidIP("0.1.2.3"));
		assertFalse(IPUtils.isValidIP(" "));
		assertTrue(IPUtils.isBlank("x.x.x.x"));
	}

	@Test
	void macAddresses() {
		assertTrue(IPUtils.isValidMac("00:1a:2B:3c:4d:5e"));
		// A first octet of 01 fails, as do all zeros and all FF.
		assertFalse(IPUtils.isValidMac("01:1a:2b:3c:4d:5e"));
		assertFalse(IPUtils.isValidMac("00:00:00:00:00:00"));
		assertFalse(IPUtils.isValidMac("FF:FF:FF:FF:FF:FF"));
		assertFalse(IPUtils.isValidMac("00:1a:2b:3c:4d"));
		assertFalse(IPUtils.isValidMac("00:1a:2b:3c:4d:5g"));
		assertFalse(IPUtils.isValidMac("00:1a:2b:3c:4d:567"));
		// Twenty generated addresses must all pass the same check.
		for (int i = 0; i < 20; i++) {
			assertTrue(IPUtils.isValidMac(IPUtils.generatorMAC()));
		}
	}

	@Test
	void subnetMasksAndNetworks() {
		assertTrue(IPUtils.isValidSubnetMask("255.255.255.0"));
		assertTrue(IPUtils.isValidSubnetMask("255.255.240.0"));
		assertFalse(IPUtils.isValidSubnetMask("255.0.255.0"));
		assertFalse(IPUtils.isValidSubnetMask("255.255.255.255"));
		assertFalse(IPUtils.isValidSubnetMask("255.255.256.0"));
		assertFalse(IPUtils.isValidSubnetMask("255.255.0"));

		assertTrue(IPUtils.isOnTheSameNetIP("10.1.1.20", "10.1.1.1", "255.255.255.0"));
		assertFalse(IPUtils.isOnTheSameNetIP("10.1.2.20", "10.1.1.1", "255.255.255.0"));
		assertTrue(IPUtils.isOnTheSameNetIP("10.1.2.20", "10.1.1.1", "255.255.0.0"));
		assertFalse(IPUtils.isOnTheSameNetIP("10.1.1", "10.1.1.1", "255.255.255.0"));
	}
}
