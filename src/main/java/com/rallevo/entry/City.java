package com.rallevo.entry;

import java.util.List;

/**
 * A city; two cities with the same name are the same city, whichever source listed them.
 */
public class City {
	private String name;
	private List<Region> children;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Region> getChildren() {
		return children;
	}

	public void setChildren(List<Region> children) {
		this.children = children;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof City && name != null && name.equals(((City) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
