package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

/**
 * A burner that can write an eMMC partition table before the partitions.
 */
public interface IEmmcBurner extends IBurner {

	boolean isCreatePartitionTable();

	void setCreatePartitionTable(boolean createPartitionTable);
}
