package com.drasato.fileJoin_and_Split;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drasato.common.ExtendWebView;
import com.drasato.driveapi.AbstructDriveAccess;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The sign-in view (R.layout.view_auth) that a drive's NewAuth drives from a background thread:
 * it shows the service's page in a dialog and hands back each page URL the WebView starts.
 */
public class View_Auth extends ExtendWebView implements AbstructDriveAccess.INewAuthCallback {
	// Queued once the user cancels; getURL then answers null from then on.
	private final static String CANCELLED = new String();

	/**
	 * Unbounded. onPageStarted adds on the UI thread while getURL blocks on the background thread.
	 */
	private final LinkedBlockingQueue<String> urls = new LinkedBlockingQueue<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Dialog dlg = null;

	public View_Auth(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	@Override
	public void onPageStarted(WebView view, String url) {
		urls.add(url);
	}

	@Override
	public String getURL() {
		String url;
		try {
			// Blocks until a page starts or the dialog is cancelled. An interrupt counts as a
			// cancel.
			url = urls.take();
		} catch (InterruptedException e) {
			url = CANCELLED;
		}
		// This is compared by identity, so no URL string from the WebView can match it.
		if(url == CANCELLED) {
			// Put back so every later call also returns null instead of blocking forever.
			urls.add(CANCELLED);
			return null;
		}
		return url;
	}

	@Override
	public void showAuthScreen(final String url) {
		// Callers are on a background thread, so the dialog is built on the main looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dlg = new Dialog(getContext());
				dlg.setContentView(View_Auth.this);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						urls.add(CANCELLED);
					}
				});
				dlg.show();
				// Done after show() so the dialog fills the screen.
				dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				loadUrl(url);
			}
		});
	}

	@Override
	public void closeAuthScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Both posts run in order on the same handler, so dlg is null here only if the
				// screen was never shown.
				if(dlg != null) dlg.dismiss();
			}
		});
	}
}
