package com.quanenix.platform.api;

import com.quanenix.platform.api.chips.Chip;

import java.io.File;
import java.util.List;

/**
 * The platform's device (chip) list and the current device. Registered as an OSGi service by the
 * core plug-in.
 */
public interface IDeviceManager {

	void addDeviceChangedListener(IDeviceChangedListener listener);

	void removeDeviceChangedListener(IDeviceChangedListener listener);

	String getCurrentDevice();

	void setCurrentDevice(String device);

	List<String> getAllDevices();

	Chip findChipByName(String device);

	void updateDevices(File file, boolean replace) throws Exception;

	void updateDevices(File file, boolean replace, boolean restart) throws Exception;

	boolean needPopupDevice();

	void updateDevicePopup(boolean state);
}
