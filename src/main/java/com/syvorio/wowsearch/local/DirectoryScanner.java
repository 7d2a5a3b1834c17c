/*
 * Lists one directory and wraps each visible entry in a DirectoryContentData, with an icon decoded
 * from a sibling name.WOWICON file when one exists. Entries are split into directories, files and
 * the SD-card root, and each is also put in one combined list. A name.URL file met during the scan
 * is passed to checkIcon, which may turn a cached image into name.WOWICON. The mCancel flag is
 * polled throughout, and once it is set the scan returns null.
 */
package com.syvorio.wowsearch.local;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.syvorio.wowsearch.data.DirectoryContentData;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans a directory and collects its directories and files together with their icons.
 */
public class DirectoryScanner {
    private static final String TAG = "wowSearch:DirectoryScanner";
    public static final String SUFFIX_WOWICON = ".WOWICON";
    public static final String SUFFIX_ICON_URL = ".URL";
    public static final String SUFFIX_CL = ".CL";
    public static final String PREFIX_POINT = ".";
    /**
     * Polled after listFiles, before each entry and before the result is built; when true,
     * getDirectoryContents returns null instead of partial lists.
     */
    boolean mCancel;
    private File mCurrentDirectory;
    private String mSdCardPath;

    private void clearData() {
    }

    /**
     * An unreadable directory (listFiles gives null) yields empty lists, not null. Each
     * subdirectory's absolute path is compared with sdcardPath by exact string equality to route
     * it to mListSdCard.
     */
    public synchronized DirectoryContents getDirectoryContents(File currentDirectory, String sdcardPath) {
        DirectoryContents mDirectoryContents;
        mCurrentDirectory = currentDirectory;
        mSdCardPath = sdcardPath;
        Log.v(TAG, "Scanning directory " + mCurrentDirectory);

        File[] list = mCurrentDirectory.listFiles();

        if (mCancel) {
            Log.v(TAG, "Scan aborted");
            clearData();
            return null;
        }

        // Get array length thus allocating enough memory for the list
        int count;
        if (list != null) {
            count = list.length;
        } else {
            Log.v(TAG, "Returned null - inaccessible directory?");
            count = 0;
        }
        Log.v(TAG, "Counting files... (total count=" + count + ")");

        List<DirectoryContentData> listDir = new ArrayList<DirectoryContentData>(count);
        List<DirectoryContentData> listFile = new ArrayList<DirectoryContentData>(count);
        List<DirectoryContentData> listSdCard = new ArrayList<DirectoryContentData>(3);

        List<DirectoryContentData> listAllResource = new ArrayList<DirectoryContentData>();

        // Wrap the filenames in our simple DTO
        // (Sorting in String-order takes long and requires String operations for each comparison, do it once later instead)
        Drawable icon = null;
        if (list != null) {
            for (File file : list) {

                if (mCancel) {
                    Log.v(TAG, "Scan aborted while checking files");
                    clearData();
                    return null;
                }

                // Skip hidden files
                if (file.getName().substring(0, 1).equals(PREFIX_POINT)) {
                    continue;
                }

                //Skip appname.WOWICON file
                if (file.getName().endsWith(SUFFIX_WOWICON)) {
                    continue;
                }

                // Like the .WOWICON companions above, .CL files are left out of every list.
                if (file.getName().endsWith(SUFFIX_CL)) {
                    continue;
                }

                // Check and get icon file appname.URL in order to convert it
                // to appname.WOWICON file
                if (file.getName().endsWith(SUFFIX_ICON_URL)) {

                    // Strips the suffix to get the owning entry's name, e.g. song.mp3.URL gives
                    // song.mp3, whose icon becomes song.mp3.WOWICON. An icon created here is read
                    // only by entries handled later in this loop or by a later scan.
                    String fileName = file.getName().substring(0,
                            file.getName().indexOf(SUFFIX_ICON_URL));
                    String destFold = mCurrentDirectory.getAbsolutePath();

                    checkIcon(fileName, destFold);

                    continue;
                }

                if (file.isDirectory()) {
                    //sdcard directory
                    if(file.getAbsolutePath().equals(mSdCardPath)){
                        // icon is shared across iterations, so it is reset here so the combined
                        // list below does not reuse the previous entry's drawable.
                        icon = null;
                        listSdCard.add(new DirectoryContentData(file.getName(), "", icon));
                    }
                    //folder directory
                    else{
                        icon = getDrawableByAlbumName(file.getAbsolutePath() + SUFFIX_WOWICON);
                        listDir.add(new DirectoryContentData(file.getName(), "", icon));
                    }
                } else {
                    icon = getDrawableByAlbumName(file.getAbsolutePath() + SUFFIX_WOWICON);
                    listFile.add(new DirectoryContentData(file.getName(), "", icon));
                }

                listAllResource.add(new DirectoryContentData(file.getName(), "", icon));
            }
        }

        clearData();

        // Sort each list
        Log.v(TAG, "Sorting results...");
        // Uses DirectoryContentData's natural order; listSdCard stays unsorted.
        Collections.sort(listDir);
        Collections.sort(listFile);
        Collections.sort(listAllResource);

        mDirectoryContents = null;
        // A cancel arriving during sorting still discards the results.
        if (!mCancel) {
            Log.v(TAG, "Sending data back to main thread");
            mDirectoryContents = new DirectoryContents();

            mDirectoryContents.mListDir = listDir;
            mDirectoryContents.mListFile = listFile;
            mDirectoryContents.mListSdCard = listSdCard;

            mDirectoryContents.mListAllResource = listAllResource;

            // Wall-clock milliseconds when the result was built, so two scans finishing in the
            // same millisecond share an id.
            mDirectoryContents.mScannerId = System.currentTimeMillis();
            Log.d(TAG, "listSdCard.size()="+listSdCard.size()+","+"listDir.size()="+listDir.size());
        }

        return mDirectoryContents;
    }

