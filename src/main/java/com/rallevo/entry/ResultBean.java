package com.rallevo.entry;

/**
 * A server answer without a list: result 0 means success; id names what was created.
 */
public class ResultBean {
	private int result;
	private String msg;
	private String id;

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public String getId() {
		return id;
	}
}
