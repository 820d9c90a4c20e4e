/*
 * Ties the checksum tab to a worker. The tab's panel is always built from this burner, not from
 * the burner passed to createControl. One CheckSumBurnerWorker is made on the first request and
 * then reused.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.CheckSumBurnerWorker;
import com.quanenix.burn.ui.BurnerTab;
import com.quanenix.burn.ui.burners.CheckSumComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the checksum of a file (the checksum tab); it needs no board.
 */
public class CheckSumBurner extends AbstractBurner implements IBurner {

	private CheckSumBurnerWorker worker;

	/**
	 * The field initializer builds the tab after the super call but before the constructor body
	 * runs. The burner argument is ignored.
	 */
	private final ITab tab = new BurnerTab(Messages.FastbootView_TabCheckSum) {
		public Control createControl(Composite parent, int style, IBurner burner) {
			return new CheckSumComposite(parent, style, CheckSumBurner.this);
		}
	};

	public CheckSumBurner(BurnContext burnContext) {
		super(burnContext);
	}

	@Override
	public ITab getTab() {
		return tab;
	}

	@Override
	public synchronized CheckSumBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new CheckSumBurnerWorker(this);
		}
		return worker;
	}
}
