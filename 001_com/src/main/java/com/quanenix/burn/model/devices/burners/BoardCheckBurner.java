package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.serial.workers.BoardBurnerWorker;
import com.quanenix.burn.ui.burners.BoardCheckComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Checks how the board starts up (bootrom, DDR, boot loader, flash) from what it prints on the
 * serial port after power-on; the light view shows the steps.
 */
public class BoardCheckBurner extends AddressBurner implements ICheckerBoard {

	private BoardBurnerWorker worker;

	public BoardCheckBurner(BurnContext burnContext) {
		super(burnContext, Messages.FastbootView_TabBoard);
	}

	@Override
	protected Control createComposite(Composite parent, int style) {
		return new BoardCheckComposite(parent, style, this);
	}

	@Override
	public synchronized BoardBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new BoardBurnerWorker(this);
		}
		return worker;
	}
}
