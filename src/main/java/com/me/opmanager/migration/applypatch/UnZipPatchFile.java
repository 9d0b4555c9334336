/*
 * Extracts a patch zip archive entry by entry into a given directory, checking each entry's
 * resolved path before writing it. On success it records ZIP_FILE_EXTEACTED in
 * ApplyPatchUtil.currentstatus. On any failure it logs the error and reports it through
 * ApplyConsolidatedPatch.showErrorMessage instead of throwing. Instances come from getInstance,
 * whose first call also sets the shared logger.
 */
package com.me.opmanager.migration.applypatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

class UnZipPatchFile
{
    private static final int BUFFER_SIZE = 4096;
    private static Logger logger = null;
    private static UnZipPatchFile unZipPatchFile = null;
    String fs = File.separator;
    
    private UnZipPatchFile(){
        logger = PatchLogger.getInstance().getLoggerInstance();
    }
    
    public static synchronized UnZipPatchFile getInstance(){
        if(unZipPatchFile == null){
            unZipPatchFile = new UnZipPatchFile();
        }
        return unZipPatchFile;
    }
    
   /**
    * Unzip the Patch Zip file to the Given Output Directory
    * 
    * @param zipFilePath Patch ZIP file Path
    * @param zipExtractHomeDir Output Directory
    * @throws IOException 
    */
    public void unZIPPatch(String zipFilePath, String zipExtractHomeDir) throws IOException {
        logger.log(Level.INFO,"\n*******************   Extracting the Patch ZIP File ***********************");
        ZipInputStream zipIn = null;
        logger.log(Level.INFO,"UnZipPatchFile - unZIPPatch - Extracting the Patch "+zipFilePath+" to Directory ->" +zipExtractHomeDir);
        
        try{
            zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
            
            File destDir = new File(zipExtractHomeDir);
            ZipEntry entry = zipIn.getNextEntry();
            // Canonical paths resolve ".." and links, so the check below compares real locations.
            String canonicalDestinationDirPath = destDir.getCanonicalPath();
            
            while (entry != null) {
                String fileName = entry.getName();
                File filePath = new File(zipExtractHomeDir + File.separator + fileName);
                String canonicalDestinationFile = filePath.getCanonicalPath();
                
                // reject entries that would be written outside the target directory
                if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator )) {
                    // For a target of /opt/p, an entry named ../x.txt resolves to /opt/x.txt and
                    // fails the check. Adding the separator keeps /opt/p2/x.txt from passing as a
                    // prefix match. The exception is caught below, so extraction stops and files
                    // already written remain.
                    throw new Exception("Entry is outside of the target directory: " + entry.getName());
                } else if (!entry.isDirectory()) {
                    new File(canonicalDestinationFile).getParentFile().mkdirs();
                    extractFile(zipIn,canonicalDestinationFile);
                } else {
                    File dir = new File(canonicalDestinationFile);
                    dir.mkdirs();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
            // Reached only when every entry was processed without error.
            ApplyPatchUtil.currentstatus = PatchStatus.ZIP_FILE_EXTEACTED;
            logger.log(Level.INFO,"UnZipPatchFile - unZIPPatch - Patch extracted to Directory ->"+zipExtractHomeDir);
        }
        catch(Exception ex){
            // Only a failure while closing the stream escapes as IOException; all other errors end
            // here.
            ex.printStackTrace();
            logger.log(Level.INFO,"UnZipPatchFile - unZIPPatch - Patch Extraction Failed -", ex);
            ApplyConsolidatedPatch.showErrorMessage("Patch Extraction Failed. Please contact Support", JOptionPane.ERROR_MESSAGE, true);
        }
        finally{
            if (zipIn != null) {
                zipIn.close();
            }
        }
    }
    /**
     * Extracts a zip entry (file entry)
     * @param zipIn
     * @param filePath
     * @throws IOException 
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = null;
        try{
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
            
        }finally{
            if (bos != null) {
                bos.close();
            }
        } 
    } 
}
