/*
 * Caches compiled regex patterns by expression string in a size-bounded, least-recently-used map.
 * The map is locked only for each get and put, so two threads missing on the same expression may
 * both compile it, and the later put replaces the earlier.
 */
package c.c.c.a.k;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class b_2 {
  public b_2.a_2<String, Pattern> a;
  
  public Pattern a(String expression) {
    Pattern pattern;
    synchronized (a) {
      pattern = a.a.get(expression);
    }
    if (pattern == null) {
      pattern = Pattern.compile(expression);
      synchronized (a) {
        a.a.put(expression, pattern);
      }
    }
    return pattern;
  }

  public b_2(int maxCacheSize) {
    a = new a_2<String, Pattern>(maxCacheSize);
  }

  public static class a_2<K, V> {
    public int b;
    public LinkedHashMap<K, V> a;

    public a_2(int maxSize) {
    	this.b = maxSize;
    	// Access-ordered map that drops the least recently used entry once full
    	this.a = new LinkedHashMap<K, V>(maxSize * 4 / 3 + 1, 0.75F, true) {
          @Override
          public boolean removeEldestEntry(Map.Entry<K, V> entry) {
            return size() > a_2.this.b;
          }
        };
    }
  }
}