    /**
     * Returns null when the file is missing or undecodable (decodeFile gives null) or when
     * decoding throws, including OutOfMemoryError, so a bad icon never aborts the scan.
     */
    Drawable getDrawableByAlbumName(String imagePath) {
        BitmapDrawable bDrawable;
        Drawable drawable = null;
        try {
            //read image to bitmap
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inDensity = 160;
            Bitmap bp = BitmapFactory.decodeFile(imagePath, ops);

            //find file to bitmap, then set to drawable
            if (bp == null) {
                drawable = null;
            } else {
                bDrawable = new BitmapDrawable(bp);
                drawable = bDrawable;
            }
        } catch (OutOfMemoryError oom) {
            Log.w(TAG, "OOM happened when load bitmap for: " + imagePath);
            drawable = null;
        } catch (Exception ex) {
            Log.d(TAG, "getDrawableByAlbumName "+imagePath+" Exception");
            drawable = null;
        }

        return drawable;
    }

    /**
     * Deletes a file or whole directory, then its .WOWICON, .URL and .CL companions even when
     * deletePath itself does not exist. It locks the class, not a scanner instance.
     */
    public synchronized static void removeDirectoryContents(String deletePath) {

        File file = new File(deletePath);
        if(file.isFile()){
            Helper.deleteFile(deletePath);
        }else if(file.isDirectory()){
            Helper.deleteDir(deletePath);
        }else{
            Log.d(TAG, deletePath + " type is unkown!!!");
        }

        //delete the icon, the icon url and the .CL companion file
        Helper.deleteFile(deletePath + SUFFIX_WOWICON);
        Helper.deleteFile(deletePath + SUFFIX_ICON_URL);
        Helper.deleteFile(deletePath + SUFFIX_CL);
    }

    /**
     * Reads the URL text stored in fileName.URL and looks in the temp image directory for a file
     * named by its MD5. Only if a regular file is found is it copied to fileName.WOWICON and the
     * .URL removed; otherwise the .URL stays and is retried next scan.
     */
    private void checkIcon(String fileName, String destFold) {
        String url = Helper.readFileFrom(fileName + SUFFIX_ICON_URL, destFold);
        String imagePath = Config.getImageTempDir() + "/" + Helper.md5Encode(url);
        String newIconName = destFold + "/" + fileName + SUFFIX_WOWICON;
        File mIconFile = new File(imagePath);

        // If the cached icon exists, copy it to the new icon name and delete the URL file
        if (mIconFile.exists() && !mIconFile.isDirectory()) {
            Helper.copyFileTo(imagePath, newIconName);
            Helper.deleteFile(destFold + "/" + fileName + SUFFIX_ICON_URL);
        }
    }
}
