/*
 * Callbacks GlobleControler dispatches through Display.asyncExec when a packaging job starts and
 * stops.
 */
package com.quanenix.loader.controler;

public interface IRunnerStateChangedListener {
	
	public void start();
	
	public void stop();
}
