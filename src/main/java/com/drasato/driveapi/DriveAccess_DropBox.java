/*
 * Gives the drive interface access to a Dropbox account: account details, folder listings,
 * downloads and uploads go over HTTP with the bearer access token held by OAuth2DriveAccess.
 * Metadata calls go through rpc as JSON posts to the API host. Downloads and uploads go to the
 * content host and carry their argument as ASCII-only JSON in the Dropbox-API-Arg header. Entries
 * are keyed by their display path, so a child's id is the parent's path plus "/" and its name.
 * getDriveInfo and getFileList refresh the token once on a 401 and retry, and setFile lists the
 * target folder before uploading to detect a name clash.
 */
package com.drasato.driveapi;

import com.google.gson.annotations.SerializedName;
import com.drasato.http.GtHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dropbox over the API v2, authorised with an OAuth 2 refresh token (offline access) that keyinfo
 * returns for storage and Auth turns back into an access token. Ids are the entries' paths.
 */
public class DriveAccess_DropBox extends OAuth2DriveAccess{
    private final static String api_url = "https://api.dropboxapi.com/2/";
    private final static String content_url = "https://content.dropboxapi.com/2/";
    /**
     * Account details from the first successful getDriveInfo; later calls return them without a
     * request.
     */
    private driveinfo     drvinfo      = null;

    public DriveAccess_DropBox() {
        super("YOUR_APP_KEY", "YOUR_APP_SECRET",
                "https://www.dropbox.com/oauth2/authorize?token_access_type=offline",
                "https://api.dropboxapi.com/oauth2/token");
    }

    /**
     * Builds the {"path": ...} argument that list_folder, download and upload take; callers may
     * add keys to the returned map, as setFile adds the write mode.
     */
    private Map<String, Object> arg(String path) {
        Map<String, Object> result = new HashMap<>();
        result.put("path", path);
        return result;
    }

    // An RPC call: the JSON argument (none when null) is posted, the JSON result returned.
    private String rpc(String url, Object arg) throws GtHttp.gtException {
        // With no argument the body is empty and Content-Type is left out, so the request carries
        // only the Authorization header.
        final GtHttp.ISetCallback.setInfo body = new GtHttp.ISetCallback.setInfo(arg == null ? "" : toAsciiJson(arg));
        return http.putBinary(url, GtHttp.Post, arg == null ? new GtHttp.RequestPropaties[]{
                new GtHttp.RequestPropaties("Authorization", "Bearer " + access_token)} : new GtHttp.RequestPropaties[]{
                new GtHttp.RequestPropaties("Authorization", "Bearer " + access_token),
                new GtHttp.RequestPropaties("Content-Type", "application/json")},
                new GtHttp.ISetCallback() {
                    // Hands out the whole body once and then null to end the stream; an empty body
                    // ends at once.
                    private boolean sent = false;
                    @Override
                    public setInfo onSetdata() {
                        if(sent || body.size == 0)
                            return null;
                        sent = true;
                        return body;
                    }
                    @Override
                    public boolean onDuplicate() {
                        // This request writes no file, so there is nothing to clash with and the
                        // answer is yes.
                        return true;
                    }
                }, body.size);
    }

    /**
     * Shapes of the JSON replies that Gson fills; field names match the reply keys.
     */
    private class Gson_account {
        c_name  name;
        String  email;
        class c_name {
            String display_name;
        }
    }
    private class Gson_fileinfo {
        /**
         * The entry kind comes as ".tag": "folder" makes a folder, and any other value a file.
         */
        @SerializedName(".tag")
        String tag;
        String name;
        String path_display;
        long   size;
    }
    private class Gson_filearray {
        Gson_fileinfo[] entries;
    }

    @Override
    public driveinfo getDriveInfo() throws GtHttp.gtException{
        // Becomes 1 once a refreshed token has been tried.
        int  flag=0;

        if(drvinfo != null)
            return drvinfo;

        // One 401 refreshes the token and retries; a second 401 is rethrown.
        while(true) {
            try {
                String resp = rpc(api_url + "users/get_current_account", null);
                if(resp == null)
                    return null;
                Gson_account account = gson.fromJson(resp, Gson_account.class);

                // The root folder's path is "".
                drvinfo = new driveinfo(account.name.display_name, account.email, new fileinfo(fileinfo.TYPE_FOLDER, "", "", null));
                break;
            } catch(GtHttp.gtException e) {
                if(e.code == 401 && flag == 0) {
                    // If the refresh yields no token the loop ends and the still-null drvinfo is
                    // returned.
                    if(Auth(refresh_token) != null) {
                        flag = 1;
                        continue;
                    }
                    break;
                }
                throw(e);
            }
        }
        return drvinfo;
    }

