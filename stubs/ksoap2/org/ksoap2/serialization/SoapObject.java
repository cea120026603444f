package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Stand-in for the ksoap2 client library: an element with its namespace, its name and its
 * child properties in order. A child is a SoapObject where it has elements of its own, else
 * its text.
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo property) {
		properties.add(property);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo p : properties) {
			sb.append(p.name).append('=').append(p.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
