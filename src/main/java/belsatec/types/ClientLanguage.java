/*
 * Pairs a language description with its abbreviation; the natural order and string form use the
 * description, while the nested comparator orders by abbreviation.
 */
package belsatec.types;

import java.util.Comparator;

/**
 *	Language with description and abbreviation
 */

public class ClientLanguage implements Comparable<ClientLanguage>
{
	private String description;
	private String abbreviation;
	
	/****************************************
	 * Constructor.
	 ***************************************/
	public ClientLanguage(String description, String abbreviation)
	{
		this.description = description;
		this.abbreviation = abbreviation;		
	}
	
	/****************************************
	 * To string
	 ***************************************/
	@Override
	public String toString()
	{
		return this.getDescription();
	}
	
	/****************************************
	 * Getters
	 ***************************************/	
	public String getDescription(){return description;}
	public String getAbbreviation(){return abbreviation;}

	/****************************************
	 * Compare to
	 ***************************************/
	public int compareTo(ClientLanguage obj)
	{
		// A null argument fails this instanceof test, so it throws ClassCastException rather than
		// comparing.
		if (!(obj instanceof ClientLanguage)) 
			throw new ClassCastException();
		
		return this.description.compareTo(obj.getDescription());
	}
	
	    // Compares languages by abbreviation
    static class AbbrevationComparator implements Comparator<ClientLanguage> 
    {
        /**
         * Orders by abbreviation, so "cn" sorts before "cs"; a null abbreviation on the first
         * argument throws.
         */
        public int compare(ClientLanguage L1, ClientLanguage L2) 
        {
	        if (!(L1 instanceof ClientLanguage) || !(L2 instanceof ClientLanguage)) 
						throw new ClassCastException();
	        
	        return L1.getAbbreviation().compareTo(L2.getAbbreviation());
        }
    }

}
