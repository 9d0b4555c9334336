/*
 * Downloads a patch zip over HTTP into a save directory and returns the saved path. It writes
 * ApplyPatchUtil.currentstatus, and applyPatch reads that status to decide whether the download
 * succeeded. The file name comes from the Content-Disposition header or from the URL, and must
 * resolve to a file directly inside the save directory. Each outcome reports progress or errors
 * through ApplyConsolidatedPatch.
 */
package com.me.opmanager.migration.applypatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

class DownloadPatchFromURL {

    private static final int BUFFER_SIZE = 4096;
    private static Logger logger = null;
    private static DownloadPatchFromURL downloadPatchFromURL = null;

    DownloadPatchFromURL() {
        logger = PatchLogger.getInstance().getLoggerInstance();
    }

    /**
     * Lazily creates the single shared instance; the constructor also sets the static logger.
     */
    public static synchronized DownloadPatchFromURL getInstance() {
        if (downloadPatchFromURL == null) {
            downloadPatchFromURL = new DownloadPatchFromURL();
        }
        return downloadPatchFromURL;
    }

    /**
     * Downloads a file from a URL
     *
     * @param fileURL HTTP URL of the file to be downloaded
     * @param saveDir path of the directory to save the file
     */

    public String downloadFile(String fileURL, String saveDir) {
        HttpURLConnection httpConnection = null;
        String saveFilePath = "";
        String fileName = "";
        FileOutputStream fos = null;
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        String fs = File.separator;
        ApplyPatchUtil.currentstatus = PatchStatus.ZIP_DOWNLODING_FROM_URL;
        ApplyConsolidatedPatch.updateProgress("Downloading the Patch...");
        logger.log(Level.INFO, "\n*******************   Downloading the Patch from URL ***********************");
        logger.log(Level.INFO, "DownloadPatchFromURL - downloadFile - Downloading the Patch from URL - " + fileURL + ", saveDir - " + saveDir);
        try {
            URL url = new URL(fileURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            int responseCode = httpConnection.getResponseCode();

            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK) {
                long patchFileZize = httpConnection.getContentLength();
                bin = new BufferedInputStream(httpConnection.getInputStream());
                String disposition = httpConnection.getHeaderField("Content-Disposition");

                if (disposition != null) {
                    // extracts file name from header field
                    int index = disposition.indexOf("filename=");
                    if (index > 0) {
                        // Takes the text after "filename=" up to the next ";" and strips the
                        // quotes. E.g. 'attachment; filename="p.zip"; x=1' gives p.zip. If the
                        // header has no "filename=", the name stays "".
                        fileName = disposition.substring(index + 9).split(";")[0].trim().replace("\"", "");
                    }
                } else {
                    // extracts file name from URL
                    fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1, fileURL.length());
                }
                // Keeps only the last path element, so a name such as "a/b/p.zip" becomes p.zip.
                fileName = new File(fileName).getName();
                logger.log(Level.INFO, "DownloadPatchFromURL - downloadFile - ZIP File name - " + fileName);

                File saveFile = new File(saveDir + fs + fileName).getCanonicalFile();
                // The canonical parent must equal the canonical save directory. An empty name
                // resolves to the directory itself, fails this test, and ends as a null return.
                if (saveFile.getParentFile() == null || !saveFile.getParentFile().equals(new File(saveDir).getCanonicalFile())) {
                    throw new IOException("Invalid patch file name - " + fileName);
                }
                saveFilePath = saveDir + fs + fileName;
                // opens an output stream to save into file
                fos = new FileOutputStream(saveFilePath);
                bout = new BufferedOutputStream(fos, BUFFER_SIZE);

                byte[] data = new byte[BUFFER_SIZE];

                long downloadedFileSize = 0;
                int bytesRead = 0;
                int currentProgress =0 ;

                while ((bytesRead = bin.read(data, 0, BUFFER_SIZE)) >= 0) {
                    downloadedFileSize += bytesRead;
                    // Percentage of the Content-Length received so far, e.g. 2048 of 8192 bytes
                    // gives 25.
                    currentProgress = (int)((downloadedFileSize / (double)patchFileZize) * 100) ;
                    ApplyConsolidatedPatch.updateProgress("Downloading patch "+currentProgress+"%");
                    bout.write(data, 0, bytesRead);
                }
                // This status is set only after the whole stream has been copied, and applyPatch
                // requires it before going on.
                ApplyPatchUtil.currentstatus=PatchStatus.ZIP_FILE_LOCATED;
                ApplyConsolidatedPatch.updateProgress("Patch File Downloaded");
                logger.log(Level.INFO, "DownloadPatchFromURL - downloadFile - Patch File Downloaded and saved in - " + saveFilePath);
            } else {
                logger.log(Level.INFO, "DownloadPatchFromURL - downloadFile - Patch File download Failed. " + "Server replied HTTP code: " + responseCode);
                ApplyConsolidatedPatch.showErrorMessage("Patch File download Failed. " + "Server replied HTTP code: " + responseCode + ". Download patch zip file manually and try using zip file option.", JOptionPane.ERROR_MESSAGE, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "DownloadPatchFromURL - downloadFile - Patch File download Failed.",ex);
            ApplyConsolidatedPatch.showErrorMessage("Failed to download patch from URL. Download patch zip file manually and try using zip file option.", JOptionPane.ERROR_MESSAGE, false);
            saveFilePath = null;
        } finally {
            try {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "DownloadPatchFromURL - downloadFile - Patch File download Failed.",e);
                ApplyConsolidatedPatch.showErrorMessage("Failed to download patch from URL. Download patch zip file manually and try using zip file option.", JOptionPane.ERROR_MESSAGE, false);
                saveFilePath = null;
            }
        }
        return saveFilePath;
    }
}
