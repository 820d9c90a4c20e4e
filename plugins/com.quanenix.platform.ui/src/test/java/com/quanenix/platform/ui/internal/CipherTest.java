/*
 * Checks the ciphers behind the licence and update code: RC4 against a known key stream,
 * Encrypter's MD5 and its encrypt and decrypt round trip, and EncryptZipUtil, which reads a
 * 16-byte key and the encrypted rest of an update file and writes the zip only when decryption
 * succeeds.
 */
package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ciphers the licence and update code rests on; Encrypter reaches the JDK through ReflectUtil.
 */
class CipherTest {

	@TempDir
	File dir;

	@Test
	void rc4MatchesTheKnownKeyStreamBothWays() {
		// "Key" and "Plaintext" are a published RC4 test vector, so the hex output must match
		// exactly.
		byte[] cipher = new RC4("Key").rc4("Plaintext".getBytes(StandardCharsets.US_ASCII));
		assertEquals("bbf316e8d940af0ad3", HexFormat.of().formatHex(cipher));
		// A fresh RC4 with the same key restarts the key stream; applied to the Base64-decoded
		// bytes it gives back the plaintext.
		assertEquals("Plaintext", new String(new RC4("Key").rc4(Base64.decode("u/MW6NlArwrT")), StandardCharsets.US_ASCII));
	}

	@Test
	void encrypterDigestsAndRoundTripsThroughReflection() throws Exception {
		// The MD5 of "abc" from the standard test suite.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				HexFormat.of().formatHex(Encrypter.encodeMD5("abc".getBytes(StandardCharsets.US_ASCII))));
		byte[] key = "sixteen byte key".getBytes(StandardCharsets.US_ASCII);
		byte[] cipher = Encrypter.encrypt("data".getBytes(StandardCharsets.US_ASCII), key);
		assertEquals("data", new String(Encrypter.decrypt(cipher, key), StandardCharsets.US_ASCII));
		// Five bytes are not a whole number of cipher blocks, so decrypt throws
		// IllegalBlockSizeException.
		assertThrows(IllegalBlockSizeException.class, () -> Encrypter.decrypt(new byte[5], key));
	}

	@Test
	void updatePackageDecryptsToItsZipOrToNothing() throws Exception {
		byte[] zip = "PK\3\4 zipped repository".getBytes(StandardCharsets.US_ASCII);
		byte[] key = "sixteen byte key".getBytes(StandardCharsets.US_ASCII);
		byte[] cipher = Encrypter.encrypt(zip, key);
		// The update file is the key followed by the ciphertext, the layout decryptZip reads.
		byte[] upd = new byte[key.length + cipher.length];
		System.arraycopy(key, 0, upd, 0, key.length);
		System.arraycopy(cipher, 0, upd, key.length, cipher.length);
		File file = new File(dir, "tool.upd");
		Files.write(file.toPath(), upd);
		File out = new File(dir, "tool.upd.zip");
		EncryptZipUtil.decryptZip(file, out);
		assertArrayEquals(zip, Files.readAllBytes(out.toPath()));

		// Flipping one bit of the last cipher byte breaks the padding check, so decryptZip leaves
		// no output file, even though the run before had written one.
		upd[upd.length - 1] ^= 1;
		Files.write(file.toPath(), upd);
		EncryptZipUtil.decryptZip(file, out);
		assertFalse(out.exists());
	}
}
