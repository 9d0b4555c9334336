/*
 * Applies a patch zip to the install under ApplyConsolidatedPatch.rootDir. applyPatch gets the
 * zip, either by downloading it through DownloadPatchFromURL or by using a local path, and builds
 * a per-patch folder tree. It then extracts the zip with UnZipPatchFile, checks that the patch
 * holds an About.properties, and hands off to ConfFileChanges.applyPatchFiles. Progress is tracked
 * in the static currentstatus, which applyPatch compares after the download and after the unzip to
 * decide whether to stop. Every failure shows a dialog through
 * ApplyConsolidatedPatch.showErrorMessage and returns. isServerRunning checks the web server port,
 * and getBuildNumberAndPatchReleaseDate reads build values from an About.properties file.
 */
package com.me.opmanager.migration.applypatch;

import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class ApplyPatchUtil {
    /**
     * Package-wide progress marker holding PatchStatus codes; DownloadPatchFromURL writes it, and
     * applyPatch reads it after the download and unzip steps.
     */
    static int currentstatus = -1;
    /**
     * Shared failure text that applyPatch only logs when ConfFileChanges.applyPatchFiles reports
     * failure.
     */
    public static String errorMessage ="";
    static String filePath ="";
    static String uRLPath ="";
    /**
     * These two are fixed when the class is first loaded, so rootDir and applicableBuild must
     * already be set by then; applyPatch refreshes opManagerHomeDir but never patchBackupsHome.
     */
    static String opManagerHomeDir = ApplyConsolidatedPatch.rootDir;
    static String patchBackupsHome = ApplyConsolidatedPatch.applicableBuild +"_PatchBackups";
    static String patchName ="";
    static String patchFileFullPath = "";
    static String patchHome ="";
    static String backupHome;
    static String zipExtractRoot;
    static String buildSpecificHome;
    static String zipFixesUpdate ="";
    static String revertHome ="";
    /**
     * Static logger, assigned only by the constructor, so it stays null until getInstance has run
     * once.
     */
    private static Logger logger = null;
    private static ApplyPatchUtil applyPatchUtil = null;

    String fs = File.separator;

    private Properties aboutPropsInBuild;

    /**
     * Package-private so that callers go through getInstance, which keeps one shared instance.
     */
    ApplyPatchUtil() {
        logger = PatchLogger.getInstance().getLoggerInstance();
    }

    /**
     * Lazily builds the single instance; synchronized so that two threads cannot each create one
     * and reassign the static logger.
     */
    public static synchronized ApplyPatchUtil getInstance() {
        if (applyPatchUtil == null) {
            applyPatchUtil = new ApplyPatchUtil();
        }
        return applyPatchUtil;
    }

    public Properties getAboutPropsInBuild() {
        return aboutPropsInBuild;
    }

    public void setAboutPropsInBuild(Properties aboutPropsInBuild) {
        this.aboutPropsInBuild = aboutPropsInBuild;
    }

    /**
     * Each step checks a status or a file and, on failure, shows one dialog and returns, so later
     * steps never run on a missing zip or extraction. The final pass flag on the dialogs is false
     * for the two zip-locating failures and true for the later ones. Any exception from these
     * steps is caught at the end and reported with the default error message.
     */
    public void applyPatch(String patchFilePathorURL, boolean isURL) {

        try {
            logger.log(Level.INFO, "\n******************************************");
            currentstatus = PatchStatus.PROCESS_STARTED;
            ApplyConsolidatedPatch.updateProgress("Process Started");
            opManagerHomeDir = ApplyConsolidatedPatch.rootDir;
            logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - opManager Home Dir is " + opManagerHomeDir );
            String patchFullPath = null;

            /* Downloading the patch from the given URL */
            if(isURL){
                // On success the download sets currentstatus to ZIP_FILE_LOCATED. On a non-200
                // reply or an exception it leaves the status unchanged, so the check below stops
                // the run.
                patchFullPath = DownloadPatchFromURL.getInstance().downloadFile(patchFilePathorURL,
                        opManagerHomeDir+fs+patchBackupsHome);
            }else{
                patchFullPath = patchFilePathorURL;
                currentstatus = PatchStatus.ZIP_FILE_LOCATED;
                ApplyConsolidatedPatch.updateProgress("Patch File Located");
            }

            // For the local-path branch this always passes, because the status was set just above.
            if( currentstatus != PatchStatus.ZIP_FILE_LOCATED) {
                logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - Problem in locating the ZIP file - " +patchFilePathorURL );
                ApplyConsolidatedPatch.showErrorMessage("Problem in locating the ZIP file, Please try again or contact Support", JOptionPane.ERROR_MESSAGE, false);
                return;
            }

            patchFileFullPath = patchFullPath;
            File patchZIPFile = new File(patchFullPath);
            if(!patchZIPFile.exists()){
                logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - Problem in accessing the ZIP file - " +patchFilePathorURL );
                ApplyConsolidatedPatch.showErrorMessage("Couldn't able to access the ZIP file -" + patchFilePathorURL +". Make sure it has full permission.", JOptionPane.ERROR_MESSAGE, false);
                return;
            }

            // Strips every ".zip" from the file name, so "fix.zip" gives "fix". A file named only
            // ".zip" gives an empty name and stops here.
            String patchTempName = patchZIPFile.getName().replace(".zip", "");
            if( (patchTempName == null) || ("".equals(patchTempName)) ) {
                logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - patchName is not set - " + patchTempName);
                ApplyConsolidatedPatch.showErrorMessage(ApplyConsolidatedPatch.defaultErrorMessage, JOptionPane.ERROR_MESSAGE, true);
                return;
            }

            // Any earlier folder of the same name is moved aside first, so each run starts with an
            // empty patch home.
            patchName = getBackupHomeDir(opManagerHomeDir + fs + patchBackupsHome, patchTempName);
            // Worked layout with rootDir /r, applicableBuild X and patch P: patchHome is
            // /r/X_PatchBackups/P, the extraction goes to /r/X_PatchBackups/P/Extracted, and the
            // patch content is expected in /r/X_PatchBackups/P/Extracted/XFixesUpdate.
            patchHome = opManagerHomeDir + fs + patchBackupsHome + fs +patchName;
            backupHome = patchHome + fs + "Backup";
            zipExtractRoot = patchHome + fs+"Extracted";
            zipFixesUpdate   = zipExtractRoot + fs + ApplyConsolidatedPatch.applicableBuild + "FixesUpdate";
            revertHome = patchHome + fs+"Reverted";

            /* Creating required Directories */
            createDirectory(zipExtractRoot);
            // The log save path is set to the patch home before extraction, so the logs of this
            // run sit next to its backups.
            ApplyConsolidatedPatch.logFileSavePath = opManagerHomeDir + fs + patchBackupsHome + fs +patchName;

            /* Un-zipping patch file */
            ApplyConsolidatedPatch.updateProgress("Extracting the patch File");
            UnZipPatchFile.getInstance().unZIPPatch(patchFullPath, zipExtractRoot);

            // The unzip call returns nothing, so its outcome is read from currentstatus, which
            // must hold ZIP_FILE_EXTEACTED after it.
            if( currentstatus != PatchStatus.ZIP_FILE_EXTEACTED) {
                logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - Problem in Extracting the ZIP file - " + patchFilePathorURL);
                ApplyConsolidatedPatch.showErrorMessage("Problem in Extracting the ZIP file. Please Contact Support.", JOptionPane.ERROR_MESSAGE, true);
                return;
            }
            ApplyConsolidatedPatch.updateProgress("Patch File Extracted");
            logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - Patch file Exctraction Completed - ");

            // Checks the layout the patch must have: if html/About.properties is missing under
            // XFixesUpdate, the zip is treated as badly extracted and nothing is applied.
            File aboutPropsPathFromPatch = new File(zipFixesUpdate + fs + "html" + fs + "About.properties");

            if( !aboutPropsPathFromPatch.exists() ){
                logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - About.properties is not found in patch. Confirm Patch extracted properly to - " + zipExtractRoot);
                ApplyConsolidatedPatch.showErrorMessage("Problem in locating extracted pathc Files. Make sure the Patch extracted properly. or Contact support", JOptionPane.ERROR_MESSAGE, true);
                return;
            }

            // A true result, or a status already at PATCH_APPLIED or PATCH_REVERTED, ends the run
            // with no dialog from here. Any other outcome logs errorMessage and shows the default
            // error.
            if (ConfFileChanges.getInstance().applyPatchFiles() || currentstatus == PatchStatus.PATCH_APPLIED || currentstatus == PatchStatus.PATCH_REVERTED) {
                return;
            }else{
                logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - Faild due to : " + errorMessage);
                ApplyConsolidatedPatch.showErrorMessage(ApplyConsolidatedPatch.defaultErrorMessage, JOptionPane.ERROR_MESSAGE, true);
                return;
            }
        }catch (Exception ex){
            logger.log(Level.INFO, "ApplyPatchUtil - applyPatch - Faild due to with exception ", ex);
            ApplyConsolidatedPatch.showErrorMessage(ApplyConsolidatedPatch.defaultErrorMessage, JOptionPane.ERROR_MESSAGE, true);
        }
    }

    /**
     * Returns prefix unchanged. If srcDir/prefix already exists, it is first renamed to prefix
     * plus "__" plus the current epoch milliseconds, e.g. P becomes P__<millis>, so the returned
     * name is free for a new folder.
     */
    public String getBackupHomeDir(String srcDir, String prefix) throws Exception {
        String dirName = srcDir + fs + prefix;
        File backupHomeDir = new File(dirName);
        if(backupHomeDir.exists())
        {
            ConfFileChanges.getInstance().move(dirName, dirName + "__" +(new Date()).getTime());
        }
        return prefix;
    }

    //Create Directory
    public void createDirectory(String directoryPath) {
        // forceMkdir also creates any missing parent folders. A failure is only printed and
        // logged, and the caller carries on.
        try{
            logger.log(Level.INFO, "ApplyPatchUtil - createDirectory - creating Directory - " + directoryPath);
            FileUtils.forceMkdir(new File(directoryPath));
        }catch (Exception ex){
            ex.printStackTrace();
            logger.log(Level.INFO, "ApplyPatchUtil - createDirectory - Failed to create Backup Directories. ",ex);
        }
    }

    /**
     * Returns true, after showing an error dialog, in two cases: an HTTP request to the configured
     * web port finds the server running, or the server does not answer but the port still cannot
     * be bound. Otherwise it returns false with no dialog.
     */
    public boolean isServerRunning(){
        boolean isRunning = false;
        ServerStatusChecker statusChecker = ServerStatusChecker.getInstance();
        String  portNumber = ServerStatusChecker.getPortProperties().getProperty("WEBSERVER_PORT");

        // A missing or empty WEBSERVER_PORT falls back to 80. A non-numeric value makes parseInt
        // throw NumberFormatException.
        portNumber = ( (portNumber != null) && !"".equals(portNumber) ) ? portNumber : "80" ;
        int port = Integer.parseInt(portNumber);
        String strProtocol = NmsUtil.getProtocolName();
        String serverName  = ServerStatusChecker.getServerHost();
        StringBuilder urlStr = new StringBuilder(strProtocol).append("://").append(serverName).append(":").append(port);

        boolean serverStatus = statusChecker.isServerAlreadyRunning(urlStr.toString());
        if ( !serverStatus ) {
            if ( isTCPPortOccupied(port)) {
                logger.log(Level.INFO, "WebServer Port - " +  port + " is occupied. Make sure all the java Process are killed and then try again !!!" );
                ApplyConsolidatedPatch.showErrorMessage("WebServer Port -  " +  port + " is occupied, Make sure all the java Process are killed and then try again ", JOptionPane.ERROR_MESSAGE, true);
                isRunning = true;
            }
        }else {
            logger.log(Level.INFO, "Server is already running using the WebServer Port "+port);
            ApplyConsolidatedPatch.showErrorMessage("Server is already running in WebServer port "+port+". Please Stop the server and try again.", JOptionPane.ERROR_MESSAGE, true);
            isRunning = true;
        }
        return isRunning;
    }

    /**
     * Probes the port by trying to bind a server socket with a backlog of 50; any exception counts
     * as occupied.
     */
    private boolean isTCPPortOccupied(int port) {
        ServerSocket ss = null;
        try {
            ss = ServerStatusChecker.createTCPServerSocket(port, 50);
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        finally {
            // The probe socket is always closed before returning, so a free port stays free for
            // the server.
            try {
                if (ss != null) {
                    ss.close();
                    ss = null;
                }
            }
            catch (Exception ex) {
            }
        }

    }

    /**
     * Reads a whitespace-separated "KEY value" file and keeps only BUILD_NUMBER and
     * LAST_PATCH_UPDATE, with keys matched in any case. E.g. "build_number 123" is stored as
     * BUILD_NUMBER=123. On any read error it returns an empty Properties, never null.
     */
    public Properties getBuildNumberAndPatchReleaseDate(File aboutPropsFile) {

        Properties aboutProps = new Properties();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufReader = null;

        try {
            fis = new FileInputStream(aboutPropsFile);
            isr = new InputStreamReader(fis);
            bufReader = new BufferedReader(isr);
            String s;
            while ((s = bufReader.readLine()) != null) {
                // Comment lines starting with "#" and blank lines are skipped.
                if (!s.startsWith("#") && !(s.trim().equals(""))) {
                    // The first space splits the line, and a tab is used only if there is no
                    // space. A line with neither is skipped.
                    int space = s.indexOf(" ");
                    if (space == -1) {
                        space = s.indexOf("\t");
                    }
                    if (space == -1) {
                        continue;
                    } else {
                        String parameter = s.substring(0, space);
                        String value = s.substring(space).trim();
                        // Values that are empty or "NULL" in any case are dropped, so the key
                        // stays absent rather than holding a placeholder.
                        if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("NULL")) {
                            if (parameter.equalsIgnoreCase("BUILD_NUMBER")) {
                                aboutProps.setProperty("BUILD_NUMBER",value);
                            } else if (parameter.equalsIgnoreCase("LAST_PATCH_UPDATE")) {
                                aboutProps.setProperty("LAST_PATCH_UPDATE",value);
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "Build Propes -"+aboutProps);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Problem while reading about.properties file", ex);
            return new Properties();
        }finally {
            try {
                if(bufReader != null) {
                    bufReader.close();
                }
                if(fis != null) {
                    fis.close();
                }
                if(isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return aboutProps;
    }
}
