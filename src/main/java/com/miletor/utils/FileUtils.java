/*
 * Manages the app's files under the external storage root: a hex-encoded start counter in a hidden
 * file, lesson MP3s and other downloads kept in a fiftylanguages folder, and zip archives that are
 * downloaded and then unpacked into that folder under a name prefix. Local names and remote URLs
 * for lesson index N are both built from the learning language code and the one-based number N+1.
 * The zip methods report through a DownloadAndUnzipListener and poll a Canceller between buffer
 * reads and between entries. The first zip method also publishes its phase in static flags that
 * other code can read while it runs.
 */
package com.miletor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.miletor.fr.DownloadAndUnzipListener;
import com.miletor.fr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Covers the casts of zipFile.entries() to Enumeration<ZipEntry> in the extraction methods.
 */
@SuppressWarnings("unchecked")
public class FileUtils {
	private static final String CTR_FILE_NAME = ".ctr";
	/**
	 * Resolved once at class load; every path in this class is built under it.
	 */
	public static final File ROOT = Environment.getExternalStorageDirectory();

	public static final long SIZE_KB = 1024L;
	public static final long SIZE_MB = SIZE_KB * SIZE_KB;
	/**
	 * Binary units computed in long because of the 1024L seed: SIZE_MB is 1,048,576 and SIZE_GB is
	 * 1,073,741,824.
	 */
	public static final long SIZE_GB = SIZE_KB * SIZE_KB * SIZE_KB;

