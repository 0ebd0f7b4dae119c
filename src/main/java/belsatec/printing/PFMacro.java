package belsatec.printing;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Replaces macros in paragraph text. {date} and {time} become the current date and time when
 * the text is expanded; {page} and {pages} (this page's number, the document's page count) stay
 * in the text and are filled in when the page is printed. Each value takes the attributes (font,
 * colour) of the macro it replaces.
 */
public class PFMacro {

   /** The current date. */
   public static final String DATE = "{date}";
   /** The current time. */
   public static final String TIME = "{time}";
   /** The number of the page being printed. */
   public static final String PAGE = "{page}";
   /** The number of pages of the document. */
   public static final String PAGES = "{pages}";

   /**
    * @return the text with the date and time macros replaced
    */
   public AttributedString expandMacro(AttributedString text) {
      Date now = new Date();
      // Date and time come from the same instant, in the default locale.
      AttributedString s = replace(text, DATE, DateFormat.getDateInstance(DateFormat.MEDIUM).format(now));
      return replace(s, TIME, DateFormat.getTimeInstance(DateFormat.SHORT).format(now));
   }

   /**
    * @return the text with the page number macros replaced
    */
   static AttributedString expandPageMacros(AttributedString text, int page, int pages) {
      return replace(replace(text, PAGES, String.valueOf(pages)), PAGE, String.valueOf(page));
   }

   /**
    * Replaces every occurrence of the macro by the value, keeping every other character's
    * attributes.
    */
   static AttributedString replace(AttributedString text, String macro, String value) {
      AttributedCharacterIterator it = text.getIterator();
      StringBuilder chars = new StringBuilder();
      // AttributedString gives no direct access to its text, so the characters are copied from its
      // iterator.
      for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
         chars.append(c);
      }
      String plain = chars.toString();
      // Text without the macro is returned as the same object.
      if (plain.indexOf(macro) < 0) {
         return text;
      }
      StringBuilder out = new StringBuilder();
      // source index of each output character, for copying attributes
      int[] from = new int[plain.length() * Math.max(1, value.length()) + 1];
      int n = 0;
      for (int i = 0; i < plain.length();) {
         if (plain.startsWith(macro, i)) {
            for (int k = 0; k < value.length(); k++) {
               out.append(value.charAt(k));
               // Every character of the value maps to the macro's first character and takes its
               // attributes.
               from[n++] = i;
            }
            i += macro.length();
         } else {
            out.append(plain.charAt(i));
            from[n++] = i;
            i++;
         }
      }
      AttributedString result = new AttributedString(out.toString());
      for (int k = 0; k < n; k++) {
         // Indexes in from are relative to the iterator's begin index.
         it.setIndex(it.getBeginIndex() + from[k]);
         Map<AttributedCharacterIterator.Attribute, Object> attrs = it.getAttributes();
         if (!attrs.isEmpty()) {
            result.addAttributes(attrs, k, k + 1);
         }
      }
      return result;
   }
}
