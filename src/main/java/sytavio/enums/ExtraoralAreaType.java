/*
 * Defines a fixed set of extraoral examination sites, each a singleton EnumeratedType instance
 * with an integer code, and renders them as text. toString(int) matches the instance by identity
 * to a full label, then passes it through shorten. shorten either keeps the label, strips vowels
 * inside words, or reduces it to word initials. fromInt hands the code lookup to EnumeratedType
 * and casts the result to this type.
 */
package sytavio.enums;

public class ExtraoralAreaType extends EnumeratedType {

  private static final long serialVersionUID = 1L;


  /**
   * Private, so the constants below are the only instances created here; toString depends on that,
   * because it matches them with == rather than by code.
   */
  private ExtraoralAreaType(int c) {

    super(c);

  }

  /**
   * Codes 1 to 18 are the left-side sites. The right-side block repeats the same order at 19 to
   * 36, so for these pairs the right code is the left code plus 18, e.g. SCALP_L 1 and SCALP_R 19.
   */
  public final static ExtraoralAreaType SCALP_L = new ExtraoralAreaType(1);
  public final static ExtraoralAreaType HEAD_AND_NECK_SKIN_L = new ExtraoralAreaType(2);
  public final static ExtraoralAreaType PERIORAL_SKIN_L = new ExtraoralAreaType(3);
  public final static ExtraoralAreaType FOREHEAD_L = new ExtraoralAreaType(4);
  public final static ExtraoralAreaType ORBITAL_BONE_L = new ExtraoralAreaType(5);
  public final static ExtraoralAreaType ZYGOMATIC_ARCH_L = new ExtraoralAreaType(6);
  public final static ExtraoralAreaType NOSE_L = new ExtraoralAreaType(7);
  public final static ExtraoralAreaType PAROTID_GLAND_L = new ExtraoralAreaType(8);
  public final static ExtraoralAreaType EAR_L = new ExtraoralAreaType(9);
  public final static ExtraoralAreaType MANDIBLE_L = new ExtraoralAreaType(10);
  public final static ExtraoralAreaType UPPER_LIP_L = new ExtraoralAreaType(11);
  public final static ExtraoralAreaType LOWER_LIP_L = new ExtraoralAreaType(12);
  public final static ExtraoralAreaType THYROID_GLAND_L = new ExtraoralAreaType(13);
  public final static ExtraoralAreaType ANTERIOR_NECK_PALPATION_L = new ExtraoralAreaType(14);
  public final static ExtraoralAreaType LYMPH_AURICULAR_L = new ExtraoralAreaType(15);
  public final static ExtraoralAreaType LYMPH_CERVICAL_L = new ExtraoralAreaType(16);
  public final static ExtraoralAreaType LYMPH_SUBMENTAL_L = new ExtraoralAreaType(17);
  public final static ExtraoralAreaType LYMPH_OCCIPITAL_L = new ExtraoralAreaType(18);

  public final static ExtraoralAreaType SCALP_R = new ExtraoralAreaType(19);
  public final static ExtraoralAreaType HEAD_AND_NECK_SKIN_R = new ExtraoralAreaType(20);
  public final static ExtraoralAreaType PERIORAL_SKIN_R = new ExtraoralAreaType(21);
  public final static ExtraoralAreaType FOREHEAD_R = new ExtraoralAreaType(22);
  public final static ExtraoralAreaType ORBITAL_BONE_R = new ExtraoralAreaType(23);
  public final static ExtraoralAreaType ZYGOMATIC_ARCH_R = new ExtraoralAreaType(24);
  public final static ExtraoralAreaType NOSE_R = new ExtraoralAreaType(25);
  public final static ExtraoralAreaType PAROTID_GLAND_R = new ExtraoralAreaType(26);
  public final static ExtraoralAreaType EAR_R = new ExtraoralAreaType(27);
  public final static ExtraoralAreaType MANDIBLE_R = new ExtraoralAreaType(28);
  public final static ExtraoralAreaType UPPER_LIP_R = new ExtraoralAreaType(29);
  public final static ExtraoralAreaType LOWER_LIP_R = new ExtraoralAreaType(30);
  public final static ExtraoralAreaType THYROID_GLAND_R = new ExtraoralAreaType(31);
  public final static ExtraoralAreaType ANTERIOR_NECK_PALPATION_R = new ExtraoralAreaType(32);
  public final static ExtraoralAreaType LYMPH_AURICULAR_R = new ExtraoralAreaType(33);
  public final static ExtraoralAreaType LYMPH_CERVICAL_R = new ExtraoralAreaType(34);
  public final static ExtraoralAreaType LYMPH_SUBMENTAL_R = new ExtraoralAreaType(35);
  public final static ExtraoralAreaType LYMPH_OCCIPITAL_R = new ExtraoralAreaType(36);

