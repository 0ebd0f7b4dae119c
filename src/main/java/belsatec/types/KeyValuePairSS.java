package belsatec.types;

/***************************************************************************
*	Class for (key, value) pairs of
*		String : String
*	Their fields are publicly accessible.
***************************************************************************/


public class KeyValuePairSS 
{
	/**
	 * Both fields are public; null keys or values are accepted.
	 */
	public String m_Key;
	public String m_Value;
	
/************************************************************************
*	Constructor
*	@param _key Key for the pair
*	@param _value Value for the pair
************************************************************************/	

	public KeyValuePairSS( String _key, String _value )
	{
		m_Key = _key;
		m_Value = _value;
	}
	
}
