package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Update packages (.upd): a 16-byte key, then the zip encrypted with Encrypter.encrypt under
 * that key.
 */
public class EncryptZipUtil {

	private static final int KEY_LENGTH = 16;

	/**
	 * Writes the zip of the package; on failure no zip is left.
	 */
	public static void decryptZip(File encrypted, File zip) {
		try {
			byte[] data = Files.readAllBytes(encrypted.toPath());
			byte[] key = Arrays.copyOf(data, KEY_LENGTH);
			Files.write(zip.toPath(), Encrypter.decrypt(Arrays.copyOfRange(data, KEY_LENGTH, data.length), key));
		} catch (Exception e) {
			zip.delete();
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}
}
