package com.miletor.utils;

/**
 * One zip to download: its url, the prefix its entries are saved with, and the preference key
 * that is set once it is done (empty for none).
 */
public class DownloadInfo {
	private String fileUrl;
	private String filePrefix;
	private String key;

	public DownloadInfo(String fileUrl, String filePrefix, String key) {
		this.fileUrl = fileUrl;
		this.filePrefix = filePrefix;
		this.key = key;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getFilePrefix() {
		return filePrefix;
	}

	public String getKey() {
		return key;
	}
}