	/**
	 * Reads the whole counter file and parses it as hexadecimal, so contents "1f" give 31. A
	 * missing file, a read error or non-hex contents all give 0, because every exception is caught
	 * here.
	 */
	public static int getStartCount() {
		int ret = 0;
		try {
			File file = new File(ROOT, CTR_FILE_NAME);
			if (file.exists()) {
				// Reads in 128-byte chunks and joins them in baos, so contents of any length are
				// parsed as one string.
				byte[] data = new byte[128];
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while (true) {
					int read = fis.read(data);
					if (read == -1) {
						break;
					}
					baos.write(data, 0, read);
				}
				fis.close();
				ret = Integer.parseInt(new String(baos.toByteArray()), 16);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Overwrites the counter file with count as lowercase hex, so 31 is stored as "1f", the form
	 * getStartCount parses.
	 */
	public final static void setStartCount(int count) {
		try {
			File file = new File(ROOT, CTR_FILE_NAME);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(Integer.toHexString(count).getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no name can be built, otherwise a File inside the fiftylanguages folder
	 * that need not exist yet.
	 */
	public final static File getLocalFile(int index, Context context) {
		String fileName = getFileName(index, context);
		return (fileName != null) ? (getFiftyLangFile(fileName, context)) : (null);
	}

	/**
	 * Builds the name from the language code and a one-based, four-digit zero-padded number: code
	 * "de" and index 4 give "de-B0005.mp3". Returns null when no language code is set.
	 */
	public final static String getFileName(int index, Context context) {
		String fileName = null;

		String learningLanCode = Utils.getLearingLanguageCode();
		if (learningLanCode != null) {
			String TEMPLATE = learningLanCode + "-B%04d.mp3";
			fileName = String.format(TEMPLATE, (index + 1));
		}
		return fileName;
	}

	/**
	 * Creates the fiftylanguages folder on demand so callers can open the returned file for
	 * writing at once. Returns null when fileName is null or building the path throws.
	 */
	public final static File getFiftyLangFile(String fileName, Context context) {
		File ret = null;
		try {
			File file = new File(ROOT, "fiftylanguages/");
			if (file.exists() == false) {
				file.mkdirs();
			}
			if (file != null && fileName != null) {
				ret = new File(file, fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Resolves where an archive entry is written: prefix plus entry name inside the fiftylanguages
	 * folder. Canonical paths are compared, so names with ".." or other parts that resolve outside
	 * the folder raise an IOException, which ends the surrounding extraction. The trailing
	 * separator keeps a sibling folder whose name merely starts the same way from passing.
	 */
	private static File getZipEntryFile(String prefix, ZipEntry entry,
			Context context) throws IOException {
		File outFile = getFiftyLangFile(prefix + entry.getName(), context);
		String base = new File(ROOT, "fiftylanguages/").getCanonicalPath()
				+ File.separator;
		if (outFile == null || !outFile.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid zip entry: " + entry.getName());
		}
		return outFile;
	}

	/**
	 * Uses the same one-based, zero-padded number as getFileName: index 4 gives "0005.mp3" under
	 * the language's SOUND folder. Returns null without a language code.
	 */
	public final static String getLessonFileURL(int index) {
		String ret = null;
		String learningLanCode = Utils.getLearingLanguageCode();
		if (learningLanCode != null) {
			ret = ("http://lessons.example/audio/" + learningLanCode + "/SOUND/%04d.mp3");
			ret = String.format(ret, (index + 1));
		}
		return ret;
	}

	/**
	 * Pairs the local file and the URL for the same index and runs the download on the calling
	 * thread.
	 */
	public static File downloadLessonFile(Context context, int index)
			throws Exception {
		File file = getLocalFile(index, context);
		String url = getLessonFileURL(index);
		downloadFile(context, file, url);
		return file;
	}

	/**
	 * Fails early with the go-online message when offline; otherwise the whole response is held in
	 * memory as one byte array and then overwrites the file.
	 */
	public static void downloadFile(Context context, File file, String url)
			throws Exception {
		if (Utils.isDeviceOnline(context) == false) {
			throw new Exception(StringUtils.getStringGoOnline());
		}
		byte[] data = HttpUtils.getHttpResponse(url);
		FileOutputStream f = new FileOutputStream(file);
		f.write(data);
		f.close();
	}

	public final static String getAnthemFileURL(String fileName) {
		return "http://media.example/anthems/" + fileName;
	}

	/**
	 * Performs the same write as the synchronous overload but on an AsyncTask. No online check is
	 * made here, so offline failures reach the listener as an exception in onPostExecute.
	 */
	public static void downloadFile(Context context, final File file,
			final DownloadCompleteListener dcl, final String url) {
		new AsyncTask<String, String, String>() {

			// Carries a failure from doInBackground to onPostExecute; it is set only in the
			// background and read after the background work ends.
			private Exception exception;

			@Override
			protected String doInBackground(String... params) {
				try {
					byte[] data = HttpUtils.getHttpResponse(url);
					FileOutputStream f = new FileOutputStream(file);
					f.write(data);
					f.close();
				} catch (Exception e) {
					exception = e;
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if (dcl != null) {
						if (exception != null)
							dcl.exception(exception);
						else
							dcl.success();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};

		}.execute();
	}

	/**
	 * Returns the folder's names, optionally filtered, sorted with FilenameComparator. A missing
	 * folder makes list return null; sorting null throws, the exception is caught, and null is
	 * returned.
	 */
	public final static String[] getFileList(FilenameFilter ff) {
		String[] ret = null;
		try {
			File file;
			file = new File(ROOT, "fiftylanguages/");

			if (ff != null) {
				ret = file.list(ff);
			} else {
				ret = file.list();
			}
			Arrays.sort(ret, new FilenameComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Deletes every matching entry directly inside the folder and ignores failed deletions. A
	 * missing folder makes listFiles return null; the loop then throws, that exception is caught,
	 * and nothing is deleted.
	 */
	public final static void deleteFiles(FilenameFilter ff) {
		try {
			File file = new File(ROOT, "fiftylanguages/");
			File[] files;
			if (ff != null) {
				files = file.listFiles(ff);
			} else {
				files = file.listFiles();
			}
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the folder is missing; the result of delete is not checked.
	 */
	public final static void deleteFile(String fileName) {
		try {
			File file = new File(ROOT, "fiftylanguages/");
			if (file.exists()) {
				File dFile = new File(file, fileName);
				dFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared status read through the getters below; only downloadAndExtractZippedMp3File sets and
	 * clears them.
	 */
	private static boolean isDownloadingLessons = false;
	private static boolean isExtractingLessons = false;
	private static String downloadingWhat = null;

	public static boolean isDownloadingLessons() {
		return isDownloadingLessons;
	}

	public static boolean isExtractingLessons() {
		return isExtractingLessons;
	}

	public static String getDownloadingWhat() {
		return downloadingWhat;
	}

	/**
	 * It will simply download and unzip the file.
	 * 
	 * @param fileUrl
	 * @param what
	 * @param context
	 * @param dl
	 * @throws Exception
	 */
	public final static void downloadAndExtractZippedMp3File(
			String fileUrl, final String what, Context context,
			final DownloadAndUnzipListener dl, Canceller canceller)
			throws Exception {
		// Flags are raised before any work so readers see the download phase at once. Both exits
		// below reset all three, on success and when an exception is rethrown.
		isDownloadingLessons = true;
		downloadingWhat = what;
		try {
			int len;
			boolean needsDownloading = true;

			// Keeps the leading slash, so ".../x.zip" gives "/x.zip"; File(dir, "/x.zip") still
			// resolves inside dir.
			String fileName = fileUrl.substring(fileUrl.lastIndexOf("/"));
			File outputFile = getFiftyLangFile(fileName, context);

			byte[] buffer = new byte[1024];
			FileOutputStream f;

			long totalRead = 0;

			// extract from an already downloaded zip file if there is one
			if (outputFile.exists() && outputFile.isFile()
					&& outputFile.length() > 0) {
				// An existing non-empty archive is reused. Any failure opening or reading it is
				// caught here and leaves needsDownloading true, so the archive is fetched again
				// and overwritten.
				try {
					ZipFile zipFile = new ZipFile(outputFile);
					// Switches to the extracting phase, and downloadedCompleted fires before any
					// entry is written because no download is needed.
					isExtractingLessons = true;
					isDownloadingLessons = false;
					Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
							.entries();
					dl.downloadedCompleted();
					while (!canceller.isCanclled()
							&& entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						// Only entries ending in .mp3, in any letter case, are written, each as
						// "LESSONS_" plus its entry name.
						if (entry.getName().toLowerCase().endsWith(".mp3")) {
							f = new FileOutputStream(getZipEntryFile("LESSONS_",
									entry, context));
							InputStream is = zipFile.getInputStream(entry);
							while (!canceller.isCanclled()
									&& (len = is.read(buffer)) != -1) {
								if (len > 0) {
									f.write(buffer, 0, len);
								}
							}
							f.close();
							is.close();
						}
					}
					zipFile.close();
					// Also reached after a cancel during this extraction, so a cancel here skips
					// the download as well.
					needsDownloading = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// if there is no usable zip file then download and extract
			if (needsDownloading) {
				HttpURLConnection c = (HttpURLConnection) new URL(fileUrl)
						.openConnection();
				// The 5000 ms limit applies only to connecting.
				c.setConnectTimeout(5000);
				c.setRequestMethod("GET");
				c.connect();
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// Content-Length is -1 when the server does not send it. Progress is bytes
					// read over length: 250,000 of 1,000,000 gives 25. The long multiply by 100
					// keeps large files from overflowing int, and an unknown length reports 0 on
					// every chunk.
					long length = c.getContentLength();

					InputStream in = c.getInputStream();

					f = new FileOutputStream(outputFile);

					while (!canceller.isCanclled()
							&& (len = in.read(buffer)) != -1) {
						if (len > 0) {
							f.write(buffer, 0, len);
							totalRead += len;
							if (length > 0) {
								int progress = (int) ((totalRead * 100l) / length);
								dl.progress(progress);
							} else {
								dl.progress(0);
							}
						}
					}
					f.close();
					in.close();
					c.disconnect();

					// start unzipping if the downloading has not been canceled
					if (!canceller.isCanclled()) {
						// Reached only after a read that was not cancelled. During this extraction
						// a cancel is checked only between entries, so an entry that has started
						// is copied to its end.
						dl.downloadedCompleted();
						isExtractingLessons = true;
						isDownloadingLessons = false;
						ZipFile zipFile = new ZipFile(outputFile);
						Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
								.entries();
						while (!canceller.isCanclled()
								&& entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							if (entry.getName().toLowerCase().endsWith(".mp3")) {
								f = new FileOutputStream(
										getZipEntryFile("LESSONS_",
												entry, context));
								InputStream is = zipFile.getInputStream(entry);
								while ((len = is.read(buffer)) != -1) {
									if (len > 0) {
										f.write(buffer, 0, len);
									}
								}
								f.close();
								is.close();
							}
						}
						zipFile.close();
					} else {
						// if the downloading has been canceled then delete the
						// incomplete downloaded zipped file
						outputFile.delete();
					}
				} else {
					// Any response other than 200 closes the connection and fails with the
					// server-down message, which the outer catch rethrows after resetting the
					// flags.
					c.disconnect();
					throw new Exception(
							context.getString(R.string.message_server_down));
				}
			}
		} catch (Exception e) {
			// Flags are cleared before rethrowing so the status getters do not keep reporting a
			// failed run.
			isDownloadingLessons = false;
			isExtractingLessons = false;
			downloadingWhat = null;
			throw e;
		}
		isDownloadingLessons = false;
		isExtractingLessons = false;
		downloadingWhat = null;
	}

	public final static void downloadAndExtractZippedFiles(String fileUrl,
			Context context, Canceller canceller,
			final DownloadAndUnzipListener dl, final String filePrefix)
			throws Exception {
		try {
			// A cancel before starting, or being offline, fails with UnknownHostException carrying
			// the go-online message.
			if (canceller.isCanclled() || !Utils.isDeviceOnline(context)) {
				throw new UnknownHostException(
						context.getString(R.string.go_online_to_install_vocabulary));
			}
			// the download goes to a temporary file which gets the final
			// name once it has been extracted
			String tempFileName = "/TEMP_"
					+ fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
			// The temp name gets its slash back: ".../v.zip" gives "/TEMP_v.zip", while fileName
			// is "/v.zip".
			String fileName = fileUrl.substring(fileUrl.lastIndexOf("/"));

			byte[] buffer = new byte[1024];
			FileOutputStream f;
			long totalRead = 0;

			File tempFile = getFiftyLangFile(tempFileName, context);
			File outputFile = getFiftyLangFile(fileName, context);
			HttpURLConnection c = null;

			try {
				c = (HttpURLConnection) new URL(fileUrl).openConnection();
				c.setConnectTimeout(5000);
				c.setRequestMethod("GET");
				c.connect();
				int len;
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					long length = c.getContentLength();
					// Show output on log window
					Log.i("DREG", "FILE_LENGHT=" + length + ">" + fileUrl);
					InputStream in;
					long fileLenght = 0;
					if (outputFile.exists() && outputFile.isFile()) {
						fileLenght = outputFile.length();
					}
					// Equal sizes mean an earlier run left a complete archive under the final
					// name. An unknown length of -1 never equals a file length, so the archive is
					// always downloaded then.
					if (length != fileLenght) {
						in = c.getInputStream();
						f = new FileOutputStream(tempFile);
						while (!canceller.isCanclled()
								&& (len = in.read(buffer)) != -1) {
							if (len > 0) {
								f.write(buffer, 0, len);
								totalRead += len;
								if (length > 0) {
									int progress = (int) ((totalRead * 100l) / length);
									dl.progress(progress);
								} else {
									dl.progress(0);
								}
							}
						}
						f.close();
						in.close();
						// Byte progress ends here; from now on the listener's progress counts
						// extracted entries.
						dl.downloadedCompleted();
						ZipFile zipFile = new ZipFile(tempFile);

						Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
								.entries();
						int size = zipFile.size();
						int count = 0;
						while (!canceller.isCanclled()
								&& entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							// Every entry is extracted here, not only MP3s, each under filePrefix
							// plus its entry name.
							File outFile = getZipEntryFile(filePrefix,
									entry, context);
							f = new FileOutputStream(outFile);
							InputStream is = zipFile
									.getInputStream(entry);
							while ((len = is.read(buffer)) != -1) {
								if (len > 0) {
									f.write(buffer, 0, len);
								}
							}
							f.close();
							is.close();
							count++;
							// Progress is entries done over total entries: 3 of 12 gives 25. An
							// empty archive never enters the loop, so size is never a zero divisor
							// here.
							dl.progress((count * 100) / size);
						}
						zipFile.close();
						if (!canceller.isCanclled())
							dl.unzippingCompleted();
						// The archive gets its final name only after extraction; that name is what
						// the length check above compares on the next call.
						tempFile.renameTo(outputFile);
					} else {
						dl.downloadedCompleted();
						ZipFile zipFile = new ZipFile(outputFile);
						Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
								.entries();
						int size = zipFile.size();
						int count = 0;
						while (!canceller.isCanclled()
								&& entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							File outFile = getZipEntryFile(filePrefix,
									entry, context);
							// For a kept archive, entries whose target file already exists are
							// skipped but still counted, so progress still reaches 100.
							if (!outFile.exists()) {
								f = new FileOutputStream(outFile);
								InputStream is = zipFile
										.getInputStream(entry);
								while ((len = is.read(buffer)) != -1) {
									if (len > 0) {
										f.write(buffer, 0, len);
									}
								}
								f.close();
								is.close();
							}
							count++;
							dl.progress((count * 100) / size);
						}
						zipFile.close();
						if (!canceller.isCanclled())
							dl.unzippingCompleted();
					}

				} else {
					Log.i("DREG",
							"NOT_OK=>" + fileUrl);
					throw new Exception(
							context.getString(R.string.message_server_down));
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				c.disconnect();
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
	}

	/**
	 * Runs the same compare, download and extract steps for each DownloadInfo, without listener
	 * callbacks or a temp file. It writes the archive under its final name and, on a run that was
	 * not cancelled, stores true under the item's non-empty key. A failure in one item is printed
	 * and the loop moves to the next; a cancel or going offline returns quietly before the next
	 * item.
	 */
	public final static void downloadAndExtractZippedFiles(
			List<DownloadInfo> downloadInfos, Context context,
			SharedPreferences sharedPreferences, Canceller canceller)
			throws Exception {
		try {
			for (int i = 0; i < downloadInfos.size(); i++) {
				try {
					if (canceller.isCanclled() || !Utils.isDeviceOnline(context)) {
						return;
					}

					String fileUrl = downloadInfos.get(i).getFileUrl();
					String filePrefix = downloadInfos.get(i).getFilePrefix();
					String key = downloadInfos.get(i).getKey();

					String fileName = fileUrl
							.substring(fileUrl.lastIndexOf("/"));

					byte[] buffer = new byte[1024];
					FileOutputStream f;
					long totalRead = 0;

					File outputFile = getFiftyLangFile(fileName, context);
					HttpURLConnection c = null;

					try {
						c = (HttpURLConnection) new URL(fileUrl)
								.openConnection();
						c.setConnectTimeout(5000);
						c.setRequestMethod("GET");
						c.connect();
						int len;
						// Responses other than 200 skip the item without an exception and without
						// storing its key.
						if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {

							long length = c.getContentLength();

							Log.i("DREG", "FILE_LENGHT=" + length);

							InputStream in;
							long fileLenght = 0;
							if (outputFile.exists() && outputFile.isFile()) {
								fileLenght = outputFile.length();
							}
							if (length != fileLenght) {
								in = c.getInputStream();
								f = new FileOutputStream(outputFile);

								while (!canceller.isCanclled()
										&& (len = in.read(buffer)) != -1) {
									if (len > 0) {
										f.write(buffer, 0, len);
										totalRead += len;
									}
								}

								f.close();
								in.close();

								ZipFile zipFile = new ZipFile(outputFile);
								Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
										.entries();
								int size = zipFile.size();
								int count = 0;
								while (!canceller.isCanclled()
										&& entries.hasMoreElements()) {
									ZipEntry entry = entries.nextElement();

									File outFile = getZipEntryFile(
											filePrefix, entry,
											context);
									f = new FileOutputStream(outFile);
									InputStream is = zipFile
											.getInputStream(entry);
									while ((len = is.read(buffer)) != -1) {
										if (len > 0) {
											f.write(buffer, 0, len);
										}
									}
									f.close();
									is.close();
									count++;
								}

								zipFile.close();
								// commit writes the flag synchronously, so the preference is saved
								// before the next item starts.
								if (key != null && key.length() > 0 && !canceller.isCanclled()) {
									sharedPreferences.edit()
											.putBoolean(key, true).commit();
								}
							} else {
								ZipFile zipFile = new ZipFile(outputFile);
								Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
										.entries();

								int size = zipFile.size();
								int count = 0;
								while (!canceller.isCanclled()
										&& entries.hasMoreElements()) {
									ZipEntry entry = entries.nextElement();
									File outFile = getZipEntryFile(
											filePrefix, entry,
											context);
									if (!outFile.exists()) {
										f = new FileOutputStream(outFile);
										InputStream is = zipFile
												.getInputStream(entry);
										while ((len = is.read(buffer)) != -1) {
											if (len > 0) {
												f.write(buffer, 0, len);
											}
										}
										f.close();
										is.close();
									}
									count++;
								}
								zipFile.close();
								if (key != null && key.length() > 0 && !canceller.isCanclled()) {
									sharedPreferences.edit()
											.putBoolean(key, true).commit();
								}
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						c.disconnect();
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Available bytes are available blocks times block size, both widened to long before
	 * multiplying: 1,000,000 blocks of 4096 give 4,096,000,000. Returns -1 on failure, which the
	 * KB, MB and GB helpers turn into 0 through integer division.
	 */
	public static long getExternalAvailableSpaceInBytes() {
		long availableSpace = -1L;
		try {
			StatFs stat = new StatFs(ROOT.getPath());
			availableSpace = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return availableSpace;
	}

	public static long getExternalAvailableSpaceInKB() {
		return getExternalAvailableSpaceInBytes() / SIZE_KB;
	}

	/**
	 * Integer division truncates: 1,572,864 free bytes give 1 MB.
	 */
	public static long getExternalAvailableSpaceInMB() {
		return getExternalAvailableSpaceInBytes() / SIZE_MB;
	}

	public static long getExternalAvailableSpaceInGB() {
		return getExternalAvailableSpaceInBytes() / SIZE_GB;
	}

}
