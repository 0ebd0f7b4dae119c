package ralradex.tools;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains String helper methods
 */
public class StrTools {
	
	// private constructor to avoid instantiation
	private StrTools(){
		
	}
	
	
	/**
	 * Separates arguments from String and places them as String array in
	 * same order as came from String.
	 * Works similar to args[] in main(). Takes into account args surrounded with
	 * "" (Hipsu).
	 * @param strArg
	 * @return	String array with arguments
	 */
	public static String[] parseArgArrayFromString(String strArg){
		// Splits on single spaces only, so two spaces in a row give an empty argument. An argument
		// holding an odd number of quote chars opens a group, and the next one with an odd count
		// closes it. The quote chars stay in the result. For example, a "b c" d gives [a, "b c",
		// d].
		LinkedList<String> argList = new LinkedList<String>();
		String args[] = strArg.split(" ");
		boolean isOpen = false;		// if hipsu was opened
		boolean notEqual;
		String openArg = null;
		
		for (String arg : args) {
			int hipsuCount = 0;
			for ( int i = 0; i < arg.length(); i ++){
				char c = arg.charAt(i);
				if ( c == '"')
					hipsuCount++;
			}
			// Only the parity of quotes matters, so a token with two quotes, like "x", is kept as
			// one plain argument.
			notEqual = hipsuCount%2==1;
			if (isOpen) {
				// Tokens inside an open group are joined back with the single space that split()
				// removed.
				openArg += " "+arg;
				if (notEqual) {
					argList.add(openArg);
					isOpen = false;
					openArg = null;
				}
				continue;
			}
			else {
				if (notEqual) {
					openArg = arg;
					isOpen = true;
					continue;
				}
			}
			// A group still open when the input ends is dropped, so an unmatched quote loses the
			// text after it.
			argList.add(arg);
		}
		
		String[] argArray = new String[argList.size()];
		int i = 0;
		for (String arg : argList) {
			argArray[i] = arg;
			i++;
		}
		
		return argArray;
	}
	
	
	
	
	/**
	 * Returns the text between the first match of one separator and the next match of another,
	 * e.g. "PmIntraCam_1234.png" with "_" and "\\." gives "1234".
	 * @param str text to search
	 * @param startSep regular expression of the separator before the text
	 * @param endSep regular expression of the separator after the text
	 * @return the text between the separators, or null if either separator is not found
	 */
	public static String getSubStringBetweenSeps(String str, String startSep, String endSep) {
		if (str == null)
			return null;
		Matcher start = Pattern.compile(startSep).matcher(str);
		if (!start.find())
			return null;
		Matcher end = Pattern.compile(endSep).matcher(str);
		if (!end.find(start.end()))
			return null;
		return str.substring(start.end(), end.start());
	}
	
	
	/**
	 * Translate pattern to RegExp.
	 * Used for example when making pattern from SQL LIKE command
	 * @param thePattern
	 * @return
	 */
	public static String makeRegExp(String thePattern) {
		// Maps ? and _ to one char and * and % to any run. Only . ( and ) are escaped, so other
		// regex metachars in the pattern keep their regex meaning.
		int plen, ch;
		String buffer = "";
		for(plen=thePattern.length(), ch=0; ch < plen; ch++) {
			switch(thePattern.charAt(ch)) {
			// Check if character is a special case
			case '?':
			case '_':
				buffer += '.';
				break;
			case '*':
			case '%':
				buffer += ".*";
				break;
			case '.': buffer += "\\.";
					  break;
			case '(': buffer += "\\(";
					  break;
			case ')': buffer += "\\)";
					  break;
			// The ^ anchor is added only when the first char is not one of the special cases
			// above, so a pattern starting with % or ? gets no start anchor. No end anchor is ever
			// added.
			default: if(ch == 0)	buffer += '^';
					 buffer += thePattern.charAt(ch);
					 break; // Not a special case
			}
		}
		
		
		return buffer;
	}
	
	
	
	
	
