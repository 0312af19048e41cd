/*
 * Input filter that keeps letters, digits, whitespace, period, underscore and hyphen, and drops
 * every other character from typed or pasted text.
 */
package app.chat.media;

import android.text.InputFilter;
import android.text.Spanned;

public class AllowedCharsFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char c = source.charAt(i);

            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
                builder.append(c);
            }
            else {
                boolean allow                       = false;
                final String charactersToBeAllowed   = "._-";

                for (char character : charactersToBeAllowed.toCharArray()) {
                    if (c == character) {
                        allow = true;
                        break;
                    }
                }

                if (allow) builder.append(c);
            }
        }

        // Null tells the framework to accept the source unchanged, which happens when nothing was
        // dropped. For example "a-b" keeps all 3 characters and returns null, while "a@b" returns
        // "ab".
        return builder.length() == end - start ? null : builder.toString();
    }
}
