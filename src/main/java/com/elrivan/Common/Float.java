package com.elrivan.Common;

/**
 * Real numbers shared by the compiler, the desktop VM, the phone VM and the applet. A real
 * travels as one int holding the IEEE single-precision bit pattern, with 0.0 always the int 0.
 */
public class Float
{
	// Error numbers, as the VMs number them
	final public static int DIVIDE_BY_ZERO = 1;
	final public static int INVALID_VALUE = 10;
	
	private static float f(int i)
	{
		return java.lang.Float.intBitsToFloat(i);
	}
	
	/**
	 * Results that are not a number or out of range raise INVALID_VALUE; -0.0 becomes 0.
	 */
	private static int i(double d)
	{
		float r = (float)d;
		if (java.lang.Float.isNaN(r) || java.lang.Float.isInfinite(r))
			throw new FloatException(INVALID_VALUE);
		return (r == 0) ? 0 : java.lang.Float.floatToIntBits(r);
	}
	
	public static int itof(int i)
	{
		return i((float)i);
	}
	
	public static int ftoi(int a)
	{
		return (int)f(a);
	}
	
	public static String toString(int a)
	{
		return java.lang.Float.toString(f(a));
	}
	
	/**
	 * Throws NumberFormatException on text that is not a number.
	 */
	public static int fromString(String s)
	{
		return i(java.lang.Float.parseFloat(s));
	}
	
	/**
	 * Returns the sign of a-b: -1, 0 or 1.
	 */
	public static int Compare(int a, int b)
	{
		return java.lang.Float.compare(f(a) + 0.0f, f(b) + 0.0f);
	}
	
	public static int Add(int a, int b)
	{
		return i(f(a) + f(b));
	}
	
	public static int Subtract(int a, int b)
	{
		return i(f(a) - f(b));
	}
	
	public static int Multiply(int a, int b)
	{
		return i(f(a) * f(b));
	}
	
	public static int Divide(int a, int b)
	{
		if (f(b) == 0)
			throw new FloatException(DIVIDE_BY_ZERO);
		return i(f(a) / f(b));
	}
	
	public static int Negate(int a)
	{
		return i(-f(a));
	}
	
	public static int pow(int a, int b)
	{
		return i(Math.pow(f(a), f(b)));
	}
	
	public static int log(int a)
	{
		return i(Math.log(f(a)));
	}
	
	public static int exp(int a)
	{
		return i(Math.exp(f(a)));
	}
	
	public static int sqrt(int a)
	{
		return i(Math.sqrt(f(a)));
	}
	
	public static int sin(int a)
	{
		return i(Math.sin(f(a)));
	}
	
	public static int cos(int a)
	{
		return i(Math.cos(f(a)));
	}
	
	public static int tan(int a)
	{
		return i(Math.tan(f(a)));
	}
	
	public static int asin(int a)
	{
		return i(Math.asin(f(a)));
	}
	
	public static int acos(int a)
	{
		return i(Math.acos(f(a)));
	}
	
	public static int atan(int a)
	{
		return i(Math.atan(f(a)));
	}
	
	// Degree variants take or return degrees
	
	public static int sind(int a)
	{
		return i(Math.sin(Math.toRadians(f(a))));
	}
	
	public static int cosd(int a)
	{
		return i(Math.cos(Math.toRadians(f(a))));
	}
	
	public static int tand(int a)
	{
		return i(Math.tan(Math.toRadians(f(a))));
	}
	
	public static int asind(int a)
	{
		return i(Math.toDegrees(Math.asin(f(a))));
	}
	
	public static int acosd(int a)
	{
		return i(Math.toDegrees(Math.acos(f(a))));
	}
	
	public static int atand(int a)
	{
		return i(Math.toDegrees(Math.atan(f(a))));
	}
}
