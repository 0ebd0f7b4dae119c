package com.taltalor.jicp;

import java.util.Arrays;

/**
 * Array helpers for the fitting.
 */
public class ArraysExt
{
	/**
	 * Sorts the array into the natural order of its elements, splitting the work over the
	 * processors.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void parallel_sort(Comparable[] _array)
	{
		// Each element's own compareTo is used, so all elements must be non-null and comparable
		// with each other.
		Arrays.parallelSort(_array, (a, b) -> a.compareTo(b));
	}
}
