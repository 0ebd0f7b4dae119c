/*
 * Holds one tagged parameter whose value may be kept as a number, a string, or both.
 */
package norrevia;

public class P3DParam {
	public int paramTag;
	public double doubleValue;
	public String stringValue;
	
	public P3DParam(int paramtag, double dvalue, String svalue) {
		 paramTag = paramtag;
		 doubleValue = dvalue;
		 stringValue = svalue;
	}
}
