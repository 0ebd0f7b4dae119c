package vallanix.tools;

import java.awt.Component;
import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Static general methods regarding persons.
 *
 */
public class ResTools {

    /**
     * Prevent instantiation.
     */
    private ResTools() {
        super();
    }

	/**
	 * Searches for person using given id.
	 *
	 * @param resManager ResManager
	 * @param sid String: id to search for
	 * @return PersonList; the persons found with the given id, deleted
	 *         ones left out unless all of them are deleted. If the
	 *         search fails then null is returned.
	 */
    public static LinkedList<Person> findPersonByID(IResourceProxy resManager, String sid) {
        Person pers = new Person();
        //setting 52 selects which id field is searched
        int idType = RxSettings.getGN(52, 0);
        // If sid does not parse as an integer, the failure is only logged and the search runs with
        // person id 0.
        if (idType == 2) {
            int gn = 0;
            try {
                gn = Integer.parseInt(sid.trim());
            } catch (NumberFormatException exc) {
                RxLogWriter.writeLogMsg("ResTools: findPersonByID: invalid input parameter: sid = " + sid); 
            }
        	pers.setPersonID(gn);
        } else if (idType == 1) {
            pers.setOtherID(sid);
        } else {
            pers.setExternalID(sid);
        }
        LinkedList<Person> resultList = null;
        try {
        	resultList = resManager.selectPerson(pers);
        	LinkedList<Person> resultList2 = new LinkedList<Person>();
	        if (resultList != null) {
	        	for (Person pers2 : resultList) {
	                //check if it's a deleted patient
	                if (! isPatientDeleted(resManager, pers2.getPersonID()))	{
	                	resultList2.add(pers2);
	                }
	        	}
	        }
	        // When every match is marked deleted, the unfiltered list is returned as is. Callers
	        // therefore get deleted persons only if no live one exists. An empty list from
	        // selectPerson is returned as empty, not null.
	        if (resultList2.size() > 0) {
	        	resultList = resultList2;
	        }
        } catch (Exception exc) {
            RxLogWriter.writeLogMsg("ResTools: findPersonByID: selectPerson: ", exc); 
        }
        // This is null only if selectPerson returned null or threw. The exception is logged and
        // not rethrown.
        return resultList;
    }  
    
	/**
	 * Searches for person using given external/other id's.
	 *
	 * @param resManager ResManager
	 * @param aExtID String: external id to search for
	 * @param aOtherID String: other id to search for
	 * @return PersonList; Does it find one or several persons with
	 *         the correct external id. If no such one was found then null
	 *         is returned.
	 * @throws Exception
	 */
    public static LinkedList<Person> findPersonByExtID(IResourceProxy resManager, 
    		String aExtID, String aOtherID) throws Exception {
        Person pers = new Person();
        boolean oneSpecified = false;
        if (aExtID != null && aExtID.length() > 0) {
            pers.setExternalID(aExtID);
            oneSpecified = true;
        }
        if (aOtherID != null && aOtherID.length() > 0) {
            pers.setOtherID(aOtherID);
            oneSpecified = true;
        }
        // With neither id given, the search would have no criteria, so no lookup is made and null
        // is returned.
        if (! oneSpecified) {
        	return null;
        }
        LinkedList<Person> resultList = resManager.selectPerson(pers);
        if (resultList != null && resultList.isEmpty()) {
        	resultList = null;
        }
        LinkedList<Person> resultList2 = new LinkedList<Person>();
        if (resultList != null) {
        	for (Person pers2 : resultList) {
                //check if it's a deleted patient
                if (! isPatientDeleted(resManager, pers2.getPersonID()))	{
                	resultList2.add(pers2);
                }
        	}
        }
        // Unlike findPersonByID, an all-deleted result yields null here rather than the deleted
        // entries.
        if (! resultList2.isEmpty()) {
        	resultList = resultList2;
        } else {
        	resultList = null;
        }
        return resultList;
    }

