/*
 * Base for page adapters. Subclasses create, destroy and count pages and match views to page
 * objects; the other hooks default to doing nothing or returning null. notifyDataSetChanged tells
 * the single observer slot first, then every observer registered on the observable.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
   public final DataSetObservable observable;
   public DataSetObserver observer;

   public void startUpdate(ViewGroup container) {
   }

   public abstract Object instantiateItem(ViewGroup container, int position);

   public abstract void destroyItem(ViewGroup container, int position, Object object);

   public void setPrimaryItem(ViewGroup container, int position, Object object) {
   }

   public void finishUpdate(ViewGroup container) {
   }

   public abstract int getCount();

   public abstract boolean isViewFromObject(View view, Object object);

   public void restoreState(Parcelable state, ClassLoader loader) {
   }

   public Parcelable saveState() {
      return null;
   }

   public CharSequence getPageTitle(int position) {
      return null;
   }

   /**
    * Returns -1 for every object unless a subclass overrides it.
    */
   public int getItemPosition(Object object) {
      return -1;
   }

   public void notifyDataSetChanged() {
      // The observer slot is read under the adapter's lock, while dispatch to the observable
      // happens outside that lock.
      synchronized(this) {
         if (this.observer != null) {
            this.observer.onChanged();
         }
      }

      this.observable.notifyChanged();
   }

   public PagerAdapter() {
      this.observable = new DataSetObservable();
   }
}
