/*
 * Lenient converters: each one casts its argument to String and parses it, returning 0 for null,
 * non-String objects or malformed text, so a failure cannot be told from a real zero.
 */
package com.dt.ejobman.utils;

public class GConvert {



	public static int ToInt(Object objValue) 
	{
		int Value = 0;
		try
		{
			// An Integer 5 fails the cast and also gives 0.
			Value = Integer.parseInt((String) objValue);
		}
		catch (Exception e) {
		}
		
		return Value;
	}
	public static long ToInt64(Object objValue) 
	{
		long Value = 0;
		try
		{
			Value = Long.parseLong((String) objValue);
		}
		catch (Exception e) {
		}
		
		return Value;
	}
	
	public static double ToDouble(Object objValue) 
	{
		double Value = 0;
		try
		{
			Value = Double.parseDouble((String) objValue);
		}
		catch (Exception e) {
		}
		return Value;
	}

	public static float ToFloat(Object objValue) 
	{
		float Value = 0;
		try
		{
			Value = Float.parseFloat((String) objValue);
		}
		catch (Exception e) {
		}
		return Value;
	}



}
