package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * A person (patient, user or provider) with the attributes and addresses stored for it.
 * Attributes are PersonAttrib rows told apart by their type; a person has at most one attribute
 * of a type.
 */
public class CPerson implements Serializable, Cloneable
{
   /** Attribute: person type, e.g. 1 for a template patient. */
   public static final int AT_PERSON_TYPE = 1;
   /** Attribute: home phone. */
   public static final int AT_PHONE_HOME = 10;
   /** Attribute: work phone. */
   public static final int AT_PHONE_WORK = 11;
   /** Attribute: mobile phone. */
   public static final int AT_PHONE_MOBILE = 12;
   /** Attribute: user name of the cloud service. */
   public static final int AT_CLOUD_USER_NAME = 150;
   /** Attribute: password of the cloud service. */
   public static final int AT_CLOUD_PASSWORD = 151;
   /** Attribute: public key of the cloud service, hex. */
   public static final int AT_PUBLIC_KEY = 152;
   /** Attribute: private key of the cloud service, hex. */
   public static final int AT_PRIVATE_KEY = 154;
   /** Attribute: public key of the DDX service. */
   public static final int AT_DDX_PUBLIC_KEY = 155;
   /** Attribute: private key of the DDX service. */
   public static final int AT_DDX_PRIVATE_KEY = 156;

   /** getName order: last name first. */
   public static final int NAME_ORDER_LAST_FIRST = 0;
   /** getName order: first name first. */
   public static final int NAME_ORDER_FIRST_LAST = 1;

   /** getDispID usage: the external ID. */
   public static final int PID_EXTERNAL_ID = 0;
   /** getDispID usage: the other person ID. */
   public static final int PID_OTHER_PERSON_ID = 1;
   /** getDispID usage: the person ID given by the database. */
   public static final int PID_AUTONUMBER = 2;

   /**
    * m_Attributes and m_Addresses are never null after any constructor or setAttributes. m_Person
    * is null after the protected constructor, and the name, ID and birth date getters then throw.
    */
   protected Person m_Person;
   protected LinkedList<PersonAttrib> m_Attributes;
   protected LinkedList<Address> m_Addresses;

   /**
    * The phone number picked by getPhoneNumber; cleared by resetDefaultPhoneNumber.
    */
   private transient String m_PhoneNumber;

   protected CPerson()
   {
      m_Attributes = new LinkedList<PersonAttrib>();
      m_Addresses = new LinkedList<Address>();
   }

   /**
    * @param person the person
    * @param attributes the person's attributes; null means none
    * @param addresses the person's addresses; null means none
    */
   public CPerson(Person person, LinkedList<PersonAttrib> attributes, LinkedList<Address> addresses)
   {
      m_Person = person;
      // The given lists are kept, not copied, so later changes made through them show up here.
      m_Attributes = (attributes != null) ? attributes : new LinkedList<PersonAttrib>();
      m_Addresses = (addresses != null) ? addresses : new LinkedList<Address>();
   }

   /**
    * Shares the person, attributes and addresses of the given one.
    */
   public CPerson(CPerson cperson)
   {
      // The two objects share one set of lists, but each has its own cached phone number. An
      // attribute added through one leaves the other's cache as it was until
      // resetDefaultPhoneNumber is called.
      this(cperson.m_Person, cperson.m_Attributes, cperson.m_Addresses);
   }

   /**
    * A copy that can be changed without changing this person: the person, attributes and
    * addresses are copied, row IDs included.
    */
   @Override
   public CPerson clone()
   {
      // New rows are made so that editing the clone's attributes or addresses leaves these
      // untouched. The cached phone number is not carried over; the clone picks it again on first
      // use.
      LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
      for (PersonAttrib a : m_Attributes)
         attributes.add(new PersonAttrib(a));
      LinkedList<Address> addresses = new LinkedList<Address>();
      for (Address a : m_Addresses)
         addresses.add(new Address(a));
      return new CPerson((m_Person != null) ? new Person(m_Person) : null, attributes, addresses);
   }

   public Person getPerson()
   {
      return m_Person;
   }

   public void setPerson(Person person)
   {
      m_Person = person;
   }

   public int getPersonID()
   {
      return m_Person.getPersonID();
   }

   public void setPersonID(int personID)
   {
      m_Person.setPersonID(personID);
   }

   public String getFirstName()
   {
      return m_Person.getFirstName();
   }

   public String getLastName()
   {
      return m_Person.getLastName();
   }

   public String getTitle()
   {
      return m_Person.getTitle();
   }

   public String getGender()
   {
      return m_Person.getGender();
   }

   /**
    * @return the date of birth as yyyyMMdd, 0 when unknown
    */
   public int getBirthDateAsInt()
   {
      return m_Person.getDateOfBirth();
   }

   /**
    * @return the date of birth in the user's date format, empty when unknown
    */
   public String getBirthDate()
   {
      int date = m_Person.getDateOfBirth();
      // Both 0 and negative values count as unknown.
      return (date > 0) ? RxTimeTools.formatDate(date) : "";
   }

