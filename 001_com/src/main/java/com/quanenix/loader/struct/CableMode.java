/*
 * Lists QAM modes that each carry an integer code from 0 to 4. valueOf(int) matches on that code,
 * not on the ordinal, and returns QAM64 for any unknown code.
 */
package com.quanenix.loader.struct;

public enum CableMode {
	QAM16 (0),
	QAM32 (1),
	QAM64 (2),
	QAM128 (3),
	QAM256 (4);

	private int value;
	
	CableMode (int val)
	{
		value = val;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public static CableMode valueOf(int val)
	{
		CableMode[] all = values();
		
		for (CableMode t : all) 
		{
			if (t.value == val )
			{
				return t;
			}
		}
				
		return QAM64;
	}
}
