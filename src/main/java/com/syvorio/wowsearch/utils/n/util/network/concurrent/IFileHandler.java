/*
 * Decides whether an existing file of a media type may be overwritten.
 */
package com.syvorio.wowsearch.utils.n.util.network.concurrent;

public interface IFileHandler {

    boolean overrideFile(IDownloadable.MEDIA_TYPE mediaType, String filePath);
}
