package com.quanenix.burn.model.event;

import com.quanenix.loader.model.PartitionItem;

import java.util.List;

/**
 * Told by the progress monitor when a job starts and finishes, which partitions are being worked
 * on and how many bytes went over.
 */
public interface IFastbootEventListener {

	void started(FastbootEvent event);

	void finished(FastbootEvent event);

	void hightLight(List<PartitionItem> parts);

	void updateLength(long length);
}
