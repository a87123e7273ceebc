/*
 * Gives the drive interface access to a Google Drive account through its REST endpoints, and each
 * request carries the bearer access token from OAuth2DriveAccess. Entries are keyed by Drive file
 * ids, with "root" standing for the top folder, and a folder is recognised by its MIME type.
 * getDriveInfo and getFileList retry once after a 401 with a token refreshed from refresh_token.
 * setFile first lists the parent folder to find a file with the same name. It then sends one
 * multipart request that either creates the file in the folder or overwrites the one it found.
 */
package com.drasato.driveapi;

import com.drasato.http.GtHttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Drive over the Drive API v3, authorised with an OAuth 2.0 refresh token that keyinfo
 * returns for storage and Auth turns back into an access token.
 */
public class DriveAccess_Google extends OAuth2DriveAccess{
    private final static String base_url = "https://www.googleapis.com/drive/v3/";
    private final static String upload_url = "https://www.googleapis.com/upload/drive/v3/files";
    /**
     * Drive's MIME type for folders; any other type is treated as a file.
     */
    private final static String folder_type = "application/vnd.google-apps.folder";
    /**
     * Account details kept after the first successful getDriveInfo.
     */
    private driveinfo     drvinfo      = null;

    public DriveAccess_Google() {
        super("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                "https://accounts.google.com/o/oauth2/v2/auth?access_type=offline&prompt=consent"
                + "&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive",
                "https://oauth2.googleapis.com/token");
    }

    /**
     * Authorization comes first, then more is read as name/value pairs, so it must hold an even
     * count. For example, header("Content-Type", "x") gives two entries, and header() gives
     * Authorization alone.
     */
    private GtHttp.RequestPropaties[] header(String... more) {
        GtHttp.RequestPropaties[] result = new GtHttp.RequestPropaties[1 + more.length / 2];
        result[0] = new GtHttp.RequestPropaties("Authorization", "Bearer " + access_token);
        for(int i = 0; i < more.length; i += 2)
            result[1 + i / 2] = new GtHttp.RequestPropaties(more[i], more[i + 1]);
        return result;
    }

    /**
     * Shapes of the JSON replies; only the keys asked for through the fields parameter are filled.
     */
    private class Gson_about {
        c_user user;
        class c_user {
            String displayName;
            String emailAddress;
        }
    }
    private class Gson_fileinfo {
        String id;
        String name;
        String mimeType;
        /**
         * A reply entry without size leaves 0.
         */
        long   size;
    }
    private class Gson_filearray {
        Gson_fileinfo[] files;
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
                // fields=user trims the reply to the user object.
                String resp = http.get(base_url + "about?fields=user", header());
                if(resp == null)
                    return null;
                Gson_about about = gson.fromJson(resp, Gson_about.class);

