/*
 * Holds the merge job's settings: the partition table whose images are merged, and whether a
 * partition table is to be created. The merge tab's composite is bound to this burner, and the
 * burner passes itself to the MergeBurnerWorker it makes on the first request.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.MergeBurnerWorker;
import com.quanenix.burn.ui.BurnerTab;
import com.quanenix.burn.ui.burners.MergeComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Merges the images of a partition table into one image (the merge tab); it needs no board.
 */
public class MergeBurner extends AbstractBurner implements IMergeBurner, ICommonBurner {

	/**
	 * Final and built with the burner, so getPratitionInfo always returns the same object. There
	 * is no setter, so callers change its contents instead of replacing it.
	 */
	private final PartitionInfo partitionInfo = new PartitionInfo();
	/**
	 * False until setCreatePartitionTable is called. The burner only stores the flag and never
	 * reads it itself.
	 */
	private boolean createPartitionTable;
	private MergeBurnerWorker worker;

	/**
	 * The createControl burner argument is ignored, so the composite is always bound to this
	 * MergeBurner.
	 */
	private final ITab tab = new BurnerTab(Messages.FastbootView_TabMerge) {
		public Control createControl(Composite parent, int style, IBurner burner) {
			return new MergeComposite(parent, style, MergeBurner.this);
		}
	};

	public MergeBurner(BurnContext burnContext) {
		super(burnContext);
	}

	@Override
	public ITab getTab() {
		return tab;
	}

	@Override
	public PartitionInfo getPratitionInfo() {
		return partitionInfo;
	}

	@Override
	public boolean isCreatePartitionTable() {
		return createPartitionTable;
	}

	@Override
	public void setCreatePartitionTable(boolean createPartitionTable) {
		this.createPartitionTable = createPartitionTable;
	}

	/**
	 * Synchronized lazy creation gives one worker per burner, built on the first call and returned
	 * by every call after it.
	 */
	@Override
	public synchronized MergeBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new MergeBurnerWorker(this);
		}
		return worker;
	}
}
