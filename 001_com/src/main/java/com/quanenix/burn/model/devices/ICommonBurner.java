package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.PartitionInfo;

/**
 * The burner that burns, erases and reads back the partitions of a partition table.
 */
public interface ICommonBurner extends IEmmcBurner {

	PartitionInfo getPratitionInfo();
}
