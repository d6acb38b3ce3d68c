/*
 * Resizes arrays by allocating a new array of length n and copying the first min(old length, n)
 * entries, so new slots keep Java defaults. Every overload returns a new array for null input and
 * returns the same array when its length already equals n.
 */
import java.io.Serializable;
import java.lang.reflect.Array;

/** utility class for resizing arrays
 * of double, Object, String, boolean and int
 */

public class  ArrayUtil implements Serializable
{
	public static double[] resize (double[] old, int n)
	{
		if (old==null)
			return new double [n];
		// Only the double and int overloads return null for n == 0. This check follows the null
		// check, so null input with n 0 still gives an empty array.
		if (n == 0)
			return null;
		if (old.length == n)
			return old;
			
		double [] newArray = new double [n];

		// For example, a length-5 old array with n 3 copies 3 entries, while n 8 copies 5 entries
		// and leaves 3 zeros.
		int len = Math.min(old.length, n);
		for (int i=0; i<len; i++)
			newArray[i] = old[i];
		return newArray;
	}

	/**
	 * Array.newInstance builds an array of the runtime type clazz, so passing String.class yields
	 * a real String[] behind the Object[] return.
	 */
	public static Object[] resize (Class clazz, Object[] old, int n)
	{
		if (old==null)
			return (Object[])Array.newInstance(clazz, n);
		if (old.length == n)
			return old;

		Object[] newArray = (Object[])Array.newInstance(clazz, n);

		int len = Math.min(old.length, n);
		for (int i=0; i<len; i++)
			newArray[i] = old[i];
		return newArray;
	}
	public static String[] resize (String[] old, int n)
	{
		if (old==null)
			return new String [n];
		if (old.length == n)
			return old;
			
		String[] newArray = new String [n];

		int len = Math.min(old.length, n);
		for (int i=0; i<len; i++)
			newArray[i] = old[i];
		return newArray;
	}
	public static boolean[] resize (boolean[] old, int n)
	{
		if (old==null)
			return new boolean [n];
		if (old.length == n)
			return old;
			
		boolean[] newArray = new boolean [n];

		int len = Math.min(old.length, n);
		for (int i=0; i<len; i++)
			newArray[i] = old[i];
		return newArray;
	}
	public static int[] resize (int[] old, int n)
	{
		if (old==null)
			return new int [n];
		if (n == 0)
			return null;
		if (old.length == n)
			return old;
			
		int[] newArray = new int [n];

		int len = Math.min(old.length, n);
		for (int i=0; i<len; i++)
			newArray[i] = old[i];
		return newArray;
	}
}
