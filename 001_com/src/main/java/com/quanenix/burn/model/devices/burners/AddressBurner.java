package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.AddressBurnerWorker;
import com.quanenix.burn.ui.BurnerTab;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A burner that works on the board by address rather than by partition table: it boots the board
 * and talks to its boot loader (the board and bad-block checks). Its tab is left out while GPT is
 * the transfer way.
 */
public abstract class AddressBurner extends AbstractBurner implements IBurner {

	private final ITab tab;

	protected AddressBurner(BurnContext burnContext, String title) {
		super(burnContext);
		tab = new BurnerTab(title) {
			public Control createControl(Composite parent, int style, IBurner burner) {
				return createComposite(parent, style);
			}
		};
	}

	@Override
	public ITab getTab() {
		return tab;
	}

	protected abstract Control createComposite(Composite parent, int style);

	@Override
	public abstract AddressBurnerWorker getBurnerWorker();
}
