/*
 * Binds the native I2C library through JNA, loading the 64-bit or 32-bit build from Resources/I2C
 * under the install path as a .dll on Windows or a .so elsewhere, for example
 * .../Resources/I2C/64bit/libice.dll.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface I2cDllByJNA extends Library {
	public I2cDllByJNA instance = (I2cDllByJNA) Native.loadLibrary(
			ToolUtils.getInstallPath() + "Resources/I2C/"+ (Platform.is64Bit()? "64bit/" : "32bit/") + ( Platform.isWindows()? "libice.dll" : "libice.so"),
			I2cDllByJNA.class);
	int I2C_OpenChannel(int index, int frequency, int ctrlBit);
	int I2C_CloseChannel(int index);
	int I2C_DeviceStream(int index, int deviceId, int txLen, byte[] txData, int rxLen, byte[] rxData);
}
