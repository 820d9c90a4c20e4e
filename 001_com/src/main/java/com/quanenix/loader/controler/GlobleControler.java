package com.quanenix.loader.controler;

import com.quanenix.burn.views.FastbootView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * The private constructor keeps the shared state in the single instance "intance", alongside one
 * shared Runner.
 */
public class GlobleControler {
	
	public static final GlobleControler intance = new GlobleControler();
	
	public static final Runner runner = new Runner();
	

	// Default protocol is SOCT
	private Protocol protocol = Protocol.SOCT;
	
	public List<IRunnerStateChangedListener> listeners = new ArrayList<IRunnerStateChangedListener>();
	
    /**
     * SOCT_TS and SSU_TS hold the same file name.
     */
    public String SOCT_TS  = "packer.ts";
    public String SOCT_USB = "usb_update.bin";
    public String SSU_TS   = "packer.ts";
    public String SSUA_TS = "packer_ssu.ts";
	
	public static enum Protocol{
		SOCT,
		SSU,
		SSUA
	}
	
	private boolean is32Bit;
	
	private boolean is64Bit;
	
	private GlobleControler(){};
	
	/**
	 * This is static and writes both flags on the shared instance. Only the listed chip type
	 * strings set is64Bit. Any other value, including null, leaves both flags false, and is32Bit
	 * is never set true here. The type also becomes FastbootView's current chip type, which the
	 * LoaderView.isChipBranchSeries checks read.
	 */
	public static void setBranchByChipNameType(String chipNameType){
		boolean is32Bit = false;
		boolean is64Bit = false;
		if(chipNameType != null){
				if(
					"18".equalsIgnoreCase(chipNameType) ||
					"19".equalsIgnoreCase(chipNameType) ||
					"16".equalsIgnoreCase(chipNameType) ||
					"24".equalsIgnoreCase(chipNameType) ||
					"35".equalsIgnoreCase(chipNameType) ||
		         	"25".equalsIgnoreCase(chipNameType) ||
		         	"26".equalsIgnoreCase(chipNameType) ||
					"27".equalsIgnoreCase(chipNameType) ||
				    "34".equalsIgnoreCase(chipNameType) ||
					"29".equalsIgnoreCase(chipNameType) ||
					"17".equalsIgnoreCase(chipNameType)
			){
				is64Bit = true;
			}
		}
		GlobleControler.intance.set32Bit(is32Bit);
		GlobleControler.intance.set64Bit(is64Bit);
		FastbootView.setCurrentChipType(chipNameType);
	}
	
	public boolean is64Bit(){
		return this.is64Bit;
	}
	
	public void set64Bit(boolean is64Bit){
		this.is64Bit = is64Bit;
	}
	
	public boolean is32Bit(){
		return this.is32Bit;
	}
	
	public void set32Bit(boolean is32Bit){
		this.is32Bit = is32Bit;
	}
	
	/**
	 * @return the protocol
	 */
	public Protocol getProtocol() {
		return protocol;
	}


	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}
	
	public boolean isSOCT(){
		return protocol == Protocol.SOCT;
	}
	
	/**
	 * Adding an already registered listener does nothing, so each one is notified at most once per
	 * dispatch.
	 */
	public void addRunnerStateChangedListener(IRunnerStateChangedListener listener){
		if(listeners.contains(listener))
			return;
		listeners.add(listener);
		
	}
	
	public void removeRunnerStateChangedListener(IRunnerStateChangedListener listener){
		if(!listeners.contains(listener))
			return;
		listeners.remove(listener);
		
	}
	
	/**
	 * asyncExec returns at once. Listeners run later on the SWT UI thread, so start() may follow
	 * the caller's next steps.
	 */
	public void dispatchRunnerStart(){
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for (IRunnerStateChangedListener listener : listeners) {
					listener.start();
				}
			}
		});
		
	}
	
	public void dispatchRunnerStop(){
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for (IRunnerStateChangedListener listener : listeners) {
					listener.stop();
				}
			}
		});
	}

}
