/*
 * Maps an integer to a burn type by ordinal. 0 gives BURN_TYPE_RAW and 1 gives BURN_TYPE_PART. Any
 * other value, negative ones included, falls back to BURN_TYPE_RAW.
 */
package com.quanenix.loader.struct;

public enum BurnType {
	BURN_TYPE_RAW,
	BURN_TYPE_PART;
	
	public static  BurnType valueOf(int val)
	{
		BurnType[] all = values();
		
		for (BurnType b : all) 
		{
			if ( b.ordinal() == val )
			{
				return b;
			}
		}
				
		return BURN_TYPE_RAW;
	}

}
