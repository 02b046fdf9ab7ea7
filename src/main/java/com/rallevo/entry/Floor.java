/*
 * Plain holder for a floor's id, name, count and closed value, all private.
 */
package com.rallevo.entry;

public class Floor {
	private int id;
	private String name;
	private int count;
	private String closed;
}
