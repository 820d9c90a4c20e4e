/*
 * Gives the bad-block tab its own panel and worker while keeping the tab handling of the address
 * burner: the inherited tab calls createComposite when it builds its control, and getBurnerWorker
 * hands out one BadCheckBurnerWorker, made on the first request.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.serial.workers.BadCheckBurnerWorker;
import com.quanenix.burn.ui.burners.BadCheckComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Lists the bad blocks of the board's NAND flash, and scrubs (erases) them; not offered on CA
 * platforms.
 */
public class BadCheckBurner extends AddressBurner implements IChecker {

	private BadCheckBurnerWorker worker;

	public BadCheckBurner(BurnContext burnContext) {
		super(burnContext, Messages.BadCheckTab_Title);
	}

	@Override
	protected Control createComposite(Composite parent, int style) {
		return new BadCheckComposite(parent, style, this);
	}

	/**
	 * This is synchronized so that concurrent first calls still create only one worker. The worker
	 * is kept in this class's field, not in the parent's private one.
	 */
	@Override
	public synchronized BadCheckBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new BadCheckBurnerWorker(this);
		}
		return worker;
	}
}
