package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.ui.BurnerTab;
import com.quanenix.burn.ui.burners.CommonComposite;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FlashType;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Burns, erases and reads back the partitions of a partition table, and makes burning images of
 * them (the "burn by partition" tab).
 */
public class CommonBurner extends AbstractBurner implements ICommonBurner {

	/**
	 * Set from burn.config on the command line: the board's serial port is reached through a
	 * serial-port server on the network.
	 */
	public static boolean isSocketTransfer = false;

	private final PartitionInfo partitionInfo = new PartitionInfo();
	private boolean createPartitionTable;
	private CommonBurnerWorker worker;

	private final ITab tab = new BurnerTab(Messages.FastbootView_TabCommonPartition) {
		public Control createControl(Composite parent, int style, IBurner burner) {
			return new CommonComposite(parent, style, burner);
		}
	};

	public CommonBurner(BurnContext burnContext) {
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

	public List<PartitionItem> getChildren() {
		return partitionInfo.getChildren();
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
	 * The worker of this burner; one is kept so a running job's channel can be closed.
	 */
	@Override
	public synchronized CommonBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new CommonBurnerWorker(this);
		}
		return worker;
	}

	/**
	 * A production USB package holds an eMMC image, so the table must have partitions and the
	 * checked ones must all be on eMMC or UFS.
	 */
	public IStatus checkCreateProImage() {
		if (getChildren().isEmpty()) {
			return error(Messages.BurnComposite_No_Partitions);
		}
		for (PartitionItem part : getChildren()) {
			if (part.isChecked() && !FlashType.isEmmcOrUfs(part.getFlashType())) {
				return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * The checked rows of the table: each needs an existing image to burn, and none may overlap
	 * another on the same flash (a length of -1 reaches the end of the flash). Rows count from 1.
	 */
	public IStatus checkPartitions(boolean needFile) {
		List<PartitionItem> parts = getChildren();
		for (int row = 0; row < parts.size(); row++) {
			PartitionItem part = parts.get(row);
			if (!part.isChecked()) {
				continue;
			}
			if (needFile && (part.getFile() == null || !part.getFile().isFile())) {
				return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, row + 1));
			}
			for (int other = 0; other < row; other++) {
				PartitionItem before = parts.get(other);
				if (before.isChecked() && before.getFlashType() == part.getFlashType() && part.getStart() < end(before)
						&& before.getStart() < end(part)) {
					return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, row + 1));
				}
			}
		}
		return Status.OK_STATUS;
	}

	private static long end(PartitionItem part) {
		return part.getLength() == -1 ? Long.MAX_VALUE : part.getStart() + part.getLength();
	}
}
