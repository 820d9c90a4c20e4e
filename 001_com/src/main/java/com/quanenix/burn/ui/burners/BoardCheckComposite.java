/*
 * Adds one untyped job to an AddressComposite. It opens the serial port named by the local
 * config's COM port and, only if that returns non-null, runs the worker's board check; no dialog
 * follows, only the collected output.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.BoardCheckBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.BoardBurnerWorker;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

/**
 * The board check tab: after "Check board" the board is powered on, and its start-up output is
 * checked step by step.
 */
public class BoardCheckComposite extends AddressComposite {

	public BoardCheckComposite(Composite parent, int style, final BoardCheckBurner burner) {
		super(parent, style, burner);
		addJobButton(Messages.BoardCheckComposite_CheckBorad_Button, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				IFastbootProgressMonitor progressMonitor = getProgressMonitor();
				BoardBurnerWorker worker = burner.getBurnerWorker();
				// Short-circuits, so the check never runs when opening the port fails and the job
				// returns false. The opening step reports to the shared progress monitor; the
				// check reports to the job's own monitor.
				return burner.openSerailPort(progressMonitor, worker,
						burner.getBurnContext().getLocalConfig().getComPort()) != null && worker.check(monitor);
			}
		});
	}

	@Override
	protected String getHint() {
		return Messages.BoardCheckComposite_CheckBorad_StartInfo;
	}
}
