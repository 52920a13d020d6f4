/*
 * Android text view that swaps its inflated or resource-given text for a message looked up through
 * MessageServiceHelper, and underlines the whole text when the layout's android:tag attribute
 * contains "u". The underline flag is fixed at construction and reapplied after every text change.
 */
package lv.tele2.manazz.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;

/**
 * Custom tags:
 *   "u" - underline inside tag
 */
public class TextView extends android.widget.TextView {
	private static final String UNDERLINE = "u";
	
	private boolean underline = false;
	
	
	public TextView(Context context) {
		super(context);
	}
	
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The tag is read from the standard android namespace, and any tag containing the letter,
		// such as "menu", turns underline on.
		String customTag =  attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
		underline = (customTag != null && customTag.contains(UNDERLINE));
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (!isInEditMode()) {
			setText(MessageServiceHelper.getMessage(getText()));
		}

		setUnderline(underline);
	}

	public void setTextRes(int resId) {
		setText(MessageServiceHelper.getMessage(resId));
		setUnderline(underline);
	}
	public void setTextRes(String resKey) {
		setText(MessageServiceHelper.getMessage(resKey));
		setUnderline(underline);
	}
	
	private void setUnderline(boolean isUnderline) {
		if (isUnderline) {
			SpannableString content = new SpannableString(this.getText());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			setText(content);
		}
	}
}