	/**
	 * Adds leading char to String so that total length is at least specified length.
	 * If String already longer returns same String
	 * @param str	String to add to
	 * @param c 			char that is added
	 * @param nMinLen	minimum length
	 * @return
	 */
	public static String addLeadingChars(String str, char c, int nMinLen) {
		int nInd = 0;
		int nLen = str.length();
		// May be zero or negative. Padding is then skipped and the same String instance is
		// returned.
		int nDiff = nMinLen - nLen;
		
		// The result is exactly nMinLen long: nDiff pad chars and then the original text. For
		// example, "7" with nMinLen 3 and '0' gives "007".
		if (nLen < nMinLen) {
			char[] carr = new char[nMinLen];
			int n;
			
			for (n = 0; n < nDiff; n++)
				carr[nInd++] = c;
			
			for (n = 0; n < nLen; n++) 
				carr[nInd++] = str.charAt(n);
			
			str = new String(carr);
		}
		return str;
	}
	
	
	/**
	 * Adds trailing char to String so that total length is at least specified length.
	 * If String already longer returns same String
	 * @param str	String to add to
	 * @param c 			char that is added
	 * @param nMinLen	minimum length
	 * @return
	 */
	public static String addTrailingChars(String str, char c, int nMinLen) {
		int nLen = str.length();
		
		if (nLen < nMinLen) {
			char[] carr = new char[nMinLen];
			int n;
			
			// For example, "ab" with nMinLen 4 and '-' gives "ab--".
			for (n = 0; n < nMinLen; n++) {
				if (n < nLen)
					carr[n] = str.charAt(n);
				else
					carr[n] = c;
			}
			
			str = new String(carr);
		}
		return str;
	}
	
	
	/**
	 * Add leading zeros to String so that total length is at least specified length.
	 * If String already longer returns same String
	 * @param str	String to add zeros
	 * @param nMinLen	minimum length
	 * @return
	 */
	public static String addLeadingZeros( String str, int nMinLen) {
		char c = '0';
		return addLeadingChars( str, c, nMinLen);
	}
  
  
	/**
	 * Returns <small></small> HTML presentation of a string
	 * @param str
	 * @return
	 */
  public static String getSmallString(String str){
  	return "<html><small>"+str+"</small></html>";
  }
  
	
	/**
	 * Returns <b></b> HTML presentation of a string
	 * @param str
	 * @return
	 */
	public static String getBoldString(String str){
		// Unlike getSmallString, this opens a body tag and does not close it.
		return "<html><body><b>"+str+"</b></html>";
	}
  
	
	/**
	 * When you wish that a string only takes two lines
	 * @param str1
	 * @param str2
	 * @return
	 */
  public static String getTwoLineString(String str1, String str2) {
  	return "<html><center>"+str1+"<br>"+str2+"</center></html>";
  }
  

  /**
   * Returns an underlined blue HTML format of a string
   * @param str
   * @return
   */
  public static String getLinkString(String str) {
  	return "<font color=blue style=\"text-decoration:underline\">" +
  	"<a>" +
  	str + "</a></font></style>";
  }
  

  /**
   * Returns an HTML link of a string
   * with specified URL
   * @param str
   * @param ref
   * @return
   */
  public static String getLinkString(String str, String ref) {
  	return "<a href='"+ref+"'>"+
  	str + "</a>";
  }
  
  
  // tags
  /**
   * Removes all tags (HTML and [ ] tags) from string
   * @param s	string to remove from
   * @return		new string without any tags
   */
  public static String stripTags( String s){
  	return stripTags( s, true);
  }
  
  /**
   * Removes all tags (HTML and [ ] tags) from string
   * Also adds a white space where tags where removed.
   * If stripHTML -parameter is false, doesn't strip HTML tags (<p>, <li> etc)
   * @param s							string to remove from
   * @param stripHTML			whether to remove HTML tags or not
   * @return
   */
  public static String stripTags( String s, boolean stripHTML) {
  	// Bracket tags nest, so "[a[b]c]" is removed whole. An unclosed [ or < removes everything to
  	// the end. Newlines outside tags are also dropped. A space replaces a tag only when text
  	// touches it on both sides.
  	if (s == null)
  		return null;
  	
  	String d = "";
  	boolean addwhite = false;
  	
  	for ( int i = 0; i < s.length(); i++) {
  		if ( s.charAt( i) == '[') {
  			// remove any tag of type [[ ]]
  			if ( i > 0 && !Character.isWhitespace( s.charAt( i - 1)))
  				addwhite = true;
  			else
  				addwhite = false;
  			
  			int inner = 1;
  			
  			// Scans forward to the ] that brings the nesting depth back to zero. After the loop, i
  			// sits on that ] (or past the end), and the outer i++ moves past it.
  			if (i>=0 && i + 1 < s.length()) {
  				do {
  					++i;
  					if ( i >= s.length()) {
  						break;
  					}
  					if (s.charAt( i) == '[')
  						inner++;
  					if (s.charAt( i) == ']')
  						inner--;
  				} while (i < s.length() && !(s.charAt( i) == ']' && inner <= 0));
  			}
  			if ( addwhite && i < s.length() - 1 && !Character.isWhitespace( s.charAt( i + 1)) &&
  					s.charAt( i + 1) != '[' && s.charAt( i + 1) != '<')
  				d += " ";
  		}
  		else if ( s.charAt( i) == '<' && stripHTML) {
  			// remove any tag of type < >
  			if ( i > 0 && !Character.isWhitespace( s.charAt( i - 1)))
  				addwhite = true;
  			else
  				addwhite = false;
  			
  			// HTML tags do not nest. The scan stops at the first >.
  			do {
  				i++;
  			} while ( i < s.length() && s.charAt( i) != '>');
  			if ( addwhite && i < s.length() - 1 && !Character.isWhitespace( s.charAt( i + 1)) &&
  					s.charAt( i + 1) != '[' && s.charAt( i + 1) != '<')
  				d += " ";
  		}
  		else {
  			if (s.charAt( i) != '\n') {
  				d += s.charAt( i);
  			}
  		}
  	}
  	return d;
  }
  
  
  /**
   * left trim
   * @param source
   * @return
   */
  public static String ltrimS(String source) { 
  	return source.replaceAll("^\\s+", ""); 
  }
  
