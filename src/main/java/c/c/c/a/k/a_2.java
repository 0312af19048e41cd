package c.c.c.a.k;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

import java.util.regex.Matcher;

/**
 * Tests whether a character sequence matches the expression held by a selector, using a shared
 * cache of compiled patterns.
 */
public final class a_2 {
  public final b_2 a = new b_2(100);

  public boolean a(CharSequence string, PhoneNumberDesc selector, boolean fallback) {
    String expression = selector.getNationalNumberPattern();
    // An empty expression never matches, and no pattern is compiled or cached for it.
    if (expression.length() == 0) return false;
    
    Matcher matcher = a.a(expression).matcher(string);
    // A match of only a prefix counts when fallback is set
    return matcher.lookingAt() ? matcher.matches() || fallback : false;
  }
}
