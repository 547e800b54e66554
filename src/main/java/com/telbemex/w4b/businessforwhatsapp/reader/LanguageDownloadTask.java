/*
 * Downloads a set of voice data files in the background, each described by one row of entries,
 * into folders under external storage, and reports progress and the outcome through a dialog and a
 * toast. The constructor sums the expected sizes so that progress can be shown as a percentage.
 * onPreExecute shows the dialog and takes a partial wake lock, doInBackground runs
 * downloadLanguage, and onPostExecute releases the lock, closes the dialogs and shows the result.
 * Files already present with the right size and MD5 are skipped; the others are fetched and then
 * checked again. The connection and both streams are fields shared by downloadLanguage and
 * downloadFile.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LanguageDownloadTask extends AsyncTask<String, Integer, String> {
	private TroubleshootingChecker checker;
	public ProgressDialog progressDialog;
	/**
	 * Passed to the checker's dialog helper when the result is shown.
	 */
	public boolean runPageCheckWhenDone = true;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Columns of each row: [0] a slash-separated folder path under external storage, [1] the text
	 * put in place of "<KEY>" in the URL, [2] the file name, [3] its size in bytes as a decimal
	 * string, [4] its MD5 as lowercase hex.
	 */
	private String[][] entries;
	private Context context;

	public LanguageDownloadTask(Context context, String[][] entries, TroubleshootingChecker troubleshootingChecker){
		this.context = context;
		checker = troubleshootingChecker;
		
		this.entries = entries;
		progressDialog = new ProgressDialog(context);
		progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		
		for(String[] entry : entries){
			// Total of all rows' sizes, used as the progress denominator; a size that is not a
			// valid long throws NumberFormatException here.
			totalBytes += Long.valueOf(entry[3]);
		}
	}
	
	/**
	 * Returns two lowercase hex digits per digest byte. Adding 0x100
	 * and then dropping the first character keeps leading zeros: 0x0a becomes "10a", then "0a".
	 */
	public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException{
		byte[] b = computeMd5(file);
		String result = "";
		for (byte aB : b) {
			result += Integer.toString((aB & 0xff) + 0x100, 16)
					.substring(1);
		}
		return result;
	}
	
	/**
	 * Reads the file in 1024-byte chunks until read returns -1 and feeds each chunk to an MD5
	 * digest, which gives 16 bytes.
	 */
	public static byte[] computeMd5(File file) throws IOException, NoSuchAlgorithmException {
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance("MD5");
		int bytesRead;
		do {
			bytesRead = is.read(buffer);
			if (bytesRead > 0) {
				digest.update(buffer, 0, bytesRead);
			}
		} while (bytesRead != -1);
		is.close();

		return digest.digest();
	}
	
	/**
	 * True only when the file exists, its length equals fileSize and its MD5 hex equals checksum.
	 * An existing file that fails either check, or whose checksum cannot be computed, is deleted
	 * so the next download starts fresh. A missing file just returns false.
	 */
	private boolean isFileValid(String filePath, long fileSize, String checksum) {
		File f = new File(filePath);
		if (f.exists()) {
			
			if (f.length() != fileSize) {
				f.delete();
			} else {
				String newChecksum = null;
				try {
					newChecksum = getFileChecksum(f);
					
					if (newChecksum.equals(checksum)) {
						return true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				f.delete();
			}
		}
		return false;

	}
	
	/**
	 * Appends each part plus a separator to the external storage root, so {"a","b"} gives
	 * root/a/b/, and creates any missing folders. The result ends in a separator so a file name
	 * can be appended directly.
	 */
	private String buildDirectory(String[] dirs) {
		String currentPath = Environment.getExternalStorageDirectory() + File.separator;
		for (String dir : dirs) {
			currentPath += dir + File.separator;
		}
		new File(currentPath).mkdirs();
		return currentPath;
	}

	private boolean isExpectedFile(String fileName) {
		boolean toKeep = false;
		
		for(String[] entry: entries){
			if(entry[2].equals(fileName)){
				toKeep = true;
				break;
			}
		}
		
		return toKeep;
	}

	/**
	 * Walks the folder tree depth-first and deletes every manifest.ini and every file whose name
	 * matches no row's file name; folders themselves are kept. Matching is by name only, so a
	 * listed name is kept in any folder.
	 */
	private void deleteStaleFiles(File path){
		File[] files = path.listFiles();
		// listFiles gives null when the path is missing or is not a folder.
		if(files == null) return;
		
		for(File file: files){
			String fileName = file.getName();
			Log.d("file.getName", fileName);
			
			if(file.isFile()){
				if(fileName.equals("manifest.ini")) file.delete();
				else{
					boolean toKeep = isExpectedFile(fileName);
					if(!toKeep) file.delete();
				}
			}
			else deleteStaleFiles(file);
		}
	}

	/**
	 * Shared with downloadLanguage, which closes and disconnects them around each download.
	 */
	HttpURLConnection connection = null;
	InputStream inputStream = null;
	/**
	 * Bytes counted so far across all files, including skipped valid ones.
	 */
	long downloadedBytes;
	OutputStream outputStream = null;
	private long totalBytes = 0;
	/**
	 * Streams url to fileSavedPath, adds each chunk to downloadedBytes and publishes the overall
	 * percentage. Returns an error text for a non-200 status, and null both on success and on
	 * cancel. A cancel leaves a partial file that the caller's recheck deletes.
	 */
	private String downloadFile(String url, String fileSavedPath) throws IOException {
		URL downloadURL = new URL(url);

		connection = (HttpURLConnection) downloadURL.openConnection();
		connection.connect();

		connection.setReadTimeout(100000);

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			return "Server returned HTTP " + connection.getResponseCode() + " "
					+ connection.getResponseMessage();

		inputStream = connection.getInputStream();

		outputStream = new FileOutputStream(fileSavedPath);

		byte data[] = new byte[1024];
		int count;
		while ((count = inputStream.read(data)) != -1) {
			if (isCancelled()) {
				inputStream.close();
				return null;
			}
			downloadedBytes += count;

			// Guards the division when all sizes are zero. Example: 500000 of 2000000 bytes gives
			// 25.
			if(totalBytes > 0) {
				publishProgress((int) (downloadedBytes * 100 / totalBytes));
			}
			
			outputStream.write(data, 0, count);
		}
		
		return null;
	}

	protected String downloadLanguage(String... sUrl) {
		String errorMessage = null;

		try {
			// Stale files are cleared once before the loop, so only files named in entries stay
			// under VocalizerEX.
			File packages = new File(Environment.getExternalStorageDirectory()+File.separator+"VocalizerEX"+ File.separator);
			deleteStaleFiles(packages);
			
		} catch (Exception e) {
			errorMessage = e.toString();
			return errorMessage;

		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();

			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		// Each pass handles one row: it skips the row if the file is already valid, otherwise it
		// downloads and rechecks. On a failed recheck the counter is restored and i is stepped
		// back, so the same row is tried again on the next pass until it validates or the task is
		// cancelled.
		for (int i = 0; i < entries.length && !isCancelled(); i++) {
			String downloadUrl = sUrl[0].replace("<KEY>", entries[i][1]);
			String filePath = buildDirectory(entries[i][0].split("/")) + entries[i][2];
			long fileSize = Long.valueOf(entries[i][3]);
			
			// A valid file adds its full size to progress without any network use.
			boolean isValid = isFileValid(filePath, fileSize, entries[i][4]);
			if(isValid) {
				downloadedBytes += fileSize;
				publishProgress((int) ((downloadedBytes * 100) / totalBytes));
				continue;
			}
			
			try {
				if (outputStream != null){
					outputStream.flush();
					outputStream.close();
				}
				
				if (inputStream != null)
					inputStream.close();

			} catch (IOException e) {
				i = 1;
			}

			if (connection != null)
				connection.disconnect();
			
			// Saved so that a failed attempt's bytes can be taken back out of the total.
			long previousDownloadedBytes = downloadedBytes;
			try {
				// errorMessage takes this attempt's result, so a later successful download sets it
				// back to null.
				errorMessage = downloadFile(downloadUrl, filePath);
				
			} catch (Exception e) {
				// Network and file exceptions are only logged; the recheck below then decides
				// whether to retry.
				e.printStackTrace();				
			}
			
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();

			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
			
			// The recheck covers every failure path: an HTTP error, an exception or a cancel
			// leaves a missing or partial file. Example: after a cancel the file is deleted, the
			// message becomes the continue prompt, and the loop condition then stops.
			isValid = isFileValid(filePath, fileSize, entries[i][4]);
			if(!isValid){
				downloadedBytes = previousDownloadedBytes;
				i--;
				errorMessage = context.getString(R.string.do_you_want_to_continue);
			}
			
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();

			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}

		try {
			if (outputStream != null)
				outputStream.close();
			if (inputStream != null)
				inputStream.close();

		} catch (IOException ignored) {
		}

		if (connection != null)
			connection.disconnect();

		// Null means every row validated; otherwise this holds the last error or the continue
		// prompt.
		return errorMessage;
	}

	/**
	 * Runs on the UI thread after the background work and releases the wake lock taken in
	 * onPreExecute.
	 */
	protected void showResult(String result) {
		wakeLock.release();
		progressDialog.dismiss();
		
		checker.dialogHelper.close(runPageCheckWhenDone);
		
		if (result != null){
			ReaderUtils.showToast(context, context.getString(R.string.download_error_) + result, Toast.LENGTH_LONG);
		}
		else
			ReaderUtils.showToast(context, context.getString(R.string.file_downloaded), Toast.LENGTH_SHORT);
	}

	/**
	 * Switches the dialog from indeterminate to a 0 to 100 bar on the first update.
	 */
	protected void updateProgressDialog(Integer... progress) {
		super.onProgressUpdate(progress);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected String doInBackground(String... sUrl) {
		return downloadLanguage(sUrl);
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	/**
	 * Runs before doInBackground, so the wake lock is held for the whole download.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog.setMessage(context.getString(R.string.downloading_language_));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		wakeLock.acquire();
		
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgressDialog(progress);
	}

}
