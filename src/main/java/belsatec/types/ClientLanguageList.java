/*
 * Builds a fixed list of 25 languages in the constructor, English first, each pairing an AdmText
 * description with an abbreviation. sortLanguageList sorts that same list in place, by description
 * or by abbreviation, and returns it, so getLanguageList reflects whatever order the last sort
 * left.
 */
package belsatec.types;

import java.util.ArrayList;
import java.util.Collections;

import belsatec.res.AdmText;

public class ClientLanguageList 
{
	/**
	 * Both methods hand out this list itself, so a caller's changes alter the stored list.
	 */
	ArrayList<ClientLanguage> m_LanguageList = new ArrayList<ClientLanguage>();

	public ClientLanguageList()
	{
		m_LanguageList.add( new ClientLanguage(AdmText.L_ENGLISH, "en") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_SIMPL_CHINESE, "cn") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_TRAD_CHINESE, "zh") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_CZECH, "cs") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_DANISH, "da") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_DUTCH, "nl") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_ESTONIAN, "et") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_FINNISH, "fi") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_FRENCH, "fr") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_GERMAN, "de") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_HUNGARIAN, "hu") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_ITALIAN, "it") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_JAPAN, "jp") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_KOREAN, "ko") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_LITHUANIAN, "lt") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_NORWEGIAN, "no") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_POLISH, "pl") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_PORTUGUESE, "pt") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_ROMANIAN, "ro") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_RUSSIAN, "ru") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_SLOVAK, "sk") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_SPANISH, "es") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_SWEDISH, "sv") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_TURKISH, "tr") );
		m_LanguageList.add( new ClientLanguage(AdmText.L_UKRAINIAN, "uk") );		
	}
	
	/****************************************************************************
	 * Sort Language List
	 ***************************************************************************/
	public ArrayList<ClientLanguage> sortLanguageList(boolean bByDescription)
	{
		// Sorting in place changes the order for later calls as well; by abbreviation the result
		// starts with "cn" and ends with "zh".
		if(bByDescription)
			Collections.sort(m_LanguageList);
		else
			Collections.sort(m_LanguageList, new ClientLanguage.AbbrevationComparator());
		return m_LanguageList;
	}

	/****************************************************************************
	 * Getters
	 ***************************************************************************/	
	public ArrayList<ClientLanguage> getLanguageList() {return m_LanguageList;}
}
