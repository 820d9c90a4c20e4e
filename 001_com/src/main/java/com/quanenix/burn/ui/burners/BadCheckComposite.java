/*
 * Adds two untyped job buttons to an AddressComposite: one lists the NAND's bad blocks and the
 * other erases them. Because no event type is passed, a click skips reading the address area and
 * no result dialog follows; the collected output fills the text area.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.BadCheckBurner;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

/**
 * The bad-block tab: "Check" lists the NAND's bad blocks, "Erase" scrubs them.
 */
public class BadCheckComposite extends AddressComposite {

	public BadCheckComposite(Composite parent, int style, final BadCheckBurner burner) {
		super(parent, style, burner);
		addJobButton(Messages.BadCheckComposite_CheckButton_Text, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				// The worker is taken from the burner when the job runs, not when the button is
				// made.
				return burner.getBurnerWorker().check(monitor);
			}
		});
		addJobButton(Messages.BadCheckComposite_EraseButton_Text, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return burner.getBurnerWorker().eraseBad(monitor);
			}
		});
	}

	/**
	 * Shown only when this tab is chosen while its output is still empty.
	 */
	@Override
	protected String getHint() {
		return Messages.BadCheckComposite_Nothing_to_display;
	}
}
