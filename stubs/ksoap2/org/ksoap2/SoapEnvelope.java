package org.ksoap2;

/**
 * Stand-in for the ksoap2 client library, which no registry serves: a SOAP envelope with the
 * body that goes out and the body that came back.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
