/*
 * Holds a fixed array of three resource attribute identifiers.
 */
package com.talbevan.meet;

public final class AttrIds
{
	public static final int[] values = { 
		0x7f010000, 0x7f010001, 0x7f010002
	};
}