  /**
   * Codes 37 to 42 break the block pattern: left and right alternate here, so each left code is
   * odd and its right partner is the next even number.
   */
  public final static ExtraoralAreaType CHEEK_L = new ExtraoralAreaType(37);
  public final static ExtraoralAreaType CHEEK_R = new ExtraoralAreaType(38);
  public final static ExtraoralAreaType LYMPH_PRE_AURICULAR_L = new ExtraoralAreaType(39);
  public final static ExtraoralAreaType LYMPH_PRE_AURICULAR_R = new ExtraoralAreaType(40);
  public final static ExtraoralAreaType TEMPLE_L = new ExtraoralAreaType(41);
  public final static ExtraoralAreaType TEMPLE_R = new ExtraoralAreaType(42);

  /**
   * Uses shorten level 1, so the default text has vowels dropped inside words, e.g. SCALP_L prints
   * as "sclp lft".
   */
  public String toString() {
    return toString(1);
  }

  /**
   * shortenIndex is forwarded to shorten: 0 gives the full label, 1 the vowel-stripped form, and
   * any other value, negatives included, the word initials.
   */
  public String toString(int shortenIndex) {
    String s = null;
    ExtraoralAreaType type = this;
    // The checks are separate ifs rather than else-ifs, but at most one can match because each
    // constant is a distinct object, so their order does not affect the result.
    if (type == SCALP_L) {
      s = "scalp left";
    }
    if (type == SCALP_R) {
      s = "scalp right";
    }
    if (type == HEAD_AND_NECK_SKIN_L) {
      s = "head and neck skin left";
    }
    if (type == HEAD_AND_NECK_SKIN_R) {
      s = "head and neck skin right";
    }
    if (type == PERIORAL_SKIN_L) {
      s = "peri-oral skin left";
    }
    if (type == PERIORAL_SKIN_R) {
      s = "peri-oral skin right";
    }
    if (type == FOREHEAD_L) {
      s = "forehead left";
    }
    if (type == FOREHEAD_R) {
      s = "forehead right";
    }
    if (type == ORBITAL_BONE_L) {
      s = "orbital bone left";
    }
    if (type == ORBITAL_BONE_R) {
      s = "orbital bone right";
    }
    if (type == ZYGOMATIC_ARCH_L) {
      s = "zygomatic arch left";
    }
    if (type == ZYGOMATIC_ARCH_R) {
      s = "zygomatic arch right";
    }
    if (type == NOSE_L) {
      s = "nose left";
    }
    if (type == NOSE_R) {
      s = "nose right";
    }

    if (type == PAROTID_GLAND_L) {
      s = "parotid gland left";
    }
    if (type == PAROTID_GLAND_R) {
      s = "parotid gland right";
    }
    if (type == EAR_L) {
      s = "ear left";
    }
    if (type == EAR_R) {
      s = "ear right";
    }
    if (type == MANDIBLE_L) {
      s = "mandible left";
    }
    if (type == MANDIBLE_R) {
      s = "mandible right";
    }
    if (type == UPPER_LIP_L) {
      s = "upper lip/vermilion border left";
    }
    if (type == UPPER_LIP_R) {
      s = "upper lip/vermilion border right";
    }
    if (type == LOWER_LIP_L) {
      s = "lower lip/vermilion border left";
    }
    if (type == LOWER_LIP_R) {
      s = "lower lip/vermilion border right";
    }
    if (type == THYROID_GLAND_L) {
      s = "thyroid gland left";
    }
    if (type == THYROID_GLAND_R) {
      s = "thyroid gland right";
    }
    if (type == ANTERIOR_NECK_PALPATION_L) {
      s = "anterior neck palpation left";
    }
    if (type == ANTERIOR_NECK_PALPATION_R) {
      s = "anterior neck palpation right";
    }
    if (type == LYMPH_AURICULAR_L) {
      s = "lymph nodes - postauricular left";
    }
    if (type == LYMPH_AURICULAR_R) {
      s = "lymph nodes - postauricular right";
    }

    if (type == LYMPH_PRE_AURICULAR_L) {
      s = "lymph nodes - preauricular left";
    }
    if (type == LYMPH_PRE_AURICULAR_R) {
      s = "lymph nodes - preauricular right";
    }

    if (type == LYMPH_CERVICAL_L) {
      s = "lymph nodes - cervical left";
    }
    if (type == LYMPH_CERVICAL_R) {
      s = "lymph nodes - cervical right";
    }
    if (type == LYMPH_SUBMENTAL_L) {
      s = "lymph nodes - submental,submandibular left";
    }
    if (type == LYMPH_SUBMENTAL_R) {
      s = "lymph nodes - submental,submandibular right";
    }
    if (type == LYMPH_OCCIPITAL_L) {
      s = "lymph nodes - occipital left";
    }
    if (type == LYMPH_OCCIPITAL_R) {
      s = "lymph nodes - occipital right";
    }
    if(type==CHEEK_L) {
      s="cheek left";
    }
    if(type==CHEEK_R) {
      s="cheek right";
    }
    if(type==TEMPLE_L) {
      s="temple left";
    }
    if(type==TEMPLE_R) {
      s="temple right";
    }
    // Every declared constant has a branch above, so this only catches an instance that matched
    // none of them; it then yields the empty string at every shorten level.
    if (s == null) {
      s = "";
    }
    s = shorten(s, shortenIndex);

    return s;
  }

