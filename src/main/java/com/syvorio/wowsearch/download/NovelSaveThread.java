/*
 * Background thread that writes the saved form of a novel. It parses the item's JSON, puts the
 * parsed chapters array under "content", and saves it as name.ltb in a "name_id" folder under the
 * novel's directory. novelItem must be set before start(). A path that resolves outside the novel
 * category directory is not written, and JSON parse errors are printed and dropped.
 */
package com.syvorio.wowsearch.download;

import com.syvorio.wowsearch.data.letou.LtNovelItem;
import com.syvorio.wowsearch.network.JsonUtil;
import com.syvorio.wowsearch.utils.Config;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NovelSaveThread extends Thread
{
    /**
     * Must be set before the thread starts; run() reads it without a null check.
     */
    LtNovelItem novelItem;

    @Override
    public void run()
    {
        JSONObject jobj;
        try
        {
            jobj = new JSONObject(novelItem.getJsonString());
            JSONArray jarr = new JSONArray(novelItem.getChaptersStr());
            jobj.put("content", jarr);
            // Example: file name "book" and id "42" give "book_42/book.ltb".
            String filename = novelItem.getFilename() + "_" + novelItem.getId() + "/" + novelItem.getFilename() + ".ltb";
            String path = Config.getFilePath("novel", novelItem.getName(), filename);
            if (!isInsideDir(Config.getCategoryDir("novel"), path))
            {
                return;
            }
            JsonUtil.saveJson2File(path, jobj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Canonical prefix test against the base plus a separator; a path equal to the base, or an
     * IOException, gives false.
     */
    private static boolean isInsideDir(String baseDir, String path)
    {
        try
        {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
