/*
 * Talks to a cloud drive's REST API over OAuth. NewAuth runs a sign-in through the callback and
 * trades the returned code for tokens, and Auth later swaps a stored refresh token for a new
 * access token. The other methods build URLs from base_url, an item id and the URL-encoded access
 * token, fetch JSON with GtHttp, and map it through Gson into driveinfo and fileinfo. access_token
 * and refresh_token are shared state, so Auth or NewAuth must succeed before any listing or
 * transfer call. On HTTP 401, getDriveInfo and getFileList call Auth once and retry, while setFile
 * only re-authenticates.
 */
package com.drasato.driveapi;

import com.google.gson.Gson;
import com.drasato.http.GtHttp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveAccess_SkyDrive extends AbstructDriveAccess{
    private final String  CLIENT_ID     = "YOUR_CLIENT_ID";
    private final String  CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private final String  redirect_url  = "https://oauth.live.com/desktop";
    private final static String Enc    = "UTF-8";
    private final static String base_url = "https://apis.live.net/v5.0/";

    private final GtHttp  http = new GtHttp();
    private final Gson    gson = new Gson();

    /**
     * Short-lived token appended to every API URL; replaced by Auth and NewAuth.
     */
    private String        access_token;
    /**
     * Long-lived key returned by NewAuth and keyinfo, and passed back into Auth to get a fresh
     * access token.
     */
    private String        refresh_token;
    /**
     * Cached result of getDriveInfo; once set, later calls return it without any request.
     */
    private driveinfo     drvinfo      = null;

    /**
     * Gson target for the token endpoint's JSON; fields are filled by name, and a field absent
     * from the JSON stays null.
     */
    private class Gson_token {
        String access_token;
        String refresh_token;
    }

    @Override
    public String NewAuth(INewAuthCallback callback) throws GtHttp.gtException {
        // Clears both tokens first so that an abandoned sign-in returns null rather than an
        // earlier key.
        access_token = null;
        refresh_token = null;
        try {
            String authUrl = "https://oauth.live.com/authorize" +
                    "?client_id="    + CLIENT_ID +
                    "&scope="        + URLEncoder.encode("wl.skydrive wl.contacts_skydrive wl.skydrive_update wl.offline_access wl.basic wl.emails", Enc) +
                    "&response_type=code" +
                    "&display=touch"+
                    "&redirect_uri=" + redirect_url;

            callback.showAuthScreen(authUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Polls the callback for each URL the sign-in screen reaches, until it yields null (user
        // quit) or the redirect URL carrying a code.
        while(true) {
            String resp = callback.getURL();
            if(resp == null) { //終了
                callback.closeAuthScreen();
                break;
            }

            //response待ち
            Matcher m = Pattern.compile("^" + redirect_url + "\\?code=([^&]*)").matcher(resp);
            if (m.find()) {
                String authcode = null;
                callback.closeAuthScreen();

                try {
                    authcode = URLDecoder.decode( m.group(1), Enc);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //refresh_token取得
                String tokenUrl = "https://oauth.live.com/token?" +
                        "client_id=" + CLIENT_ID +
                        "&redirect_uri=" + redirect_url +
                        "&client_secret=" + CLIENT_SECRET +
                        "&code=" + authcode +
                        "&grant_type=authorization_code";
                // Exchanges the one-time code for an access and refresh token pair.
                resp = http.get(tokenUrl);

                if(resp != null) {
                    Gson_token token = gson.fromJson(resp, Gson_token.class);
                    access_token = token.access_token;
                    refresh_token = token.refresh_token;
                }
                // Any matching redirect ends the loop, even when the token request gave no body,
                // in which case refresh_token stays null.
                break;
            }
        }
        // The caller should store this key for later Auth calls; null means sign-in was abandoned
        // or failed.
        return refresh_token;
    }

    @Override
    public String Auth(String key) throws GtHttp.gtException {
        // Keeps the key as the current refresh token so the 401 retry paths can call
        // Auth(refresh_token) again.
        refresh_token = key;
        access_token  = null;

        //アクセストークン取得
        String tokenUrl = "https://oauth.live.com/token?" +
                "client_id=" + CLIENT_ID +
                "&redirect_uri=" + redirect_url +
                "&client_secret=" + CLIENT_SECRET +
                "&refresh_token=" + refresh_token +
                "&grant_type=refresh_token";
        String resp = http.get(tokenUrl);

        if(resp != null) {
            Gson_token token = gson.fromJson(resp, Gson_token.class);
            access_token = token.access_token;
        }
        // Null means the token endpoint returned no body; the retry paths treat that as a failed
        // re-authentication.
        return access_token;
    }

    /**
     * Subset of the user profile JSON; emails.preferred supplies the address stored in driveinfo.
     */
    private class Gson_userinfo {
        String         first_name;
        String         last_name;
        c_emails       emails;
        class c_emails {
            String preferred;
        }
    }
    /**
     * One drive item as returned by the API; an id starting with folder. marks a folder (see
     * Gson_fileTofileinfo).
     */
    private class Gson_fileinfo {
        String id;
        String name;
        long   size;
    }
    private class Gson_filearray {
        Gson_fileinfo[] data;
    }

    @Override
    public driveinfo getDriveInfo() throws GtHttp.gtException{
        String resp;
        // 0 before the first 401 and 1 after one re-authentication, so a second 401 is rethrown
        // instead of looping.
        int  flag=0;

        if(drvinfo != null)
            return drvinfo;

        while(true) {
            try {
                // Two requests: the profile gives the user's name and mail, then me/skydrive gives
                // the root folder id.
                resp = http.get(base_url + "me?access_token=" + URLEncoder.encode(access_token, Enc));
                if(resp == null)
                    return null;
                Gson_userinfo userinfo = gson.fromJson(resp, Gson_userinfo.class);

                resp = http.get(base_url + "me/skydrive?access_token=" + URLEncoder.encode(access_token, Enc));
                if(resp == null)
                    return null;
                Gson_fileinfo gsfileinfo  = gson.fromJson(resp, Gson_fileinfo.class);

                // The root is modelled as a nameless folder with no parent, whose id can serve as
                // base in getFileList.
                drvinfo = new driveinfo(userinfo.first_name + " " + userinfo.last_name,
                        userinfo.emails.preferred, new fileinfo(fileinfo.TYPE_FOLDER, "", gsfileinfo.id, null));

                break;
            } catch(GtHttp.gtException e) {
                // On the first 401, refresh the token and repeat both requests; if Auth returns
                // null, leave the loop with drvinfo still null.
                if(e.code == 401 && flag == 0) {
                    if(Auth(refresh_token) != null) {
                        flag = 1;
                        continue;
                    }
                    break;
                }
                throw(e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return drvinfo;
    }

    @Override
    public String keyinfo() {
        return refresh_token;
    }


    private fileinfo Gson_fileTofileinfo(Gson_fileinfo g, String parent_id) {
        // The id prefix decides the type, e.g. folder.12ab becomes TYPE_FOLDER and file.34cd
        // becomes TYPE_FILE; parent_id records the folder the item was listed from.
        fileinfo result = new fileinfo(g.id.startsWith("folder.") ? fileinfo.TYPE_FOLDER : fileinfo.TYPE_FILE, g.name, g.id, parent_id);
        result.size = g.size;
        return result;
    }
    @Override
    public ArrayList<fileinfo> getFileList(fileinfo base, IFileListCallback callback) throws GtHttp.gtException {
        String resp;
        ArrayList<fileinfo> result = null;
        int flag = 0;

        while(true) {
            try {
                resp    = http.get(base_url+base.id+"/files?access_token=" + URLEncoder.encode(access_token, Enc));
                if(resp == null)
                    return null;

                Gson_filearray fa = gson.fromJson(resp, Gson_filearray.class);
                result = new ArrayList<>();

                //結果をfileinfoに変換
                for(Gson_fileinfo fi : fa.data) {
                    fileinfo finfo = Gson_fileTofileinfo(fi, base.id);
                    // With a null callback every item is kept; otherwise the callback sees every
                    // item and decides which ones are kept.
                    if(callback == null || callback.checkFile(finfo))
                        result.add(finfo);
                }

                break;
            } catch(GtHttp.gtException e) {
                if(e.code == 401 && flag == 0) {
                    if(Auth(refresh_token) != null) {
                        flag = 1;
                        continue;
                    }
                    // Re-authentication failed, so null is returned.
                    break;
                }
                throw(e);
            } catch (UnsupportedEncodingException e) {
                throw new GtHttp.gtException(e);
            }
        }
        return result;
    }

    @Override
    public boolean getFile(fileinfo file, GtHttp.IGetCallback callback) throws GtHttp.gtException {
        try {
            // Streams the item's content to the callback and returns GtHttp's result flag; there
            // is no 401 retry here.
            return http.getBinary(base_url + file.id + "/content?access_token=" + URLEncoder.encode(access_token, Enc), null, callback);
        } catch (UnsupportedEncodingException e) {
            throw new GtHttp.gtException(e);
        }
    }

    @Override
    public fileinfo setFile(final fileinfo file, long len, final GtHttp.ISetCallback callback) throws GtHttp.gtException {
        String resp;
        int flag = 0;

        final class FileCheck{
            public boolean isFind = false;
        }
        final FileCheck chk = new FileCheck();

        //同名ファイルの有無を確認
        fileinfo base = new fileinfo(fileinfo.TYPE_FOLDER, "", file.parent, null);
        // Lists the target folder only to detect a file with the same name: the callback records a
        // match and returns false, so on success list comes back empty but non-null.
        ArrayList<fileinfo> list = getFileList(base, new IFileListCallback() {
            @Override
            public boolean checkFile(fileinfo _file) {
                if(_file.name.equals(file.name))
                    chk.isFind = true;
                return false;
            }
        });

        // Null means the listing failed, so nothing is uploaded.
        if(list == null)
            return null;

        // onDuplicate lets the caller confirm overwriting; declining returns null without
        // uploading.
        if(chk.isFind && !callback.onDuplicate())
            return null;

        try {
            // A PUT to parent/files/name uploads len bytes supplied by the callback; the response
            // describes the stored file and is mapped with the parent id.
            resp = http.putBinary(base_url + file.parent + "/files/" + URLEncoder.encode(file.name, Enc)+"?access_token="+URLEncoder.encode(access_token, Enc), GtHttp.Put, null, callback, len);
            if(resp == null)
                return null;
            return Gson_fileTofileinfo(gson.fromJson(resp, Gson_fileinfo.class), file.parent);
        } catch(GtHttp.gtException e) {
            // Re-authenticates so that a later call can succeed, but returns null for this one
            // because the upload is not resent.
            if(e.code == 401 && flag == 0) {
                //再認証のみ行い、再送はしない
                Auth(refresh_token);
                return null;
            }
            throw(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
