package com.rallevo.entry;

import java.util.List;

/**
 * The free tables of a branch for a date and time; msg is set when the server refuses.
 */
public class TableEntry {
	private String msg;
	private List<Table> data;

	public String getMsg() {
		return msg;
	}

	public List<Table> getData() {
		return data;
	}
}
