/*
 * Describes the speech data package for a language as a table of files and checks those files
 * under external storage by size and, optionally, checksum. It can also hand the table to a
 * LanguageDownloadTask to fetch them. The constructor chooses the table from the language code.
 * The static helpers build a fresh instance on each call. checkIfAllFilesReady can show a blocking
 * progress dialog from its own looper thread while it verifies. Every path computation in this
 * class also creates the target directories.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity;

import java.io.File;

public class VoiceDataManager {
    String dropboxUrl = "https://www.dropbox.com/s/<KEY>?raw=1";
    /**
     * Each row holds: [0] a directory under external storage with '/' separators, [1] the remote
     * path, [2] the local file name, [3] the expected size in bytes as a decimal string, and [4]
     * the expected checksum. fileList is the same array as fileTable.
     */
    String[][] fileTable = null, fileList = null;
    public LanguageDownloadTask downloadTask = null;
    /**
     * This is static and volatile because the dialog thread assigns it and the calling thread
     * polls it. Every instance and every call shares this one slot.
     */
    public static volatile ProgressDialog progressDialog = null;

    /**
     * Only the exact codes "iw_IL" and "iw_IL~P" fill the table. Any other value, including null,
     * leaves both arrays null.
     */
    public VoiceDataManager(String language) {
        if ("iw_IL".equals(language)) {
            this.fileTable = new String[9][];
            this.fileTable[0] = new String[]{"VocalizerEX", "zcz0with8vo678s/vocalizer_e.tts_1.0.2.3p.apk", "vocalizer_e.tts_1.0.2.3p.apk", "2903114", "f250e5f619a2ba80d139b567474f361a"};
            this.fileTable[1] = new String[]{"VocalizerEX", "s0twvg1xyry2u06/manifest.ini", "manifest.ini", "247", "bc93a4886fa79256c62af385bc0443a3"};
            this.fileTable[2] = new String[]{"VocalizerEX/locale/pt", "ltd20rt8esqybmi/manifest.ini", "manifest.ini", "123", "082fb7308bb34342aa2119006ace5acb"};
            this.fileTable[3] = new String[]{"VocalizerEX/hei/speech/ve", "18z465p3we0fs8z/ve_pipeline_hei_carmit_22_dri80_1175mrf22.hdr", "ve_pipeline_hei_carmit_22_dri80_1175mrf22.hdr", "2874", "7822094a4a9debe8497c37b4890e8fd4"};
            this.fileTable[4] = new String[]{"VocalizerEX/hei/speech/components", "4knvtwsmdp9oiie/uselect_carmit_dri80.dat", "uselect_carmit_dri80.dat", "3493288", "8858976c64f083f9fbd712eb93d7959d"};
            this.fileTable[5] = new String[]{"VocalizerEX/hei/speech/components", "im0pgaf17x5vy1y/synth_carmit_dri80_1175mrf22_1175_02.dat", "synth_carmit_dri80_1175mrf22_1175_02.dat", "40129520", "d081935658dd741096301bb2d9fa03d9"};
            this.fileTable[6] = new String[]{"VocalizerEX/hei/speech/components", "x3z18k6yssmpt5b/synth_carmit_dri80_1175mrf22_1175_02_pmk.dat", "synth_carmit_dri80_1175mrf22_1175_02_pmk.dat", "2469556", "d0d0ebe8d7c28bd15868540912f31051"};
            this.fileTable[7] = new String[]{"VocalizerEX/hei/speech/components", "4pkg0nsz3gk85mu/clc_hei_cfg3.dat", "clc_hei_cfg3.dat", "5803612", "a7e8195352ce2ad1ac6afabb586cd4cb"};
            this.fileTable[8] = new String[]{"VocalizerEX/hei/speech/components", "sor2fiy5i9auyap/clc_hei_carmit_cfg3.dat", "clc_hei_carmit_cfg3.dat", "17711", "e187654a8bb7356710bc3e26fccfbe97"};
            this.fileList = this.fileTable;
        }
        if ("iw_IL~P".equals(language)) {
            this.fileTable = new String[9][];
            this.fileTable[0] = new String[]{"VocalizerEX", "zcz0with8vo678s/vocalizer_e.tts_1.0.2.3p.apk", "vocalizer_e.tts_1.0.2.3p.apk", "2903114", "f250e5f619a2ba80d139b567474f361a"};
            this.fileTable[1] = new String[]{"VocalizerEX", "26y82gug1xlbzfe/manifest.ini", "manifest.ini", "259", "3ad84e3eaccb51d4f72699e21438b2c3"};
            this.fileTable[2] = new String[]{"VocalizerEX/locale/pt", "l364h5kh5t3yj5p/manifest.ini", "manifest.ini", "130", "a9b27708f6be81bf1cd593eeebce9738"};
            this.fileTable[3] = new String[]{"VocalizerEX/hei/speech/ve", "cl5v4b63l7kehxm/ve_pipeline_hei_carmit_22_full_vssq5f22.hdr", "ve_pipeline_hei_carmit_22_full_vssq5f22.hdr", "2862", "890acca56278555e3307585a15799c2c"};
            this.fileTable[4] = new String[]{"VocalizerEX/hei/speech/components", "cudcni19n9uvjqb/uselect_carmit_full.dat", "uselect_carmit_full.dat", "9684004", "c6b7e1a3cca4507767d761b48ffec5ff"};
            this.fileTable[5] = new String[]{"VocalizerEX/hei/speech/components", "6yq1mii17c7uadi/synth_carmit_full_vssq5_f22_pmk.dat", "synth_carmit_full_vssq5_f22_pmk.dat", "7205644", "00632dee4a92ef9c1f3798d8c9f6fe7f"};
            this.fileTable[6] = new String[]{"VocalizerEX/hei/speech/components", "bof6tcwy97a7c9o/synth_carmit_full_vssq5_f22.dat", "synth_carmit_full_vssq5_f22.dat", "256345368", "b4b7e96198f9068fb04946143d6426bc"};
            this.fileTable[7] = new String[]{"VocalizerEX/hei/speech/components", "r8vpqzdl1h49fmu/clc_hei_cfg3.dat", "clc_hei_cfg3.dat", "5803612", "a7e8195352ce2ad1ac6afabb586cd4cb"};
            this.fileTable[8] = new String[]{"VocalizerEX/hei/speech/components", "ltldk5wdn5i0snm/clc_hei_carmit_cfg3.dat", "clc_hei_carmit_cfg3.dat", "17711", "e187654a8bb7356710bc3e26fccfbe97"};
            this.fileList = this.fileTable;
        }
    }

    /**
     * Get the number of bytes required for downloading files
     * @param language language code
     * @return number of bytes
     */
    public static long getMissingBytes(String language) {
        // The language must be one of the two codes the constructor knows. Otherwise fileList is
        // null and reading its length throws a NullPointerException.
        VoiceDataManager downloader = new VoiceDataManager(language);
        long missingBytes = 0L;
        for (int i = 0; i<downloader.fileList.length; i++) {
            // buildDirectory creates the directory, so even this size query leaves folders behind
            // on storage.
            String fileDirectory = downloader.buildDirectory(downloader.fileList[i][0].split("/"));
            String filePath = fileDirectory + downloader.fileList[i][2];
            long fileSize = Long.valueOf(downloader.fileList[i][3]);
            // This is a size-only check because the checksum is null, so no hashing happens and
            // wrong-sized files are kept. For example, if only the 40129520-byte file is absent,
            // the method returns 40129520.
            if (!downloader.isFileVerified(filePath, fileSize, null)) {
                missingBytes += fileSize;
            }
        }
        return missingBytes;
    }

    /**
     * Create missing directories
     * @param dirs directories table
     * @return full directory path
     */
    private String buildDirectory(String[] dirs) {
        // Example: "VocalizerEX/hei/speech/ve" splits into four parts and yields the external
        // storage path plus "/VocalizerEX/hei/speech/ve/". The trailing separator lets callers
        // append the file name directly.
        String currentDir = Environment.getExternalStorageDirectory() + File.separator;
        for (String subdirectory : dirs) {
            currentDir += subdirectory + File.separator;
        }
        File f = new File(currentDir);
        // The result of mkdirs is ignored, so a directory that already exists is accepted. A
        // directory that could not be created only shows up later, when the file check fails.
        f.mkdirs();
        return currentDir;
    }

    /**
     * Checks the file size, deleting the file if it does not match
     * @param filePath full file path
     * @param fileSize expected file size in bytes
     * @return true if expected and actual file sizes match
     */
    private boolean isFileValid(String filePath, long fileSize) {
        File f = new File(filePath);
        // A missing file returns false. A file of the wrong length is deleted first, so a later
        // download does not build on a partial copy.
        if (f.exists()) {
            if (f.length() == fileSize) {
                return true;
            }
            else {
                f.delete();
            }
        }
        return false;
    }

    /**
     * Checks the file size AND the checksum
     * @param filePath full path of the file
     * @param fileSize expected file size
     * @param checkSum expected file checksum (pass null to skip this step)
     * @return true for match of file size (and checksum if specified)
     */
    private boolean isFileVerified(String filePath, long fileSize, String checkSum) {
        File f = new File(filePath);
        if (f.exists()) {
            // Size is compared first, so the costly checksum is computed only for files of the
            // right length.
            if (f.length() == fileSize) {
                if (checkSum == null) {
                    return true;
                }
                else {
                    try {
                        String myChecksum = LanguageDownloadTask.getFileChecksum(f);
                        Log.d("File: " + f.getName(), "MD5: " + myChecksum);
                        // This is an exact string comparison. A mismatch, or an exception while
                        // computing the checksum, yields false and leaves the file on disk.
                        if (myChecksum.equals(checkSum)) {
                            return true;
                        }
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
        }
        return false;
    }

    /**
     * Verifies that the whole package has been properly downloaded.
     * Mode 1 shows a progress dialog and checks size and checksum, mode 3 checks size and checksum,
     * mode 2 checks size only.
     *
     * @return True if yes, False if no
     */
    public static boolean checkIfAllFilesReady(String language, Context context, int mode) {
        Thread dialogThread = null;
        if (mode == 1) {
            // The thread loops only while its dialog shows, and dismissing the dialog ends it.
            dialogThread = new Thread(new Runnable() {public void run() {
                try {
                    // Looper.prepare gives this background thread a message queue so the dialog
                    // can be created and shown on it. Looper.loop then blocks until the dismiss
                    // listener quits it.
                    Looper.prepare();
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle(context.getString(R.string.please_wait_));
                    progressDialog.setMessage(context.getString(R.string.checking_if_everything_works_properly_));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) { Looper.myLooper().quit(); }
                    });
                    // If MainActivity has not started, the dialog is never shown. The loop is
                    // skipped and the thread ends right away.
                    if (MainActivity.isStarted == true) {
                        progressDialog.show();
                    }
                    if (progressDialog.isShowing()) Looper.loop();
                    Looper.myLooper().quit();
                    } catch (Exception e) {}
            }});
            dialogThread.start();
        }
        if (mode == 1) {
            // The waits end early when the thread has ended without showing a dialog.
            while (progressDialog == null && dialogThread.isAlive()) {
                Log.d("CheckIfAllFilesReady", "ringProgressDialog == null");
                ReaderUtils.sleep(50);
            }
            // isAlive is tested first. If the thread ended while progressDialog was still null,
            // isShowing is never called on it.
            while (dialogThread.isAlive() && !progressDialog.isShowing()) {
                Log.d("CheckIfAllFilesReady", "!ringProgressDialog.isShowing()");
                ReaderUtils.sleep(50);
            }
        }
        VoiceDataManager manager = new VoiceDataManager(language);
        // The result starts true and only a failing row clears it. The loop stops at the first bad
        // file. Mode values other than 1, 2 and 3 run no check at all, so the method returns true.
        boolean outcome = true;
        for (int i = 0; i<manager.fileList.length; i++) {
            String fileDirectory = manager.buildDirectory(manager.fileList[i][0].split("/"));
            String filePath = fileDirectory + manager.fileList[i][2];
            long fileSize = Long.valueOf(manager.fileList[i][3]);
            if (mode == 1 || mode == 3) { // size and checksum
                if (!manager.isFileVerified(filePath, fileSize, manager.fileList[i][4])) {
                    outcome = false;
                    break;
                }
            }
            else if (mode == 2) { // size only
                // Unlike modes 1 and 3, mode 2 goes through isFileValid, which deletes each
                // wrong-sized file it meets before the loop breaks.
                if (!manager.isFileValid(filePath, fileSize)) {
                    outcome = false;
                    break;
                }
            }
        }
        if (mode==1 && progressDialog != null) {
            if (progressDialog.isShowing()) {
                // Dismissing the dialog runs its dismiss listener, which quits the dialog thread's
                // looper and lets that thread finish.
                progressDialog.dismiss();
            }
        }
        return outcome;
    }

    /**
     * Sums column [3] for every row, whether or not the file is present. For "iw_IL" the total is
     * 2903114 + 247 + 123 + 2874 + 3493288 + 40129520 + 2469556 + 5803612 + 17711 = 54820045
     * bytes. Throws a NullPointerException if fileList is null.
     */
    public long getTotalSize() {
        long result = 0L;
        for (String[] row : fileList) {
            result += Long.valueOf(row[3]);
        }
        return result;
    }

    public long getDownloadedBytes() {
        // Always returns 0. It reads no file state.
        return 0L;
    }

    public void startDownload(Context context, TroubleshootingChecker troubleshootingChecker) {
        // For an unknown language nothing happens and downloadTask stays null.
        if (fileList != null) {
            downloadTask = new LanguageDownloadTask(context, fileList, troubleshootingChecker);
            // Both the cancel listener and the negative button call cancel(true) on the same task.
            // This relies on the task having created its progressDialog in its constructor.
            downloadTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    downloadTask.cancel(true);
                }
            });
            downloadTask.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel(true);
                }
            });
            // The task receives the full file table in its constructor and the base dropboxUrl as
            // its only execute argument.
            downloadTask.execute(dropboxUrl);
        }
    }
}
