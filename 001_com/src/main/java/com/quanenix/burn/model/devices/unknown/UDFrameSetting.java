package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.devices.IFrameSetting;

/**
 * Boot frame values of a chip: the DDR address the bootrom library reports after it booted the
 * board.
 */
public class UDFrameSetting implements IFrameSetting {
	private long ddrInitAddrByLibBootrom;

	public long getDdrInitAddrByLibBootrom() {
		return ddrInitAddrByLibBootrom;
	}

	public void setDdrInitAddrByLibBootrom(long ddrInitAddrByLibBootrom) {
		this.ddrInitAddrByLibBootrom = ddrInitAddrByLibBootrom;
	}
}