                // "root" is the API's alias of the root folder's id.
                drvinfo = new driveinfo(about.user.displayName, about.user.emailAddress,
                        new fileinfo(fileinfo.TYPE_FOLDER, "", "root", null));
                break;
            } catch(GtHttp.gtException e) {
                if(e.code == 401 && flag == 0) {
                    if(Auth(refresh_token) != null) {
                        flag = 1;
                        continue;
                    }
                    // A failed refresh ends the loop, and the still-null drvinfo is returned.
                    break;
                }
                throw(e);
            }
        }
        return drvinfo;
    }

    private fileinfo Gson_fileTofileinfo(Gson_fileinfo g, String parent_id) {
        // The id is Drive's file id; parent_id is the folder that was listed.
        fileinfo result = new fileinfo(folder_type.equals(g.mimeType) ? fileinfo.TYPE_FOLDER : fileinfo.TYPE_FILE, g.name, g.id, parent_id);
        result.size = g.size;
        return result;
    }

    @Override
    public ArrayList<fileinfo> getFileList(fileinfo base, IFileListCallback callback) throws GtHttp.gtException {
        ArrayList<fileinfo> result = null;
        int flag = 0;

        while(true) {
            try {
                // Asks for up to 1000 untrashed children of base in one page, each trimmed to the
                // four values Gson_fileinfo reads. base.id is quoted in the query, e.g. "'root' in
                // parents and trashed=false".
                String resp = http.get(base_url + "files?pageSize=1000" +
                        "&fields=" + URLEncoder.encode("files(id,name,mimeType,size)", Enc) +
                        "&q=" + URLEncoder.encode("'" + base.id + "' in parents and trashed=false", Enc), header());
                if(resp == null)
                    return null;

                result = new ArrayList<>();
                for(Gson_fileinfo fi : gson.fromJson(resp, Gson_filearray.class).files) {
                    fileinfo finfo = Gson_fileTofileinfo(fi, base.id);
                    // Entries the callback rejects are left out of the result.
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
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
        }
        return result;
    }

    @Override
    public boolean getFile(fileinfo file, GtHttp.IGetCallback callback) throws GtHttp.gtException {
        // alt=media returns the content instead of the metadata, streamed to callback.
        return http.getBinary(base_url + "files/" + file.id + "?alt=media", header(), callback);
    }

    @Override
    public fileinfo setFile(final fileinfo file, long len, final GtHttp.ISetCallback callback) throws GtHttp.gtException {
        // Id of a same-named file found by the listing callback; it stays null when there is none.
        final class FileCheck{
            public String id = null;
        }
        final FileCheck chk = new FileCheck();

        //同名ファイルの有無を確認
        ArrayList<fileinfo> list = getFileList(new fileinfo(fileinfo.TYPE_FOLDER, "", file.parent, null), new IFileListCallback() {
            @Override
            public boolean checkFile(fileinfo _file) {
                // Only files count as a clash; a folder with the same name does not.
                if(_file.type == fileinfo.TYPE_FILE && _file.name.equals(file.name))
                    chk.id = _file.id;
                return false;
            }
        });
        if(list == null)
            return null;

        // A clash is put to callback.onDuplicate, and false stops before any data is read.
        if(chk.id != null && !callback.onDuplicate())
            return null;

        // A clash overwrites that file (PATCH, sent as POST with the override header); otherwise a new
        // file is made in the folder.
        Map<String, Object> meta = new HashMap<>();
        meta.put("name", file.name);
        // parents is sent only when creating; an overwrite leaves the found file where it is.
        if(chk.id == null)
            meta.put("parents", new String[]{file.parent});
        // The body is head (the JSON metadata part plus the data part's header), then the caller's
        // data, then a tail that closes the boundary.
        String boundary = GtHttp.generateBoundary();
        final GtHttp.ISetCallback.setInfo head = new GtHttp.ISetCallback.setInfo(
                "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + toAsciiJson(meta) +
                "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n");
        final GtHttp.ISetCallback.setInfo tail = new GtHttp.ISetCallback.setInfo("\r\n--" + boundary + "--\r\n");

        try {
            // The file id is appended only for an overwrite; fields keeps the reply to the values
            // Gson_fileinfo reads.
            String resp = http.putBinary(upload_url + (chk.id == null ? "" : "/" + chk.id) +
                    "?uploadType=multipart&fields=" + URLEncoder.encode("id,name,mimeType,size", Enc), GtHttp.Post,
                    chk.id == null ? header("Content-Type", "multipart/related; boundary=" + boundary)
                            : header("Content-Type", "multipart/related; boundary=" + boundary, "X-HTTP-Method-Override", "PATCH"),
                    new GtHttp.ISetCallback() {
                        // Stage: 0 before head, 1 while the caller's data flows, 2 after tail,
                        // when null ends the stream.
                        private int part = 0;
                        @Override
                        public setInfo onSetdata() throws Exception {
                            if(part == 0) {
                                part = 1;
                                return head;
                            }
                            if(part == 1) {
                                setInfo d = callback.onSetdata();
                                if(d != null)
                                    return d;
                                part = 2;
                                return tail;
                            }
                            return null;
                        }
                        @Override
                        public boolean onDuplicate() {
                            // The duplicate question goes back to the caller's callback.
                            return callback.onDuplicate();
                        }
                    }, head.size + len + tail.size);
            if(resp == null)
                return null;
            return Gson_fileTofileinfo(gson.fromJson(resp, Gson_fileinfo.class), file.parent);
        } catch(GtHttp.gtException e) {
            // The data has been used, so only the token is renewed and the upload is not resent.
            if(e.code == 401) {
                Auth(refresh_token);
                return null;
            }
            throw(e);
        } catch (UnsupportedEncodingException e) {
            // Reaching here means URL-encoding failed, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
}
