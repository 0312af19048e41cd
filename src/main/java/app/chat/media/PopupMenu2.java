/*
 * Builds and shows a dialog-based menu: an optional bold title row, then a scrollable list of
 * PopupItem rows made from the same row layout. setItems must be called before show or dismiss,
 * because both paths call listener without a null check. Each showing ends in one listener call,
 * guarded by callbackSent. A clickable row reports selected=true with its item. dismiss(), a touch
 * outside when cancelable, or any other close reports selected=false with a null item. show also
 * records this popup in PopupManager.instance.
 */
package app.chat.media;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.meeting.PopupManager;

import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu2 {
	public Context context;
	public PopupCallback listener;
	public int id;
	public Object tag = null;
	public List<PopupItem> items = new ArrayList<PopupMenu2.PopupItem>();
	public int gravity = Gravity.CENTER;
	public String title;
	/**
	 * Every show resets it to false. Whichever of the click, dismiss and dismiss-listener paths
	 * runs first sets it, and the others then stay silent.
	 */
	public boolean callbackSent = false;
	/**
	 * Window size, WRAP_CONTENT by default; copied into the window attributes together with
	 * gravity.
	 */
	public int width = RelativeLayout.LayoutParams.WRAP_CONTENT, 
			height = RelativeLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * When nonzero, it is applied to both x and y of the window; 0 leaves the position to gravity
	 * alone.
	 */
	public int offset = 0;
	
	public Dialog dialog = null;
	/**
	 * Only controls closing by a touch outside the dialog.
	 */
	public boolean cancelable = false;
	
	public PopupMenu2(Context context, int id, Object tag, String title) {
		this.context = context;
		this.id = id;
		this.tag = null;
		this.title = title;
	}	
	
	/**
	 * Copies the given items into the existing list, so later changes to the caller's list do not
	 * affect the menu.
	 */
	public void setItems(List<PopupItem> items, PopupCallback listener) {
		this.items.clear();
		this.items.addAll(items);
		this.listener = listener;
	}
	
	public void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				// The callback goes out before dialog.dismiss(). The OnDismissListener fired by
				// that dismiss then finds callbackSent already true and does not report again.
				if (!callbackSent) {
					callbackSent = true;
					listener.onItemSelected(id, false, null);
				}
				
				if (dialog != null)
					dialog.dismiss();
			}
				
			// Cleared even when the dialog was not showing, so isShowing() then returns false and
			// a later dismiss() does nothing.
			dialog = null;
		}
	}
	
	public boolean isShowing() {
		return dialog != null? dialog.isShowing(): false;
	}
	
	public void show() {
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater inflater = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The title reuses the row layout. Its icon slot is removed, the more-arrow is hidden
			// but keeps its space, it gets a light grey background, and it has no click listener.
			if (!TextUtils.isEmpty(title)) {
				View header = inflater.inflate(R.layout.custom_popup_menu_item, null);
				root.addView(header);
				RelativeLayout rlRoot = (RelativeLayout) header.findViewById(R.id.cpmiRlRoot),
						rlIcon = (RelativeLayout) header.findViewById(R.id.cpmiRlIcon);
				ImageView ivIcon = (ImageView) header.findViewById(R.id.cpmiIvIcon);
				ivIcon.setClipToOutline(true);
				TextView tvTitle = (TextView) header.findViewById(R.id.cpmiTvTitle);
				ImageView ivMore = (ImageView) header.findViewById(R.id.cpmiIvMore);
				rlIcon.setVisibility(View.GONE);
				tvTitle.setText(title);
				rlRoot.setBackgroundColor(Color.LTGRAY);
				tvTitle.setTypeface(null, Typeface.BOLD);
				ivMore.setVisibility(View.INVISIBLE);
			}
			
			ScrollView sv = new ScrollView(context);
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			sv.addView(ll);
			root.addView(sv);
			
			// If any item has an icon, rows without one keep an invisible icon slot so all texts
			// line up. If no item has one, the slot is removed from every row. For example, with
			// one item having an icon and one with -1, the second row's slot is INVISIBLE; with
			// both at -1, both slots are GONE.
			boolean hasIcon = false;
			for (int i = 0; i < items.size(); ++i) {
				if (items.get(i).iconRes != -1) {
					hasIcon = true;
					break;
				}
			}

			for (int i = 0; i < items.size(); ++i) {
				View v = inflater.inflate(R.layout.custom_popup_menu_item, null);
				ll.addView(v);
				RelativeLayout rlRoot = (RelativeLayout) v.findViewById(R.id.cpmiRlRoot),
						rlIcon = (RelativeLayout) v.findViewById(R.id.cpmiRlIcon);
				ImageView ivIcon = (ImageView) v.findViewById(R.id.cpmiIvIcon);
				ivIcon.setClipToOutline(true);
				TextView tvTitle = (TextView) v.findViewById(R.id.cpmiTvTitle);
				ImageView ivMore = (ImageView) v.findViewById(R.id.cpmiIvMore);
				PopupItem item = items.get(i);
				if (hasIcon) {
					if (item.iconRes  != -1) {
						ivIcon.setImageResource(item.iconRes);
					} else {
						rlIcon.setVisibility(View.INVISIBLE);
					}
				} else
					rlIcon.setVisibility(View.GONE);
				tvTitle.setText(item.text);
				if (!item.showMore)
					ivMore.setVisibility(View.INVISIBLE);
				tvTitle.setTypeface(item.bold? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
				// Non-clickable rows get no listener and grey text, so tapping them neither
				// reports nor closes.
				if (item.clickable)
					rlRoot.setOnClickListener(new PopupItemClickListener(this, item));
				else
					tvTitle.setTextColor(Color.GRAY);
			}
	
		// Reset before the new dialog is built, so each showing gets its own single callback.
		callbackSent = false;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.setCanceledOnTouchOutside(cancelable);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!callbackSent) {
					callbackSent = true;
					listener.onItemSelected(id, false, null);
				}
			}
		});

		// Starts from the dialog window's current attributes and overrides only size, gravity and,
		// when set, offset. These are applied after show().
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.width = width;
		wmlp.height = height;
		wmlp.gravity = gravity;
		if (offset != 0) {
			wmlp.y = offset;
			wmlp.x = offset;
		}

		dialog.show();
		PopupManager.instance = this;
		dialog.getWindow().setAttributes(wmlp);
	}
	
	public static interface PopupCallback {
		public void onItemSelected(int id, boolean selected, PopupItem item);
	}
	
	public static class PopupItem {
		public String key;
		public int iconRes = -1;
		public String text;
		public boolean clickable = true;
		public boolean bold = false;
		public boolean showMore = false;
		
		public PopupItem(String key, int iconRes, String text) {
			this.key = key;
			this.iconRes = iconRes;
			this.text = text;
			clickable = true;
			showMore = false;
		}
		
		public PopupItem(String key, int iconRes, String text, boolean bold) {
			this.key = key;
			this.iconRes = iconRes;
			this.text = text;
			clickable = true;
			this.bold = bold;
			showMore = false;
		}
		
		public String toString() {
			return "";
		}
	}
}
