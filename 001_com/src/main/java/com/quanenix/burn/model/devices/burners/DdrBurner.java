/*
 * Connects the DDR tab to its worker. The tab's control is a DdrComposite built on this burner.
 * The worker is made on the first getBurnerWorker call and reused after that.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.DdrBurnerWorker;
import com.quanenix.burn.ui.BurnerTab;
import com.quanenix.burn.ui.burners.DdrComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Serves the board's usbtftp requests over USB from a directory (the DDR tab).
 */
public class DdrBurner extends AbstractBurner implements IBurner {

	private DdrBurnerWorker worker;

	/**
	 * The createControl burner argument is ignored: the composite always gets this burner, the
	 * same object that holds the worker.
	 */
	private final ITab tab = new BurnerTab(Messages.FastbootView_DdrBurn) {
		public Control createControl(Composite parent, int style, IBurner burner) {
			return new DdrComposite(parent, style, DdrBurner.this);
		}
	};

	public DdrBurner(BurnContext burnContext) {
		super(burnContext);
	}

	@Override
	public ITab getTab() {
		return tab;
	}

	/**
	 * Synchronized so that two threads asking at once still share one worker. Every later call
	 * returns that same instance.
	 */
	@Override
	public synchronized DdrBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new DdrBurnerWorker(this);
		}
		return worker;
	}
}