   /**
    * @return the age in whole years today, empty when the date of birth is unknown
    */
   public String getAge()
   {
      int date = m_Person.getDateOfBirth();
      if (date <= 0)
         return "";
      // A negative result from getAge is shown as "0".
      return String.valueOf(Math.max(0, RxTimeTools.getAge(date)));
   }

   /**
    * @param nameOrder NAME_ORDER_LAST_FIRST or NAME_ORDER_FIRST_LAST
    * @return the name in that order
    */
   public String getName(int nameOrder)
   {
      return getName(m_Person, nameOrder);
   }

   /**
    * @param person the person
    * @param nameOrder NAME_ORDER_LAST_FIRST ("Last, First") or NAME_ORDER_FIRST_LAST ("First Last")
    * @return the name in that order; empty parts are left out
    */
   public static String getName(Person person, int nameOrder)
   {
      // Null names count as empty, and both parts are trimmed. With first " A " and last "B" the
      // result is "B, A", or "A B" for NAME_ORDER_FIRST_LAST. With last null it is just "A".
      String first = (person.getFirstName() != null) ? person.getFirstName().trim() : "";
      String last = (person.getLastName() != null) ? person.getLastName().trim() : "";
      if (first.length() == 0)
         return last;
      if (last.length() == 0)
         return first;
      return (nameOrder == NAME_ORDER_FIRST_LAST) ? first + " " + last : last + ", " + first;
   }

   /**
    * @param usage PID_EXTERNAL_ID, PID_OTHER_PERSON_ID or PID_AUTONUMBER
    * @return the ID the person is shown with
    */
   public String getDispID(int usage)
   {
      String id;
      switch (usage)
      {
         case PID_OTHER_PERSON_ID:
            id = m_Person.getOtherID();
            break;
         case PID_AUTONUMBER:
            id = String.valueOf(m_Person.getPersonID());
            break;
         // PID_EXTERNAL_ID and any unknown usage value end up here.
         default:
            id = m_Person.getExternalID();
            break;
      }
      return (id != null) ? id : "";
   }

   /**
    * @return the home phone, else the mobile, else the work phone; empty when there is none
    */
   public String getPhoneNumber()
   {
      // An empty string means a search already found nothing, so the attributes are not searched
      // again until the cache is cleared. The search order is home, mobile, work. Edits made
      // directly to the list from getAttributes or to its rows do not clear the cache. The field
      // is transient, so it is picked again after deserialization.
      if (m_PhoneNumber == null)
      {
         m_PhoneNumber = "";
         for (int type : new int[] { AT_PHONE_HOME, AT_PHONE_MOBILE, AT_PHONE_WORK })
         {
            String s = getAttribString(type);
            if (s != null && s.trim().length() > 0)
            {
               m_PhoneNumber = s.trim();
               break;
            }
         }
      }
      return m_PhoneNumber;
   }

   /**
    * Makes getPhoneNumber pick the number again from the attributes.
    */
   public void resetDefaultPhoneNumber()
   {
      m_PhoneNumber = null;
   }

   /**
    * @return true when the person-type attribute has the given value
    */
   public boolean isPersonType(int type)
   {
      // Without the attribute the result is false for every type.
      PersonAttrib a = getAttrib(AT_PERSON_TYPE);
      return a != null && a.getIntValue() == type;
   }

   public LinkedList<PersonAttrib> getAttributes()
   {
      return m_Attributes;
   }

   public void setAttributes(LinkedList<PersonAttrib> attributes)
   {
      m_Attributes = (attributes != null) ? attributes : new LinkedList<PersonAttrib>();
      m_PhoneNumber = null;
   }

   /**
    * @return the attribute of the type, or null when the person has none
    */
   public PersonAttrib getAttrib(int type)
   {
      // The first match wins. addAttrib and setAttrib keep one row per type, but setAttributes
      // takes the list as given.
      for (PersonAttrib a : m_Attributes)
      {
         if (a.getAttribType() == type)
            return a;
      }
      return null;
   }

   /**
    * Adds the attribute, in place of one of the same type.
    */
   public void addAttrib(PersonAttrib attrib)
   {
      // The replaced row is dropped and the new one goes to the end of the list.
      PersonAttrib old = getAttrib(attrib.getAttribType());
      if (old != null)
         m_Attributes.remove(old);
      m_Attributes.add(attrib);
      m_PhoneNumber = null;
   }

   /**
    * @return the string value of the attribute, or null when the person has none
    */
   public String getAttribString(int type)
   {
      PersonAttrib a = getAttrib(type);
      return (a != null) ? a.getStringValue() : null;
   }

   /**
    * @return the int value of the attribute, or defaultValue when the person has none
    */
   public int getAttribInt(int type, int defaultValue)
   {
      PersonAttrib a = getAttrib(type);
      return (a != null) ? a.getIntValue() : defaultValue;
   }

