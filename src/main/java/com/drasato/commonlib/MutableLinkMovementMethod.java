/*
 * Changes how links in a TextView react to touch: when a finger lifts over a URLSpan and a
 * listener is set, the parsed Uri is passed to the listener instead of the link being opened.
 * Other clickable spans, or any span when no listener is set, still run their own onClick.
 */
package com.drasato.commonlib;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

// TextViewに設定してタッチイベントを独自処理可能にするクラスです。
public class MutableLinkMovementMethod extends LinkMovementMethod
{
	public interface OnUrlClickListener{
		void onUrlClick(TextView tv, Uri uri);
	}

	OnUrlClickListener listener = null;

	public MutableLinkMovementMethod() {}

	public MutableLinkMovementMethod(OnUrlClickListener l) {
		listener = l;
	}

	public void setOnUrlClickListener(OnUrlClickListener l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(TextView v, Spannable buffer, MotionEvent event) {
		ClickableSpan[] link;
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			// タッチ位置からテキスト中のオフセットを求めます。
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Padding is subtracted and scroll is added so x and y are in layout coordinates
			// before the Layout is asked for the line and character offset.
			x -= v.getTotalPaddingLeft();
			y -= v.getTotalPaddingTop();

			x += v.getScrollX();
			y += v.getScrollY();

			Layout layout = v.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					if (link[0] instanceof URLSpan && listener != null) {
						Uri uri = Uri.parse(((URLSpan)link[0]).getURL());
						listener.onUrlClick(v, uri);
					} else {
						link[0].onClick(v);
					}
				}
				return true;
			}
			// A lift away from any span clears the selection before the default handling runs.
			Selection.removeSelection(buffer);
		}

		return super.onTouchEvent(v, buffer, event);
	}
}
