package com.rallevo.entry;

/**
 * Paging state of a list: the page to ask for next (from 1) and the total row count.
 */
public class Pager {
	private int page = 1;
	private int count;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