  /**
   * Right trim
   * @param source
   * @return
   */
  public static String rtrimS(String source) { 
  	return source.replaceAll("\\s+$", ""); 
  }
  
	/**
   * Internal trim()
   * @param source
   * @return
   */
  public static String itrimS(String source) { 
  	// Collapses runs of two or more whitespace chars between word characters into one space. Runs
  	// next to punctuation are left as they are.
  	return source.replaceAll("\\b\\s{2,}\\b", " "); 
  }
  
	/**
   * two sided trim
   * @param source
   * @return
   */
  public static String trimS(String source) { 
  	// Ends are trimmed first, so the inner collapse does not act on leading or trailing runs.
  	return itrimS(ltrimS(rtrimS(source)));
  }
  
  
  public static String lrtrimS(String source) { 
  	return ltrimS(rtrimS(source)); 
  }
  
  // utils

  /**
   * Formats a string to specified case.
   * 1 = first letter of each word upper case, 2 = upper case, 3 = lower case,
   * any other value leaves the string unchanged.
   * @param str
   * @param format
   * @return
   */
  public static String formatStringCase(String str, int format){
  	if (format == 2)
  		str = str.toUpperCase();
  	else if (format == 3)
  		str = str.toLowerCase();
  	else if (format == 1) {
  		// Lowercases first, so only the first letter of each space-separated word stays upper
  		// case. For example, "hELLO wORLD" gives "Hello World". Tabs and other whitespace do not
  		// start a word.
  		str = str.toLowerCase();
  		char[] carr = str.toCharArray();
  		for (int i = 0; i < carr.length; i++) {
  			if (i == 0 || (i > 0 && carr[i-1] == ' '))
  				carr[i] = Character.toUpperCase(carr[i]);
  		}
  		str = new String(carr);
  	}
  	return str;
  }
  
  private static int GREATER = 1;
  private static int LESS = -1;
  
  /**
   * Returns a negative value, zero or a positive value depending on whether the left operand is less than, equal to, or greater than the given object.
   * Safe to nulls
   * @param left
   * @param right
   * @return
   */
  public static int safeCompare(Comparable left, Comparable right) {
  	// Null sorts before any non-null value, and two nulls are equal.
  	if (left == null) {
  		if (right != null) {
  			return LESS; 
  		} else {
  			return 0;
  		}
  	} else {
  		if (right == null) {
  			return GREATER;
  		} else {
  			return left.compareTo(right);
  		}
  	}
  }
  
  /**
   * Returns a negative value, zero or a positive value depending on whether the left operand is less than, equal to, or greater than the given object.
   * Safe to nulls and case-insensitive
   * @param left
   * @param right
   * @return
   */
  public static int safeCompareCI(Comparable left, Comparable right) {
  	if (left == null) {
  		if (right != null) {
  			return LESS; 
  		} else {
  			return 0;
  		}
  	} else {
  		if (right == null) {
  			return GREATER;
  		} else {
  			// Case is ignored only when both values are Strings. Otherwise the natural order is
  			// used.
  			if (left instanceof String && right instanceof String) {
  				return ((String)left).toLowerCase().compareTo(((String)right).toLowerCase());
  			}
  			return left.compareTo(right);
  		}
  	}
  }
  
  /**
   * Compares two strings, safe to nulls (null sorts first).
   * @param left
   * @param right
   * @param ignoreCase true to compare case-insensitively
   * @return a negative value, zero or a positive value as left is less than, equal to or greater than right
   */
  public static int safeCompareStrings(String left, String right, boolean ignoreCase) {
  	return ignoreCase ? safeCompareCI(left, right) : safeCompare(left, right);
  }
  