	/**
	 * Searches for persons with the same first name, last name and date of birth.
	 *
	 * @param resManager ResManager
	 * @param pers Person, which contains properties to search for
	 * @return PersonList; Does it find one or several persons. If no such
	 *         one was found then null is returned.
	 * @throws Exception
	 */
    public static LinkedList<Person> findPersonByNameAndBirthDate(IResourceProxy resManager, Person pers) 
    		throws Exception {
        // All three key fields are required. A date of birth of 0 is treated as unset, and no
        // search is done.
        if (pers.getFirstName() == null || pers.getLastName() == null ||
        		pers.getDateOfBirth() == 0) {
        	return null;
        }
        Person pers2 = new Person();
        pers2.setFirstName(pers.getFirstName());
        // Optional name parts are copied only when present. A null is left unset, so it does not
        // narrow the search.
        if (pers.getSecondName() != null) {
            pers2.setSecondName(pers.getSecondName());
        }
        if (pers.getThirdName() != null) { 
            pers2.setThirdName(pers.getThirdName());
        }
        pers2.setLastName(pers.getLastName());
        pers2.setDateOfBirth(pers.getDateOfBirth());
        LinkedList<Person> resultList = resManager.selectPerson(pers2);
        if (resultList != null && resultList.size() == 0) {
        	resultList = null;
        }
        LinkedList<Person> resultList2 = new LinkedList<Person>();
        if (resultList != null) {
        	for (Person pers3 : resultList) {
                //check if it's a deleted patient
                if (! isPatientDeleted(resManager, pers3.getPersonID()))	{
                	resultList2.add(pers3);
                }
        	}
        }
        if (! resultList2.isEmpty()) {
        	resultList = resultList2;
        } else {
        	resultList = null;
        }
        return resultList;
    }

    
	/**
	 * Checks if patient does already exist.
	 *
	 * @param component parent component of the popup
	 * @param resManager ResManager
	 * @param pers Person
	 * @return true, if already exists
	 */
	public static boolean personExists(Component component, IResourceProxy resManager,
			Person pers) {
		return personExists(component, resManager, pers, true);
	}
	
