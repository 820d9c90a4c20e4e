package com.quanenix.burn.serial.workers;

import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * A worker that drives the board for a burner: the connection, the burn and the output.
 */
public interface IBurnerWorker {

	SerialPort createConnection(String portName) throws IOException, TooManyListenersException;

	boolean close();

	boolean burn(IBurner burner, LocalConfig localConfig, BoardConfig boardConfig);

	void setProgressMonitor(IFastbootProgressMonitor monitor);
}
