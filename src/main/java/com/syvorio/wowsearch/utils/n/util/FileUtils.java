/*
 * Deletes a file or a whole directory tree and creates files set to a given length.
 * createEmptyFile first clears the path with deleteFile, makes the parent directories, sets the
 * length through RandomAccessFile, and deletes the file again if that fails.
 */
package com.syvorio.wowsearch.utils.n.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

	private final static String TAG = FileUtils.class.getName();
	
	/**
	 * A null or missing file returns true; otherwise the result is true only if every child and
	 * the file itself were deleted. Children go first because a directory can only be deleted once
	 * it is empty.
	 */
	public static boolean deleteFile(File file) {
		boolean ret = true;

		if (file == null) {
			return ret;
		}

		if (file.exists()) {
			File[] files = file.listFiles();

			if (files != null && files.length > 0) {
				for (File f : files) {
					ret &= deleteFile(f);
				}
			}

			ret &= file.delete();
		}

		return ret;
	}
	
	/**
	 * create empty file with given length
	 */
	public static boolean createEmptyFile(File file, long length) {
		boolean ret = false;
		if (file == null) {
			return ret;
		}
		// If the path can't be cleared the method returns false, whatever the second attempt does.
		if (!deleteFile(file)) {
			// try once more before giving up
			deleteFile(file);
			return ret;
		}
		File parentFile = file.getParentFile();
		if (parentFile != null) {
			parentFile.mkdirs();
		}
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			// Growing a file this way leaves the added bytes' contents undefined, so "empty" means
			// sized, not zero-filled.
			randomAccessFile.setLength(length);
			ret = true;
		} catch (IOException ioException) {
			LogUtils.e(TAG, "fail to create new file with length " + length + "," + file.getPath(), ioException);
		}finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					LogUtils.e(TAG, "fail to close RandomAccessFile when create new file with length " + length + "," + file.getPath(), e);
				}
			}
			
		}
		// Removes any file left behind by a failed create or resize.
		if (!ret) {
			deleteFile(file);
		}
		return ret;
	}
	
}