    /**
	 * Checks if patient does already exist.
	 *
	 * @param component parent component of the popup
	 * @param resManager ResManager
	 * @param pers Person
	 * @param showDialog boolean, if popup dialog shall be shown
	 * @return boolean
	 */
	public static boolean personExists(Component component, IResourceProxy resManager,
	        Person pers, boolean showDialog) {
		try {
			LinkedList<Person> pList = findPersonByExtID(resManager, 
					pers.getExternalID(), pers.getOtherID());
			// A match on external or other id counts as an existing patient without asking the
			// user. The warning dialog is only informational, and true is returned either way.
			if (pList != null) {
				boolean found2 = false;
	        	for (Person pers3 : pList) {
	        		//check if not deleted
	                if (! ResTools.isPatientDeleted(resManager, pers3.getPersonID()))	{
	                	found2 = true;
	                	break;
	                }
	        	}
	        	if (found2) {
		        	String title = ResResource.T_PERSON_EXISTS;
		        	if (showDialog) {
			        	JOptionPane.showMessageDialog(component,
			        			ResResource.E_PERSON_EXISTS, title,
			        			JOptionPane.WARNING_MESSAGE);
		        	}
		            return true; //patient exists
	        	} else {
	        		return false; //patient does not exist
	        	}
			} else {
				//check by name and date of birth
				pList = ResTools.findPersonByNameAndBirthDate(resManager, pers);
				if (pList == null) {
					return false; //patient does not exist
				} else {
					pers = pList.get(0);
					String extID = pers.getExternalID(); 
        			if (extID == null || extID.length() == 0) {
        				// Falls back to the internal person id when the match has no external id,
        				// so the dialog always names some id.
        				extID = Integer.toString(pers.getPersonID());
        			}
        			String title = ResResource.T_PERSON_EXISTS;
		            if (! showDialog) {
		            	return true; //patient exists
		            }
		            int n = JOptionPane.showConfirmDialog(
		            		component, 
		            		(ResResource.QMSG_PERSON_EXISTS_1 + "\n") +
		            		(ResResource.QMSG_PERSON_EXISTS_2 + extID + "\n") + 
		            		ResResource.QMSG_PERSON_EXISTS_3 + "\n",
		            		title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		            if (n != JOptionPane.YES_OPTION) {
		            	return true; //abort storing
		            } else {
		            	return false; //proceed
		            }
				}
			}
        } catch (Exception exc) {
        	String title = RxText.T_ERR_DB;
        	JOptionPane.showMessageDialog(component,
        			exc.getMessage(), title,
        			JOptionPane.ERROR_MESSAGE);
            return true; //patient exists
        }
     }

    
	/**
	 * Checks if patient is inactivated.
	 * 
	 * @param resManager ResManager
	 * @param pid the patient id to check
	 * @return true, if patient is inactivated 
	 */
	public static boolean isPatientInactivated(IResourceProxy resManager, 
			int pid) {	
		//check if inactivated
        try {
        	PersonAttrib pa = new PersonAttrib();
        	pa.setPersonID(pid);
        	pa.setAttribType(CPerson.AT_PERSON_TYPE);
        	pa.setStatus(5);
        	LinkedList<PersonAttrib> aList = 
        			resManager.selectPersonAttrib(pa);
        	// Any attribute row of type 1 with status 5 counts as inactivated. A lookup failure
        	// counts as not inactivated.
        	if (aList == null || aList.size() == 0) {
                return false; 
        	}
        	return true;
        } catch (Exception exc2) {
        	return false;
        }
    }	
	
	/**
	 * Checks if patient is deleted.
	 * 
	 * @param resManager ResManager
	 * @param pid the patient id to check
	 * @return true, if patient is marked deleted 
	 */
	public static boolean isPatientDeleted(IResourceProxy resManager, 
			int pid) {	
		//check if marked deleted
        try {
        	PersonAttrib pa = new PersonAttrib();
        	pa.setPersonID(pid);
        	pa.setAttribType(CPerson.AT_PERSON_TYPE);
        	pa.setStatus(3);
        	LinkedList<PersonAttrib> aList = 
        			resManager.selectPersonAttrib(pa);
        	// Same check as isPatientInactivated, but with status 3. A lookup failure counts as
        	// not deleted, so search results are kept when the attribute query fails.
        	if (aList == null || aList.size() == 0) {
                return false; 
        	}
        	return true;
        } catch (Exception exc2) {
        	return false;
        }
    }	

	/**
	 * Compares two persons by name and birth date.
	 * 
	 * @param pers1
	 * @param pers2
	 * @return true if matches
	 */
	public static boolean matchesByNameAndBirthDate(Person pers1, Person pers2) {
		//last and first name
        String firstName1 = pers1.getLastName();
        String firstName2 = pers1.getFirstName();
        String firstName1b = pers2.getLastName();
        String firstName2b = pers2.getFirstName();
        // Missing names compare as empty strings, so two persons both lacking a name match on that
        // field.
        if (firstName1 == null) {firstName1 = "";}
        if (firstName2 == null) {firstName2 = "";}
        if (firstName1b == null) {firstName1b = "";}
        if (firstName2b == null) {firstName2b = "";}
        if (! firstName1.equals(firstName1b)) { 
        	return false; 
        }
        if (! firstName2.equals(firstName2b)) { 
        	return false; 
        }
        //date of birth
        if (pers1.getDateOfBirth() != pers2.getDateOfBirth()) {
            return false;
        }
        return true;
	}
    
	/**
	 * Compares two persons by name and date of birth.
	 * 
	 * @param pers1
	 * @param pers2
	 * @return number of fields matching
	 */
	public static int numMatchingFields(Person pers1, Person pers2) { 
		int score = 0;
		//first and last name
        String firstName1 = pers1.getLastName();
        String firstName2 = pers1.getFirstName();
        String firstName1b = pers2.getLastName();
        String firstName2b = pers2.getFirstName();
        if (firstName1 == null) {firstName1 = "";}
        if (firstName2 == null) {firstName2 = "";}
        if (firstName1b == null) {firstName1b = "";}
        if (firstName2b == null) {firstName2b = "";}
        if (firstName1.equals(firstName1b)) { 
        	++score;
        }
        if (firstName2.equals(firstName2b)) { 
        	++score;
        }
        //date of birth
        if (pers1.getDateOfBirth() == pers2.getDateOfBirth() && pers1.getDateOfBirth() > 0) {
            ++score;
        }
        return score;
	}

	/**
	 * Finds the person in the list matching best by name and date of birth.
	 * 
	 * @param pers person to compare with
	 * @param pList candidates
	 * @return best match with at least two matching fields, or null
	 */
	public static Person findBestMatch(Person pers, LinkedList<Person> pList) {
		int bestScore = 0;
		Person best = null;
		for (Person pers2 : pList) {
			int score = numMatchingFields(pers, pers2);
			// A candidate needs at least two of the three fields. On a tie the earlier candidate
			// in the list is kept. An empty list returns null.
			if (score > 1 && score > bestScore) {
				bestScore = score;
				best = pers2;
			}
		}
		return best;
	}
    
	/**
	 * Assigns both primary and secondary providers to each patient.
	 * 
	 * @param patients
	 * @param providers
	 */
	public static void setProvidersToPatients(AbstractList<CPatient> patients, 
			AbstractList<CUser> providers) {
		if (providers == null || providers.isEmpty()) {
			return;
		}
		// A primary assignment wins over a secondary one for the same provider. If several
		// providers are primary, the last one in the list is set.
		for (CPatient pat3 : patients) {
			int id3 = pat3.getPersonID();
			for (CUser prov : providers) {
				if (prov.isAssignedTo(id3, true)) { 
					pat3.setProvider(prov.getCPerson());
				} else if (prov.isAssignedTo(id3, false)) { 
					pat3.addSecondaryProvider(prov.getCPerson());
				}
			}
		}
	}      

	/**
	 * Removes not owned patients from the given list. Ownership is represented
	 * as:<br> 1) not assigned<br>2) as creator
	 * 
	 * @param user CUser current user
	 * @param patients AbstractList<CPatient> 
	 */
	public static void removeNotOwned(CUser user,
			AbstractList<CPatient> patients) {
		boolean done = false;
		boolean declined = false;
		// Removes one patient per pass and restarts the scan. This avoids modifying the list while
		// iterating it, at the cost of one pass per removal.
		while (! done) {
			CPatient pat3b = null;
			for (CPatient pat3 : patients) {
				//check if not creator
				Integer creatorInt = pat3.getAttribInteger(32);
				// Patients whose attribute 32 holds a non-zero value are always kept.
				if (creatorInt != null && creatorInt.intValue() != 0) {
					continue;
				}
		        //check if user is not assigned to this patient
		        if (! user.isAssignedTo(pat3.getPersonID(), declined)) {
		        	pat3b = pat3;
		        	break;
		        }
			}
			if (pat3b != null) {
				patients.remove(pat3b);
			} else {
				done = true;
			}
		}
	}
	
	/**
     * Re-activates an inactivated patient by switching its status attribute
     * to active.
     * 
     * @param resManager ResManager 
     * @param pid
     * @param uid user id
     * @return boolean; true if success
     */
	public static boolean reactivatePatient(IResourceProxy resManager, 
			int pid, int uid) {	
		try {
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(pid);
			pa.setAttribType(CPerson.AT_PERSON_TYPE);
			pa.setStatus(5);
            LinkedList<PersonAttrib> aList = 
            		resManager.selectPersonAttrib(pa);
            if (aList == null || aList.size() == 0) {
                return false;
            }
            // Only the first matching status attribute is switched. Any further rows with the same
            // status stay as they are.
            pa = aList.getFirst();
            if (pa == null) {
                return false;
            }
            // pa2 starts as a copy of the found row and becomes the new state, active with value
            // 1. pa identifies the row to be replaced.
            PersonAttrib pa2 = new PersonAttrib(pa);
            pa2.setAttribType(CPerson.AT_PERSON_TYPE);
            pa2.setStatus(1);
            pa2.setIntValue(1);
    		pa.setUpdatedBy(uid);
            resManager.updatePersonAttrib(pa, pa2);
        } catch (Exception exc2) {
        	return false;
        }
        return true;
    }
	
	/**
     * Un-deletes a patient by switching its status attribute to active.
     * 
     * @param resManager ResManager 
     * @param pid
     * @param uid user id
     * @return boolean; true if success
     */
	public static boolean undeletePatient(IResourceProxy resManager, 
			int pid, int uid) {	
		try {
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(pid);
			pa.setAttribType(CPerson.AT_PERSON_TYPE);
			pa.setStatus(3);
            LinkedList<PersonAttrib> aList = resManager.selectPersonAttrib(pa);
            if (aList == null || aList.size() == 0) {
                return false;
            }
            pa = aList.getFirst();
            if (pa == null) {
                return false;
            }
            //Switch the properties:
            PersonAttrib pa2 = new PersonAttrib(pa);
            pa2.setAttribType(CPerson.AT_PERSON_TYPE);
            pa2.setStatus(1);
            pa2.setIntValue(1);
   			pa.setUpdatedBy(uid);
            resManager.updatePersonAttrib(pa, pa2);
        } catch (Exception exc2) {
        	return false;
        }
        return true;
    }
	
	/**
	 * Checks if a Swedish social security number has correct format.
	 * @param pnr Swedish social security number
	 * @return mod10-check; true, if ok
	 */
	public static boolean checkSwedishSocSecNum(String pnr) {
        // The length check runs before dashes are stripped. A 12-digit number with century, such
        // as "198112189876", passes. So does "19811218-9876". The 10-digit short form is rejected
        // before any parsing.
        if (pnr == null || pnr.length() < 12) {
            return false;
        }
        boolean result = false;
        try {
            pnr = pnr.replace("-", "");
            // This drops the two century digits and keeps the ten digits from the year onward. If
            // the input is shorter than 12 after dashes are removed, substring throws, and the
            // catch below turns that into false.
            pnr = pnr.substring(2, 12);
            // The first nine digits are weighted and the tenth is the check digit. With
            // "8112189876" the base is "811218987" and the check digit is 6.
            String base = pnr.substring(0, 9);
            int cDgt = strToInt(pnr.substring(9, 10));
            if (cDgt < 0) {
                return false;
            }
            int dgtsum = 0;
            boolean alt = true;
            for (int i = 0; i < base.length(); i++) {
                int nm = strToInt(base.substring(i, i + 1));
                if (nm < 0) {
                    return false;
                }
                int sum = 0;
                // Digits at even positions (0, 2, 4, ...) are doubled, starting with the first.
                // Two-digit products are folded to their digit sum, so 9 becomes 18 and then 9.
                if (alt) {
                    sum = addNumbersTogether(nm * 2);
                } else {
                    sum = nm;
                }
                dgtsum = dgtsum + sum;
                alt = alt == false;
            }
            // The check digit is whatever brings the sum up to the next multiple of ten. For the
            // base above, the terms are 7+1+2+2+2+8+9+8+5 = 44, so rem is 4, s is 6, and the check
            // passes. A sum ending in 0 requires check digit 0.
            int rem = dgtsum % 10;
            int s = 0;
            if (rem != 0) {
                s = 10 - rem;
            }
            if (s == cDgt) {
                result = true;
            }
        } catch (Exception exc) {
            RxLogWriter.writeLogMsg("ResTools: checkSwedishSocSecNum: ", exc); 
        }
        return result;
    }

    /**
     * Returns -1 for anything that does not parse. Callers treat a negative result as a non-digit.
     */
    private static int strToInt(String str) {
        int i = -1;
        try {
            i = Integer.parseInt(str);
        } catch (NumberFormatException exc) {
            // not a digit, -1 is returned
        }
        return i;
    }
    
    /**
     * Sums the tens and units digits. This only holds for n up to 99, which covers doubled single
     * digits (at most 18).
     */
    private static int addNumbersTogether(int n) {
        n = (n / 10) + (n % 10);
        return n;
    }


}