    /**
     * The id is the display path, so it can be passed straight back as a path argument.
     */
    private fileinfo Gson_fileTofileinfo(Gson_fileinfo g, String parent_id) {
        fileinfo result = new fileinfo("folder".equals(g.tag) ? fileinfo.TYPE_FOLDER : fileinfo.TYPE_FILE, g.name, g.path_display, parent_id);
        result.size = g.size;
        return result;
    }

    @Override
    public ArrayList<fileinfo> getFileList(fileinfo base, IFileListCallback callback) throws GtHttp.gtException {
        ArrayList<fileinfo> result = null;
        int flag = 0;

        while(true) {
            try {
                // The entries array of the reply becomes the list, and each entry's parent is
                // base.id.
                String resp = rpc(api_url + "files/list_folder", arg(base.id));
                if(resp == null)
                    return null;

                result = new ArrayList<>();
                for(Gson_fileinfo fi : gson.fromJson(resp, Gson_filearray.class).entries) {
                    fileinfo finfo = Gson_fileTofileinfo(fi, base.id);
                    // The callback sees every entry, but those it rejects are left out of the
                    // result.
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
                    break;
                }
                throw(e);
            }
        }
        return result;
    }

    @Override
    public boolean getFile(fileinfo file, GtHttp.IGetCallback callback) throws GtHttp.gtException {
        // The path goes in the Dropbox-API-Arg header rather than the body, and the file's bytes
        // are streamed to callback.
        return http.getBinary(content_url + "files/download", new GtHttp.RequestPropaties[]{
                new GtHttp.RequestPropaties("Authorization", "Bearer " + access_token),
                new GtHttp.RequestPropaties("Dropbox-API-Arg", toAsciiJson(arg(file.id)))}, callback);
    }

    @Override
    public fileinfo setFile(final fileinfo file, long len, final GtHttp.ISetCallback callback) throws GtHttp.gtException {
        // Holder that lets the anonymous listing callback record a match, since captured locals
        // must be final.
        final class FileCheck{
            public boolean isFind = false;
        }
        final FileCheck chk = new FileCheck();

        //同名ファイルの有無を確認
        ArrayList<fileinfo> list = getFileList(new fileinfo(fileinfo.TYPE_FOLDER, "", file.parent, null), new IFileListCallback() {
            @Override
            public boolean checkFile(fileinfo _file) {
                if(_file.name.equals(file.name))
                    chk.isFind = true;
                // Returning false keeps the list empty; only the flag matters here, and a null
                // list means the listing failed.
                return false;
            }
        });
        if(list == null)
            return null;

        // A clash is put to callback.onDuplicate, and false stops before any data is read.
        if(chk.isFind && !callback.onDuplicate())
            return null;

        // For example, parent "/docs" and name "a.bin" give "/docs/a.bin"; overwrite mode replaces
        // a clashing file.
        Map<String, Object> arg = arg(file.parent + "/" + file.name);
        arg.put("mode", "overwrite");
        try {
            String resp = http.putBinary(content_url + "files/upload", GtHttp.Post, new GtHttp.RequestPropaties[]{
                    new GtHttp.RequestPropaties("Authorization", "Bearer " + access_token),
                    new GtHttp.RequestPropaties("Content-Type", "application/octet-stream"),
                    new GtHttp.RequestPropaties("Dropbox-API-Arg", toAsciiJson(arg))}, callback, len);
            if(resp == null)
                return null;
            // The upload reply is the new entry's metadata, mapped with the given parent.
            return Gson_fileTofileinfo(gson.fromJson(resp, Gson_fileinfo.class), file.parent);
        } catch(GtHttp.gtException e) {
            // The data has been used, so only the token is renewed and the upload is not resent.
            if(e.code == 401) {
                Auth(refresh_token);
                return null;
            }
            throw(e);
        }
    }
}