  /**
   * Returns a negative value, zero or a positive value depending on whether the left operand is less than, equal to, or greater than the given object.
   * Tries to treat values as positive integers first. If fails, treats as Strings. Numbers are sorted before non-numbers.
   * Safe to nulls
   * @param left
   * @param right
   * @return
   */
  public static int safeCompareAsIntegers(String left, String right) {
  	if (left == null) {
  		if (right != null) {
  			return LESS; 
  		} else {
  			return 0;
  		}
  	} else {
  		if (right == null) {
  			return GREATER;
  		} else {
  			
  			// A string that does not parse, a negative number and zero all keep a value of 0 or
  			// less. These fall through to plain String comparison. Only positive integers are
  			// ordered numerically.
  			int nLeft = -1;
  			try {
  				nLeft = Integer.parseInt(left);
  			} catch (NumberFormatException e) {
				}
  			int nRight = -1;
  			try {
  				nRight = Integer.parseInt(right);
  			} catch (NumberFormatException e) {
				}
  			
  			// Positive numbers sort before everything else. For example, "*" comes after "1".
  			if (nLeft < 0 && nRight > 0) { // '*' shall be over '1'
  				return GREATER;
  			} else if (nLeft > 0 && nRight < 0){
  				return LESS;
  			}  else if (nLeft > 0 && nRight > 0){
  				// Both values are positive ints, so the difference cannot overflow.
  				return nLeft - nRight;
  			} else {
  				return left.compareTo(right);
  			}
  		}
  	}
  }
  
  
  /**
   * 
   * @param o1
   * @param o2
   * @return	true if o1 and o2 are same.
   */
  public static boolean safeEquals(Object o1, Object o2) {
  	if (o1 == null) {
  		if (o2 == null) {
  			return true;
  		} else {
  			return false;
  		}
  	} else {
  		return o1.equals(o2);
  	}
  }
  
  /**
   * shortens String according to given values
   * <br>
   * // shortness
   * <ul>
   * <li>SHORTEN_NONE
   * <li>SHORTEN_VOWELS
   * <li>SHORTEN_INITIALS
   * </ul><br>
   * @param s
   * @param len
   * @return
   */
  public static String shorten(String s, int len){
  	
  	// Matches are done case-insensitively at the current position, including mid-word. For
  	// example, "Theory" loses its "the ".
  	String smallwords[] = { "a ", "to ", "of ", "the "};
  	
  	// Null stays null, and a blank string becomes "". Any len other than SHORTEN_NONE and
  	// SHORTEN_VOWELS is treated as initials.
  	if (s == null)
  		return null;
  	if (s.trim().length() == 0)
  		return "";
  	if (len == SHORTEN_NONE)
  		return s;
  	
  	String t = "";
  	int i = s.length();
  	if (len == SHORTEN_VOWELS) {
  		// no vowels
  		int j = 0;
  		
  		// remove starting white spaces
  		while ( j < i && Character.isWhitespace( s.charAt( j)))
  			j++;
  		boolean waswhitespace = true;
  		
  		while ( j < i) {
  			// remove small words
  			for (String sw : smallwords) {
  				int swl = sw.length();
          if ( i - j >= swl && s.substring( j, j + swl).compareToIgnoreCase( sw) == 0) {
  					j += swl;
  					waswhitespace = true;
  				}
  			}
  			// a small word may end the string
  			if ( j >= i)
  				break;
    		int k = s.charAt( j);
    		// The first char after whitespace or a removed small word is always kept, even if it
    		// is a vowel. Whitespace chars are themselves kept, since the char before them is not
    		// whitespace.
    		if ( waswhitespace ) {
      		t += s.charAt( j);
    		}
    		else {
    			// remove vowels inside sequence
  				switch ( k) {
  				case 'A':
  				case 'a':	
  				case 'E':
  				case 'e':
  				case 'I':
  				case 'i':
  				case 'O':
  				case 'o':
  				case 'U':
  				case 'u':
  				case 'Y':
  				case 'y':
  				case 0xC4:
  				case 0xC5:
  				case 0xD6:
  				case 0xE4:
  				case 0xE5:
  				case 0xF6:
  					break;
  				default:
  					t += s.charAt( j);
    			}
    		}
    		
        if ( Character.isWhitespace( s.charAt( j))) {
        	waswhitespace = true;
        }
        else {
        	waswhitespace = false;
        }
				j++;
			}
  	}
  	else {
  		// only one letter from each separated word, no other char is derived
  		
  		// remove leading white spaces
  		int j = 0;
  		while ( j < i && Character.isWhitespace( s.charAt( j)))
  			j++;
			// The blank check above guarantees j < i here, so the first non-space char exists.
			t += s.charAt( j);
  		while (j < i) {
  			// remove non-chars
  			while (j < i && !Character.isWhitespace( s.charAt( j)))
  				j++;
  			// remove white chars
  			while (j < i && Character.isWhitespace( s.charAt( j)))
  				j++;
  			if ( j < i) {
  				t += s.charAt( j);
  			}
  		}
  	}
  	return t;
  }
	
	public static final int SHORTEN_NONE = 0;
	public static final int SHORTEN_VOWELS = 1;
	public static final int SHORTEN_INITIALS = 2;
}
