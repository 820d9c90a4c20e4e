package com.quanenix.loader.struct;

import com.quanenix.loader.views.LoaderView;

public enum FlashType {
	spi, nand, emmc, ufs, ssd, emmc0, emmc1, emmc2, ufs1;           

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
}