  // index 0: unchanged; index 1: drop vowels inside words (skipping "to ", "of ", "the ");
  // otherwise: initials of the words
  String shorten(String s, int index) {
    if (s == null) {
      return null;
    }
    // Empty or whitespace-only input returns "" here. This also guarantees the initials branch
    // below finds a non-whitespace character when it reads charAt(i) for the first initial.
    if (s.trim().length() == 0) {
      return "";
    }

    if (index == 0) {
      return s;
    }
    String r = "";
    int l = s.length();
    int i = 0;
    // c is true when the current character starts a word. The start of the string counts as a word
    // start, so the first letter is kept even if it is a vowel.
    boolean c = true;
    if (index == 1) {
      // Leading whitespace is skipped and left out of the result.
      while (i < l && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      while (i < l) {
        if (l - i >= 3) {

          // The skip words are tested at every position, not only at word starts. When one
          // matches, it is removed from the output entirely, and c is set so the following
          // character is kept as a word start.
          if (s.substring(i, i + 3).compareToIgnoreCase("to ") == 0) {
            i += 3;
            c = true;
          }
          if (s.substring(i, i + 3).compareToIgnoreCase("of ") == 0) {
            i += 3;
            c = true;
          }
        }
        if (l - i >= 4 && s.substring(i, i + 4).compareToIgnoreCase("the ") == 0) {
          i += 4;
          c = true;
        }
        char ch = s.charAt(i);
        // Inside a word, vowels (y included, either case) are dropped and every other character is
        // kept, so spaces and punctuation survive. For example, "orbital bone left" becomes "orbtl
        // bn lft", with the leading o kept as a word start.
        if (!c) {
          switch (ch) {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
            case 'y':
            case 'A':
            case 'E':
            case 'I':
            case 'O':
            case 'U':
            case 'Y': {

              break;
            }
            default: {
              r = r + s.charAt(i);
            }
          } // switch

        }
        else {
          r = r + s.charAt(i);
        }
        // Only whitespace marks the next character as a word start, so a vowel after a space
        // survives while one right after a hyphen or comma is dropped.
        c = (Character.isWhitespace(s.charAt(i)));

        i++;
      }
      return r;
    }

    // In initials mode the result is the first non-whitespace character, then the first character
    // after each run of whitespace. A lone punctuation word is kept, e.g. "lymph nodes - cervical
    // left" gives "ln-cl".
    while (i < l && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    r = r + s.charAt(i);

    while (i < l) {
      while (i < l && !Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      while (i < l && Character.isWhitespace(s.charAt(i))) {
        i++;
      }

      // Needed because trailing whitespace can leave i at the end of the string after the two
      // inner loops.
      if (i < l) {
        r = r + s.charAt(i);
      }
    }
    return r;
  }

  public static ExtraoralAreaType fromInt(Class cls, int n) {
    // The cast succeeds only when the lookup for cls returns an ExtraoralAreaType or null; any
    // other object throws ClassCastException.
    return (ExtraoralAreaType) EnumeratedType.fromInt(cls, n);
  }
}
