/*
 * A bookable table as the server lists it, with getters only; TableAdapter shows its name and
 * seats.
 */
package com.rallevo.entry;

public class Table {
	private int id;
	private String name;
	private String categroyName;
	private int seats;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategroyName() {
		return categroyName;
	}

	public int getSeats() {
		return seats;
	}
}
