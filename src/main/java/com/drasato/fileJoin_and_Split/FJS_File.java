/*
 * Describes a split result as JSON: the source file's name and size, plus the name and size of
 * each part. The constructor copies these from a SplitInfo. toJsonOutput writes them as UTF-8
 * bytes behind a comment header, and BuldFromJson reads that text back with Gson.
 */
package com.drasato.fileJoin_and_Split;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class FJS_File {

    public final int version;
    public String name;
    public long size;
    public FJS_Detail[] details;    //読み込み分割ファイル名と、そのサイズ

    FJS_File(SplitInfo sp){
        version = 1;
        name = sp.infile.name;
        size = sp.infile.size;

        // Skips details[0] of the SplitInfo. For example, four SplitInfo details give three
        // entries, copied from indexes 1 to 3.
        details = new FJS_Detail[sp.details.length - 1];

        for(int i = 0; i < details.length; i++){
            SplitInfo.SplitDetail d = (SplitInfo.SplitDetail)sp.details[i+1];
            details[i] = new FJS_Detail(d.name, d.size);
        }
    }

    public static FJS_File BuldFromJson(String json){

        Gson gson = new Gson();

        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);

        return gson.fromJson(reader, FJS_File.class);

    }

    public byte[] toJsonOutput(){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        String output = "/******************************************************************************\n" +
                "* FileJoin & Split Setting File\n" +
                "* http://app-site.example/software/filejoinandsplit/\n" +
                "******************************************************************************/\n" + gson.toJson(this);


        byte[] result = null;
        try {
            // If UTF-8 were unsupported, the exception is printed and null is returned.
            result = output.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public class FJS_Detail {
        public String name;
        public long size;

        FJS_Detail(String _name, long _size){
            name = _name;
            size = _size;
        }
    }

}
