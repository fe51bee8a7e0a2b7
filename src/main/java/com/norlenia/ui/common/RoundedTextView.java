package com.norlenia.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in avatar for a contact without a photo: the initials of the name set as text, centred on
 * a circle of the colour given to setBgColor. "John Smith" shows "JS", "anna" shows "A".
 */
public class RoundedTextView extends TextView {

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	{
		// No circle until a colour is given.
		mCirclePaint.setColor(Color.TRANSPARENT);
	}

	public RoundedTextView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public RoundedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public RoundedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setGravity(Gravity.CENTER);
	}

	public void setBgColor(int color) {
		mCirclePaint.setColor(color);
		invalidate();
	}

	/**
	 * The name is replaced by its initials before it is shown.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(getInitials(text), type);
	}

	/**
	 * First letter of the first word plus first letter of the last word, in upper case.
	 */
	private static String getInitials(CharSequence name) {
		if (name == null) {
			return "";
		}
		String[] words = name.toString().trim().split("\\s+");
		if (words.length == 0 || words[0].isEmpty()) {
			return "";
		}
		StringBuilder initials = new StringBuilder();
		initials.appendCodePoint(Character.toUpperCase(words[0].codePointAt(0)));
		if (words.length > 1) {
			String last = words[words.length - 1];
			initials.appendCodePoint(Character.toUpperCase(last.codePointAt(0)));
		}
		return initials.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
		super.onDraw(canvas);
	}
}
