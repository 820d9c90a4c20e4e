package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IBurnerContext;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.burners.BadCheckBurner;
import com.quanenix.burn.model.devices.burners.BoardCheckBurner;
import com.quanenix.burn.model.devices.burners.CheckSumBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.DdrBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;

import java.util.ArrayList;
import java.util.List;

/**
 * The device setting of a chip, made from its definition in the chip definitions (see
 * UDProperties). Transfer ways and features are offered where the definition holds the matching
 * "Support..." property as true; "Burners" lists the tabs. The burn context and the burners are
 * made on first use, so a lookup of the chip type costs nothing more.
 */
public class UnknownDevice implements IDeviceSetting {
	private static boolean openLightDebug;

	private final String name;
	private final UDProperties properties;
	private final UDFrameSetting frameSetting = new UDFrameSetting();
	private BurnContext burnContext;
	private IBurner[] burners;

	public UnknownDevice(String name) {
		this.name = name;
		this.properties = new UDProperties(name);
	}

	/**
	 * Whether the light view follows the board's start-up, as loaded for the current chip.
	 */
	public static boolean isOpenLightDebug() {
		return openLightDebug;
	}

	public static void loadLightDebug(String chipName) {
		openLightDebug = new UDProperties(chipName).isTrue("LightDebug");
	}

	/**
	 * False for a chip the chip definitions do not hold.
	 */
	public boolean isValid() {
		return properties.isDefined();
	}

	@Override
	public String getName() {
		return name;
	}

	public UDProperties getProperties() {
		return properties;
	}

	public String queryForString(String key) {
		return properties.queryForString(key);
	}

	/**
	 * The numeric chip type ("16", "20", ...) the tools branch on.
	 */
	public String getChipNameType() {
		return queryForString("TYPE");
	}

	/**
	 * The chip type as a number for the bootrom library, -1 when it is not defined.
	 */
	public int getChipType() {
		return toInt(getChipNameType(), -1);
	}

	/**
	 * 1 when the partitions go to an eMMC with a partition table (MBR) the tool can write, else 0.
	 */
	public int getEmmcType() {
		return toInt(queryForString("EmmcType"), 0);
	}

	/**
	 * "PAGE" when NAND images are aligned to pages, else blocks.
	 */
	public String getNandAlignmentType() {
		return queryForString("NandAlignmentType");
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean isSupportBurnByLibBootrom() {
		return properties.isTrue("SupportBurnByLibBootrom");
	}

	public boolean isSupportTFTPWin() {
		return properties.isTrue("SupportTFTPWin");
	}

	public boolean isNotSupportNet() {
		return properties.isTrue("NotSupportNet");
	}

	public boolean isSupportNETNonNude() {
		return properties.isTrue("SupportNETNonNude");
	}

	public boolean isSupportUsb2eth() {
		return properties.isTrue("SupportUsb2eth");
	}

	public boolean isSupportUart2Compress() {
		return properties.isTrue("SupportUart2Compress");
	}

	public boolean isSupportUsb2I2c() {
		return properties.isTrue("SupportUsb2I2c");
	}

	public boolean isSupportI2CBootrom() {
		return properties.isTrue("SupportI2CBootrom");
	}

	public boolean isSupportUSBBootrom() {
		return properties.isTrue("SupportUSBBootrom");
	}

	public boolean isSupportUSBNonNude() {
		return properties.isTrue("SupportUSBNonNude");
	}

	public boolean isSupportUsbAndSerial() {
		return properties.isTrue("SupportUsbAndSerial");
	}

	public boolean isSupportJTAG() {
		return properties.isTrue("SupportJTAG");
	}

	public boolean isSupportJTAGAndSerial() {
		return properties.isTrue("SupportJTAGAndSerial");
	}

	public boolean isSupportJTAGAndNet() {
		return properties.isTrue("SupportJTAGAndNet");
	}

	public boolean isSupportGpt() {
		return properties.isTrue("SupportGpt");
	}

	public boolean isSupportUfs() {
		return properties.isTrue("SupportUfs");
	}

	public boolean isSupportSsd() {
		return properties.isTrue("SupportSsd");
	}

	@Override
	public synchronized BurnContext getBurnContext() {
		if (burnContext == null) {
			burnContext = new BurnContext();
			burnContext.setDeviceSetting(this);
		}
		return burnContext;
	}

	@Override
	public IFrameSetting getFrameSetting() {
		return frameSetting;
	}

	/**
	 * The burners named by "Burners" (Common, Address, BoardCheck, BadCheck, Ddr, Merge, CheckSum),
	 * in that order.
	 */
	@Override
	public synchronized IBurnerContext getBurnerContext() {
		if (burners == null) {
			List<IBurner> list = new ArrayList<IBurner>();
			String names = queryForString("Burners");
			for (String burner : names == null ? new String[0] : names.split(",")) {
				switch (burner.trim()) {
				case "Common":
					list.add(new CommonBurner(getBurnContext()));
					break;
				case "BoardCheck":
					list.add(new BoardCheckBurner(getBurnContext()));
					break;
				case "BadCheck":
					list.add(new BadCheckBurner(getBurnContext()));
					break;
				case "Address":
					list.add(new AddressBurner(getBurnContext()));
					break;
				case "Ddr":
					list.add(new DdrBurner(getBurnContext()));
					break;
				case "Merge":
					list.add(new MergeBurner(getBurnContext()));
					break;
				case "CheckSum":
					list.add(new CheckSumBurner(getBurnContext()));
					break;
				default:
					break;
				}
			}
			burners = list.toArray(new IBurner[list.size()]);
		}
		return new IBurnerContext() {
			@Override
			public IBurner[] getBurners() {
				return burners;
			}
		};
	}
}
