package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.AddressBurnerWorker;
import com.quanenix.burn.ui.BurnerTab;
import com.quanenix.burn.ui.burners.AddressComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A burner that works on the board by address rather than by partition table: it boots the board
 * and talks to its boot loader. Itself it burns, erases and reads back an area of the whole flash
 * (the "burn by address" tab); the board and bad-block checks extend it. Its tab is left out while
 * GPT is the transfer way.
 */
public class AddressBurner extends AbstractBurner implements IBurner {

	private final ITab tab;
	private AddressBurnerWorker worker;

	public AddressBurner(BurnContext burnContext) {
		this(burnContext, Messages.FastbootView_TabAddress);
	}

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

	protected Control createComposite(Composite parent, int style) {
		return new AddressComposite(parent, style, this);
	}

	@Override
	public synchronized AddressBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new AddressBurnerWorker(this);
		}
		return worker;
	}
}
