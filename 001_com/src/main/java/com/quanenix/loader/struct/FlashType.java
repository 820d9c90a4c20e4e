package com.quanenix.loader.struct;

import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.views.LoaderView;

import java.util.ArrayList;
import java.util.List;

public enum FlashType {
	spi, nand, emmc, ufs, ssd, emmc0, emmc1, emmc2, ufs1, ddr;           

	/**
	 * An index outside the ordinals gives nand, never null.
	 */
	public static FlashType valueOf(int index) {
		FlashType rltvalue = FlashType.nand;
		FlashType[] scanList = FlashType.values();
		for (FlashType item : scanList) {
			if (item.ordinal() == index) {
				rltvalue = item;
				break;
			}
		}

		return rltvalue;
	} 
	
	/**
	 * List positions differ from ordinals (nand is first here but ordinal 1), so a list index must
	 * not be passed to valueOf(int).
	 */
	public static String[] getItems(){
		String[] result = null;
		if(LoaderView.isChipBranchSeries2()) {
			result = new String[]{nand.name(), spi.name(), emmc.name(), ufs.name(), ssd.name(), emmc0.name(), emmc1.name(), emmc2.name(), ufs1.name()};
		}
		else {
			result = new String[]{nand.name(), spi.name(), emmc.name(), ssd.name()};
		}
		return result;
	}

	public static boolean fuzzyCompareFlash(FlashType flashType1, FlashType flashType2) {
		return FileSystem.fuzzyCompareFlash(flashType1, flashType2);
	}

	public static boolean isEmmcOrUfs(FlashType flashType) {
		return fuzzyCompareFlash(flashType, emmc) || fuzzyCompareFlash(flashType, ufs);
	}

	/**
	 * The flash types of the checked partitions, each once, in table order.
	 */
	public static ArrayList<FlashType> getCurFlashTypes(List<PartitionItem> parts) {
		ArrayList<FlashType> result = new ArrayList<FlashType>();
		for (PartitionItem part : parts) {
			if (part.isChecked() && !result.contains(part.getFlashType())) {
				result.add(part.getFlashType());
			}
		}
		return result;
	}

	/**
	 * The flash types of all partitions, each once, in table order.
	 */
	public static ArrayList<FlashType> getCurAllFlashTypes(List<PartitionItem> parts) {
		ArrayList<FlashType> result = new ArrayList<FlashType>();
		for (PartitionItem part : parts) {
			if (!result.contains(part.getFlashType())) {
				result.add(part.getFlashType());
			}
		}
		return result;
	}

	/**
	 * True when partitions are checked and all of them are on the given flash type.
	 */
	public static boolean isOnlySelectCurFlashType(List<PartitionItem> parts, FlashType flashType) {
		ArrayList<FlashType> checked = getCurFlashTypes(parts);
		return checked.size() == 1 && checked.get(0) == flashType;
	}

	/**
	 * True when the table has a partition on the given flash type.
	 */
	public static boolean isEmmc(List<PartitionItem> parts, FlashType flashType) {
		return getCurAllFlashTypes(parts).contains(flashType);
	}
}
