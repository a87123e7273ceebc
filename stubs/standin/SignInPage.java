// Stand-in for the sign-in and consent pages of Live (SkyDrive), Google and Dropbox that NewAuth shows in the
// sign-in view: signing in there ends with the browser sent to the app's redirect_uri with a one-time code and
// the request's own state. redirect() gives that URL for an authorize URL; the run hands it to the sign-in
// view's WebViewClient, as the browser would. CloudServer issues tokens for any such code.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInPage {
	private static final AtomicInteger codes = new AtomicInteger();

	private SignInPage() {
	}

	public static String redirect(String authorizeUrl) {
		// Any authorize URL gets a code; real pages require sign-in first.
		String url = URLDecoder.decode(param(authorizeUrl, "redirect_uri"), StandardCharsets.UTF_8)
				+ "?code=code" + codes.incrementAndGet();
		String state = param(authorizeUrl, "state");
		return state == null ? url : url + "&state=" + state;
	}

	private static String param(String url, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&#]*)").matcher(url);
		return m.find() ? m.group(1) : null;
	}
}
