package com.miletor.utils;

public interface DownloadCompleteListener {
	void success();

	void exception(Exception e);
}
