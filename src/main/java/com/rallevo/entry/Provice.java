/*
 * A province and its cities, the top of the province, city, district and mall tree; each level is
 * set field by field.
 */
package com.rallevo.entry;

import java.util.List;

public class Provice {
	private String name;
	private List<City> children;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<City> getChildren() {
		return children;
	}

	public void setChildren(List<City> children) {
		this.children = children;
	}
}
