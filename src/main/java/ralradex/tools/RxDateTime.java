/*
 * Bundles a date, a time and a millisecond count, stored exactly as given, into one serializable
 * value.
 */
package ralradex.tools;

import java.io.Serializable;

public class RxDateTime  implements Serializable
{
	public int 	m_Date;
	public int 	m_Time;	
	public long 	m_Millis;
	
	public RxDateTime(int date, int time, long millis)
	{
		m_Date  = date;
		m_Time   = time;
		m_Millis = millis;
	}
}
