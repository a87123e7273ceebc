package com.drasato.driveapi;

import com.google.gson.Gson;
import com.drasato.http.GtHttp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sign-in that Google Drive and Dropbox share: OAuth 2 with an authorization code, and a refresh
 * token that keyinfo returns for storage and Auth turns back into an access token.
 */
abstract class OAuth2DriveAccess extends AbstructDriveAccess {
    protected final static String Enc  = "UTF-8";
    /**
     * Sent in both the authorize URL and the token request. The two values must match.
     */
    private final static String redirect_url = "http://localhost";
    private final String  client_id;
    private final String  client_secret;
    private final String  auth_url;
    private final String  token_url;

    protected final GtHttp  http = new GtHttp();
    protected final Gson    gson = new Gson();

    protected String      access_token;
    protected String      refresh_token;

    private class Gson_token {
        String access_token;
        String refresh_token;
    }

    // auth_url is the authorize page with the service's own query parameters.
    OAuth2DriveAccess(String client_id, String client_secret, String auth_url, String token_url) {
        this.client_id = client_id;
        this.client_secret = client_secret;
        this.auth_url = auth_url;
        this.token_url = token_url;
    }

    @Override
    public String NewAuth(INewAuthCallback callback) throws GtHttp.gtException {
        access_token = null;
        refresh_token = null;
        // The state value is checked on return, so a redirect that did not come from this request
        // is ignored.
        String state = CreateCSRFToken();
        try {
            callback.showAuthScreen(auth_url +
                    "&client_id="    + client_id +
                    "&redirect_uri=" + URLEncoder.encode(redirect_url, Enc) +
                    "&response_type=code" +
                    "&state="        + state);

            // Waits until the browser lands on redirect_url; null ends the flow with both tokens null.
            while(true) {
                String resp = callback.getURL();
                if(resp == null || Pattern.compile("^" + redirect_url + "/?\\?").matcher(resp).find()) {
                    callback.closeAuthScreen();
                    String authcode = getParam(resp, "code");
                    // A missing code (refused consent) or another state leaves both tokens null.
                    if(authcode == null || !URLDecoder.decode(state, Enc).equals(getParam(resp, "state")))
                        break;

                    //refresh_token取得
                    resp = http.post(token_url,
                            "code="           + URLEncoder.encode(authcode, Enc) +
                            "&client_id="     + client_id +
                            "&client_secret=" + client_secret +
                            "&redirect_uri="  + URLEncoder.encode(redirect_url, Enc) +
                            "&grant_type=authorization_code");
                    // A null reply leaves both tokens null.
                    if(resp != null) {
                        Gson_token token = gson.fromJson(resp, Gson_token.class);
                        access_token = token.access_token;
                        refresh_token = token.refresh_token;
                    }
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return refresh_token;
    }

    // The decoded value of one query parameter of url, or null.
    private static String getParam(String url, String name) throws UnsupportedEncodingException {
        if(url == null)
            return null;
        // The value stops at "&" or "#". For example, "?code=a%2Fb&state=x" with name "code" gives
        // "a/b".
        Matcher m = Pattern.compile("[?&]" + name + "=([^&#]*)").matcher(url);
        return m.find() ? URLDecoder.decode(m.group(1), Enc) : null;
    }

    @Override
    public String Auth(String key) throws GtHttp.gtException {
        // key is kept as the refresh token even when the exchange fails. In that case access_token
        // is null.
        refresh_token = key;
        access_token  = null;

        //アクセストークン取得
        try {
            String resp = http.post(token_url,
                    "refresh_token="  + URLEncoder.encode(refresh_token, Enc) +
                    "&client_id="     + client_id +
                    "&client_secret=" + client_secret +
                    "&grant_type=refresh_token");
            if(resp != null)
                access_token = gson.fromJson(resp, Gson_token.class).access_token;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return access_token;
    }

    // JSON with every character past ASCII escaped, so its bytes do not depend on the charset and
    // it can go in an HTTP header ("header-safe" JSON).
    protected String toAsciiJson(Object o) {
        StringBuilder sb = new StringBuilder();
        for(char c : gson.toJson(o).toCharArray())
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int)c));
        return sb.toString();
    }

    @Override
    public String keyinfo() {
        return refresh_token;
    }
}
