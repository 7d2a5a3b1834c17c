package com.syvorio.wowsearch.local;

import com.syvorio.wowsearch.data.DirectoryContentData;

import java.util.List;

/**
 * Result of one directory scan; every list holds entries whose names do not start with "." and
 * whose names do not end in the icon, URL or CL suffixes.
 */
public class DirectoryContents {

    public List<DirectoryContentData> mListDir;
    public List<DirectoryContentData> mListSdCard;
    public List<DirectoryContentData> mListFile;

    public List<DirectoryContentData> mListAllResource;
    /**
     * Time (in milliseconds) at which the scan producing this object finished.
     */
    public long mScannerId;
}
