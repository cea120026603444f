package org.ksoap2.serialization;

/**
 * Stand-in for the ksoap2 client library: one named parameter of a SOAP call.
 */
public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;

	public String name;
	public Object value;
	public Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
