/*
 * Splits strings while keeping every empty field, and parses numbers with a fallback default
 * instead of an exception.
 */
package com.dt.ejobman.utils;

import java.util.Vector;

public class Parsing {
	public static String[] split(String toSplit, char Seperator) 
	{
		String[] res;
		if (toSplit == null) 
		{
			res = new String[0] ;
		} 
		else 
		{
			int next = -1;
			int previous = 0;
			Vector <String> list = new Vector <String>();
			do 
			{
				next = toSplit.indexOf(Seperator, next + 1);
				if (previous == next)
					list.add("");
				else 
				{
					list.add
					( toSplit.substring
							(
									previous, 
									next != -1 ? next : toSplit.length()
									)
							);
				}
				previous = next + 1;
			} while (previous != 0 );
			res = new String[list.size()];
			list.toArray(res);
		}
		return res;
	}	

	/**
	 * Any failure, null included, returns defaultValue.
	 */
	public static int getInt(String value, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch (Throwable e) {
		}
			
		return result;
	}
	
	public static float getFloat(String value, float defaultValue) {
		float result = defaultValue;
		try {
			result = Float.parseFloat(value);
		} catch (Throwable e) {
		}
		return result;
	}
}
