/*
 * A mall inside a district, named so that RegionAdapter can list it.
 */
package com.rallevo.entry;

public class Mall implements RegionInteface {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
