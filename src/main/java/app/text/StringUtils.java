/*
 * Static helpers for small repeated steps: appending to a caller's StringBuilder or StringBuffer,
 * two linear arithmetic forms, list and map bookkeeping, layout inflation and string labels.
 * Helpers that take a builder append to it, so text already in the builder stays at the front of
 * any string they return.
 */
package app.text;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

   /**
    * Example: scaleOffset(5, 2, 3, 1) gives (5 - 2) * 3 + 1 = 10.
    */
   public static float scaleOffset(float value, float base, float scale, float offset) {
      return (value - base) * scale + offset;
   }

   /**
    * Integer division truncates toward zero before the offset is added. Example: divideOffset(7,
    * 0, 2, 1) gives 4, and divideOffset(-3, 0, 2, 0) gives -1.
    */
   public static int divideOffset(int value, int base, int divisor, int offset) {
      return (value - base) / divisor + offset;
   }

   public static String concatWithBuilder(StringBuilder builder, String first, String second, String third) {
      builder.append(first);
      builder.append(second);
      builder.append(third);
      return builder.toString();
   }

   public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
      builder.append(parser.getPositionDescription());
      builder.append(suffix);
      return builder.toString();
   }

   public static StringBuffer newStringBuffer(String text) {
      return (new StringBuffer()).append(text);
   }

   public static StringBuilder newStringBuilder(String text) {
      return (new StringBuilder()).append(text);
   }

   /**
    * Stores the given list under the boxed key, replacing any earlier entry. It then returns a new
    * list of the given capacity that already holds first, for the caller to fill next.
    */
   public static ArrayList putAndCreateList(int key, HashMap map, ArrayList list, int capacity, String first) {
      map.put(key, list);
      ArrayList newList = new ArrayList(capacity);
      newList.add(first);
      return newList;
   }

   /**
    * Adds item to list, but maps key to value rather than to list. It then returns a new empty
    * list of the given capacity.
    */
   public static ArrayList addAndPutList(ArrayList list, String item, int key, HashMap map, ArrayList value, int capacity) {
      list.add(item);
      map.put(key, value);
      return new ArrayList(capacity);
   }

   public static void appendThreeToBuffer(StringBuffer buffer, String first, String second, String third) {
      buffer.append(first);
      buffer.append(second);
      buffer.append(third);
   }

   public static void appendFourToBuffer(StringBuffer buffer, String first, String second, String third, String fourth) {
      buffer.append(first);
      buffer.append(second);
      buffer.append(third);
      buffer.append(fourth);
   }

   public static void appendThreeToBuilder(StringBuilder builder, String first, String second, String third) {
      builder.append(first);
      builder.append(second);
      builder.append(third);
   }

   public static void appendFourToBuilder(StringBuilder builder, String first, String second, String third, String fourth) {
      builder.append(first);
      builder.append(second);
      builder.append(third);
      builder.append(fourth);
   }

   public static View inflateView(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
      // Inflates with the parent's context, while root and attachToRoot control attachment, so
      // root may differ from parent.
      return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
   }

   /**
    * HashSet ignores duplicates, so the set grows by between zero and four entries.
    */
   public static void addAllToSet(HashSet set, String first, String second, String third, String fourth) {
      set.add(first);
      set.add(second);
      set.add(third);
      set.add(fourth);
   }

   public static String appendRecyclerDescription(RecyclerView recyclerView, StringBuilder builder) {
      // RecyclerView's exceptionLabel() is package-private; the same label from its public getters.
      builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
      return builder.toString();
   }

   public static String concatInt(String text, int number) {
      // Example: concatInt("page", 3) returns "page3".
      return text + number;
   }

   public static String concatFragment(String prefix, Fragment fragment, String suffix) {
      // The fragment is rendered by its toString, and a null fragment prints as "null".
      return prefix + fragment + suffix;
   }

   public static String concatTwo(String first, String second) {
      return first + second;
   }

   public static String concatThree(String first, String second, String third) {
      return first + second + third;
   }

   public static String appendIntAndReturn(StringBuilder builder, int number, String suffix) {
      builder.append(number);
      builder.append(suffix);
      return builder.toString();
   }

   /**
    * ParcelStream.createSubParcel uses this to make each nested prefix two spaces longer.
    */
   public static String appendTwoAndReturn(StringBuilder builder, String first, String second) {
      builder.append(first);
      builder.append(second);
      return builder.toString();
   }
}
