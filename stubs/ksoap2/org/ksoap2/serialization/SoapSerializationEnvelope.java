package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for the ksoap2 client library: the envelope of a call whose answer is read back as
 * SoapObjects. bodyIn holds the answer's response element, or a SoapObject named Fault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The first child of the response element; a SOAP Fault throws with its faultstring. */
	public Object getResponse() throws IOException {
		SoapObject body = (SoapObject) bodyIn;
		if (body == null) {
			throw new IOException("No response");
		}
		if (body.getName().equals("Fault")) {
			for (int i = 0; i < body.getPropertyCount(); i++) {
				if ("faultstring".equals(body.getPropertyInfo(i).name)) {
					throw new IOException("SOAP Fault: " + body.getProperty(i));
				}
			}
			throw new IOException("SOAP Fault");
		}
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}
}
