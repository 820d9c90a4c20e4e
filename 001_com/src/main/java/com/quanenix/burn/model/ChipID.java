package com.quanenix.burn.model;

import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FlashType;

import java.util.ArrayList;
import java.util.List;

/**
 * The flash chips (chip selects) of a board.
 */
public enum ChipID {
	chip0;

	/**
	 * The chips that hold SPI partitions of the list. A partition table names no chip select, so
	 * every SPI partition lies on chip0; the list is empty without SPI partitions.
	 */
	public static ArrayList<ChipID> getChipIDInParts(List<PartitionItem> parts) {
		ArrayList<ChipID> chips = new ArrayList<ChipID>();
		for (PartitionItem part : parts) {
			if (part.getFlashType() == FlashType.spi) {
				chips.add(chip0);
				break;
			}
		}
		return chips;
	}
}
