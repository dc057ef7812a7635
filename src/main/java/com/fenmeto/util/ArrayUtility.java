package com.fenmeto.util;

import java.lang.reflect.Array;

public class ArrayUtility {
	
	/**
	 * Returns a new array of length elements copied from offset. Only the upper end is checked
	 * here: a negative length fails at allocation, and a negative offset fails on the first read.
	 */
	public static int[] subarray(int[] ints, int offset, int length) {
		if (offset+length > ints.length) {
			// The index reported is the first position past the requested range, e.g. offset 3 and
			// length 4 on a 5-element array reports 7.
			throw new ArrayIndexOutOfBoundsException(offset+length);
		}
		int result[] = new int[length];
		int count = 0;
		for ( int i = offset; i < offset+length; i++) {
			result[count] = ints[i];
			count++;
		}
		return result;
	}
	
	/**
	 * Same contract as the int version.
	 */
	public static char[] subarray(char[] ints, int offset, int length) {
		if (offset+length > ints.length) {
			throw new ArrayIndexOutOfBoundsException(offset+length);
		}
		char result[] = new char[length];
		int count = 0;
		for ( int i = offset; i < offset+length; i++) {
			result[count] = ints[i];
			count++;
		}
		return result;
	}
	
	/**
	 * Same contract as the int version.
	 */
	public static byte[] subarray(byte[] ints, int offset, int length) {
		if (offset+length > ints.length) {
			throw new ArrayIndexOutOfBoundsException(offset+length);
		}
		byte result[] = new byte[length];
		int count = 0;
		for ( int i = offset; i < offset+length; i++) {
			result[count] = ints[i];
			count++;
		}
		return result;
	}
	
	/**
	 * Performs an array copy in order to create a new array from the given array with
	 * the addition of an object as the last value in the array. If the array is null,
	 * not an array, or the object is null, the given array is returned unchanged.
	 */
	public static Object add(Object array, Object object) {
		Object result = array;
		if (array != null && array.getClass().isArray()) {
			if (object != null) {
				int length = Array.getLength(array); //length of the array
				// The result keeps the source array's component type, so callers can cast it back,
				// e.g. to String[] as main does.
				result = Array.newInstance(array.getClass().getComponentType(),length+1);
				System.arraycopy(array,0,result,0,length);
				Array.set(result,length,object);
			}
		}
		return result;
	}
	
	/**
	 * Performs an array copy in order to create a new array from the given array with
	 * the addition of an object as the last value in the array. If the array is null,
	 * a new array of the object's type is created.
	 */
	public static Object addMust(Object array, Object object) {
		Object result = array;
		if (object != null) {
			if (array == null) {
				// With no array, the element's own class becomes the component type, so adding a
				// String to null yields a one-element String[].
				array = Array.newInstance(object.getClass(), 0);
			}
			int length = Array.getLength(array); //length of the array
			result = Array.newInstance(array.getClass().getComponentType(),length+1);
			System.arraycopy(array,0,result,0,length);
			Array.set(result,length,object);
		}
		return result;
	}
	
	public static void main(String[] args) {
		String[] test = new String[] { "A", "B", "C" };
		String[] test2 = (String[])ArrayUtility.add(test, "D");
		String[] test3 = null;
		System.out.println(test2.length);
		for (int i = 0; i < test2.length; i++) {
			System.out.println(test2[i]);
		}

		test2 = (String[])ArrayUtility.add(test2, "E");
		System.out.println(test2.length);
		for (int i = 0; i < test2.length; i++) {
			System.out.println(test2[i]);
		}
		
		System.out.println( ( (String[])ArrayUtility.addMust(test3, "F") )[0] );
	}
}
