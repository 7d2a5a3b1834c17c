/*
 * Runnable download job bound to one task, stoppable via quit.
 */
package com.syvorio.wowsearch.download;

interface DownloadWorker extends Runnable {
	String PART_SUFIX = ".part";
	boolean isQuit();

	void quit();

	DownloadTaskInfo getTask();
}
