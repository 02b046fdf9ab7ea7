package com.rallevo.entry;

import java.io.Serializable;
import java.util.List;

/**
 * A server answer holding a list: result 0 means success, count is the total number of rows the
 * query matches (not only this page).
 */
public class ResponseBean<T> implements Serializable {
	private int result;
	private String msg;
	private int count;
	private List<T> data;

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public int getCount() {
		return count;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}
}
