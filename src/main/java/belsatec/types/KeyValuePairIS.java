package belsatec.types;

/***************************************************************************
*	Class for (key, value) pairs of
*		Integer : String
*	Their fields are publicly accessible.
***************************************************************************/

public class KeyValuePairIS 
{
	/**
	 * Both fields are public and can be changed after construction.
	 */
	public int m_Key;
	public String m_Value;
	
/************************************************************************
*	Constructor
*	@param _key Key for the pair
*	@param _value Value for the pair
************************************************************************/	

		public KeyValuePairIS( int _key, String _value )
		{
			m_Key = _key;
			m_Value = _value;
		}
	
	
}
