package com.rallevo.entry;

/**
 * A month header of the history lists and the number of entries under it.
 */
public class HeaderBean {
	private String title;
	private int count;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
