package com.evtania.client.util;

/**
 * Linear search over an int array, taking O(n) per call. contains is search compared against -1,
 * and a null array throws NullPointerException at array.length.
 */
public class ArrayUtil {

    public static boolean contains(int[] array, int value) {
        return search(array, value) >= 0;
    }

    /**
     * Index of the first element equal to value, or -1.
     */
    public static int search(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