   /**
    * @return the int value of the attribute, or null when the person has none
    */
   public Integer getAttribInteger(int type)
   {
      PersonAttrib a = getAttrib(type);
      return (a != null) ? Integer.valueOf(a.getIntValue()) : null;
   }

   /**
    * Sets the int value of the attribute, adding the attribute when the person has none.
    */
   public void setAttrib(int type, int value)
   {
      getOrAddAttrib(type).setIntValue(value);
   }

   /**
    * Sets the string value of the attribute, adding the attribute when the person has none.
    */
   public void setAttrib(int type, String value)
   {
      getOrAddAttrib(type).setStringValue(value);
      m_PhoneNumber = null;
   }

   private PersonAttrib getOrAddAttrib(int type)
   {
      PersonAttrib a = getAttrib(type);
      if (a == null)
      {
         a = new PersonAttrib();
         a.setAttribType(type);
         // Without a person the new row's person ID is left as PersonAttrib sets it.
         if (m_Person != null)
            a.setPersonID(m_Person.getPersonID());
         m_Attributes.add(a);
      }
      return a;
   }

   /**
    * Compares the attributes with those of another person: the same types with the same int and
    * string values.
    *
    * @param other the other person
    * @param copyIDs true to give the other person's attributes the IDs of the matching ones here,
    *        so that they update these rows when stored
    * @return true when the attributes are equal
    */
   public boolean attributesEqual(CPerson other, boolean copyIDs)
   {
      // The size check catches attributes here that the other person lacks; the loop only walks
      // the other's rows. The loop does not stop at the first difference, so with copyIDs every
      // matching row gets its IDs.
      boolean equal = m_Attributes.size() == other.m_Attributes.size();
      for (PersonAttrib theirs : other.m_Attributes)
      {
         PersonAttrib mine = getAttrib(theirs.getAttribType());
         if (mine == null)
         {
            equal = false;
            continue;
         }
         if (copyIDs)
         {
            theirs.setAttribID(mine.getAttribID());
            theirs.setHistoryID(mine.getHistoryID());
            theirs.setPersonID(mine.getPersonID());
         }
         String s1 = mine.getStringValue();
         String s2 = theirs.getStringValue();
         // Two null string values count as equal.
         if (mine.getIntValue() != theirs.getIntValue() || (s1 == null ? s2 != null : !s1.equals(s2)))
            equal = false;
      }
      return equal;
   }

   /**
    * @return true when the person or one of the attributes was changed since stored
    */
   public boolean isDirty()
   {
      // Only the person and the attributes are checked; address changes do not make the person
      // dirty. A null person does not count as dirty.
      if (m_Person != null && m_Person.isDirty())
         return true;
      for (PersonAttrib a : m_Attributes)
      {
         if (a.isDirty())
            return true;
      }
      return false;
   }

   public LinkedList<Address> getAddresses()
   {
      return m_Addresses;
   }

   /**
    * @return the address of the type (e.g. 1 home), or null when the person has none
    */
   public Address getAddress(int addressType)
   {
      for (Address a : m_Addresses)
      {
         if (a.getAddressType() == addressType)
            return a;
      }
      return null;
   }

   /**
    * Sets the address, in place of one of the same type.
    */
   public void setAddress(Address address)
   {
      Address old = getAddress(address.getAddressType());
      if (old != null)
         m_Addresses.set(m_Addresses.indexOf(old), address);
      else
         m_Addresses.add(address);
   }

   public String getCloudUserName()
   {
      return getAttribString(AT_CLOUD_USER_NAME);
   }

   public void setCloudUserName(String name)
   {
      setAttrib(AT_CLOUD_USER_NAME, name);
   }

   public String getCloudPassword()
   {
      return getAttribString(AT_CLOUD_PASSWORD);
   }

   public void setCloudPassword(String password)
   {
      setAttrib(AT_CLOUD_PASSWORD, password);
   }

   public String getPublicKey()
   {
      return getAttribString(AT_PUBLIC_KEY);
   }

   public void setPublicKey(String key)
   {
      setAttrib(AT_PUBLIC_KEY, key);
   }

   public String getPrivateKey()
   {
      return getAttribString(AT_PRIVATE_KEY);
   }

   public void setPrivateKey(String key)
   {
      setAttrib(AT_PRIVATE_KEY, key);
   }

   public String getDDXPublicKey()
   {
      return getAttribString(AT_DDX_PUBLIC_KEY);
   }

   public void setDDXPublicKey(String key)
   {
      setAttrib(AT_DDX_PUBLIC_KEY, key);
   }

   public String getDDXPrivateKey()
   {
      return getAttribString(AT_DDX_PRIVATE_KEY);
   }

   public void setDDXPrivateKey(String key)
   {
      setAttrib(AT_DDX_PRIVATE_KEY, key);
   }
}
