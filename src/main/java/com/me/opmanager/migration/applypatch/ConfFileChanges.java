/*
 * Applies the extracted patch from its file list, patchfiles.xml: moves each file the patch
 * replaces into the patch's Backup folder, copies the patch files into the product, and on any
 * failure moves the copied files to the Reverted folder and the backups back in place. Also holds
 * the file and XML helpers that the other classes call.
 */
package com.me.opmanager.migration.applypatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Single instance shared by the tool; the private constructor is reached only through getInstance,
 * and that constructor is what fills the static logger.
 */
class ConfFileChanges
{
    /**
     * Static, yet assigned only in the constructor, so it stays null until getInstance has run
     * once; every instance method logs through it.
     */
    private static Logger logger = null;
    private static ConfFileChanges confFileChanges = null;
    /**
     * Platform separator that getFilePath and getPatchFiles use to join folder and file names.
     */
    String fs = File.separator;

    private ConfFileChanges(){
        logger = PatchLogger.getInstance().getLoggerInstance();
    }

    /**
     * Synchronized so two threads cannot both see null and each build an instance that reassigns
     * the logger.
     */
    public static synchronized ConfFileChanges getInstance(){
        if(confFileChanges == null){
            confFileChanges = new ConfFileChanges();
        }
        return confFileChanges;
    }

    /**
     * Parses the whole file into a DOM and returns its root element; a missing file or malformed
     * XML is thrown to the caller, which for getPatchFiles ends in applyPatchFiles reverting.
     */
    public Element getRootElement(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With both features off, the parser does not expand external general or parameter
        // entities declared in the file.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * Copies a file, or a whole folder when isDirectory is true; parent folders are made as needed.
     */
    public boolean copy(String src, String dest, boolean isDirectory){
        // Every exception is caught, logged at INFO and turned into false, so the caller decides
        // whether a failed copy is fatal; copyFile overwrites an existing target, and
        // copyDirectory merges into an existing folder with the source winning.
        try{
            if(isDirectory){
                FileUtils.copyDirectory(new File(src), new File(dest));
            }else{
                FileUtils.copyFile(new File(src), new File(dest));
            }
            logger.log(Level.FINER, "ConfFileChanges - copy - Copied " + src + " to " + dest);
            return true;
        }catch(Exception ex){
            logger.log(Level.INFO, "ConfFileChanges - copy - Failed to copy " + src + " to " + dest + " - ", ex);
            return false;
        }
    }

    /**
     * Chooses the directory or file form from the source, so a missing source falls to moveFile
     * and fails; commons-io also refuses to move onto an existing target, so a second move into an
     * occupied place returns false rather than overwriting.
     */
    public boolean move(String src, String dest){
        try{
            File srcFile = new File(src);
            if(srcFile.isDirectory()){
                FileUtils.moveDirectory(srcFile, new File(dest));
            }else{
                FileUtils.moveFile(srcFile, new File(dest));
            }
            logger.log(Level.FINER, "ConfFileChanges - move - Moved " + src + " to " + dest);
            return true;
        }catch(Exception ex){
            logger.log(Level.INFO, "ConfFileChanges - move - Failed to move " + src + " to " + dest + " - ", ex);
            return false;
        }
    }

    /**
     * Backs up and replaces the files listed in patchfiles.xml. On failure the files already
     * changed are put back and false is returned.
     */
    public boolean applyPatchFiles(){
        // Each list grows only after its step succeeds, so a revert undoes exactly the entries
        // that were changed and no others.
        List<PatchFileFolder> backedUpFiles = new ArrayList<PatchFileFolder>();
        List<PatchFileFolder> copiedFiles = new ArrayList<PatchFileFolder>();
        try{
            // Parsing runs before anything moves; if it throws, the revert gets two empty lists
            // and only creates the Reverted folder and shows the error.
            List<PatchFileFolder> patchFiles = getPatchFiles();
            ApplyConsolidatedPatch.updateProgress("Taking Backup of the Build Files");
            ApplyPatchUtil.getInstance().createDirectory(ApplyPatchUtil.backupHome);
            ApplyPatchUtil.currentstatus = PatchStatus.BACKUP_SUBDIR_CREATED;
            for(PatchFileFolder patchFile : patchFiles){
                String target = getDestinationFile(ApplyConsolidatedPatch.rootDir, patchFile);
                // A target that does not exist is a file the patch adds, so it has nothing to back
                // up and is not recorded, which keeps the revert from moving anything back for it;
                // with skipMove "true" the current file stays in place for the copy to overwrite.
                if("true".equals(patchFile.getSkipMove()) || !new File(target).exists()){
                    continue;
                }
                // The backup keeps the entry's destination path under the Backup folder, e.g.
                // lib/zipcase.txt goes to Backup/lib/zipcase.txt.
                if(!move(target, getDestinationFile(ApplyPatchUtil.backupHome, patchFile))){
                    throw new Exception("Problem in taking backup of " + target);
                }
                backedUpFiles.add(patchFile);
            }
            // Every backup finishes before the first copy, so a failed copy always finds each
            // replaced file already in Backup.
            ApplyPatchUtil.currentstatus = PatchStatus.OLD_BUILD_FILES_ARE_BACKUPED;
            logger.log(Level.INFO, "ConfFileChanges - applyPatchFiles - Build files are backed up to " + ApplyPatchUtil.backupHome);

            ApplyConsolidatedPatch.updateProgress("Copying the Patch Files");
            for(PatchFileFolder patchFile : patchFiles){
                // With skipCopy "true" the entry is only backed up, so its file leaves the product
                // and nothing takes its place.
                if("true".equals(patchFile.getSkipCopy())){
                    continue;
                }
                // The source is read from the extracted folder at sourcePath while the target uses
                // destinationPath, so a file can land in a different folder than it came from.
                String source = getFilePath(ApplyPatchUtil.zipFixesUpdate, patchFile.getSourcePath(), patchFile.getFileName());
                // A listed file absent from the extracted patch makes copy return false; the
                // exception then reverts every entry backed up or copied so far.
                if(!copy(source, getDestinationFile(ApplyConsolidatedPatch.rootDir, patchFile), patchFile.getIsDirectory())){
                    throw new Exception("Problem in copying the patch file " + source);
                }
                copiedFiles.add(patchFile);
            }
            ApplyPatchUtil.currentstatus = PatchStatus.NEW_PATCH_FILES_COPIED;

            ApplyPatchUtil.currentstatus = PatchStatus.PATCH_APPLIED;
            ApplyConsolidatedPatch.updateProgress("Patch Applied Successfully");
            logger.log(Level.INFO, "ConfFileChanges - applyPatchFiles - Patch applied successfully");
            ApplyConsolidatedPatch.showErrorMessage("Patch applied successfully", JOptionPane.INFORMATION_MESSAGE, true);
            return true;
        }catch(Exception ex){
            // Set before the revert so that the revert's log line can give the reason.
            ApplyPatchUtil.errorMessage = ex.getMessage();
            logger.log(Level.INFO, "ConfFileChanges - applyPatchFiles - Problem in applying the patch, reverting the changes ", ex);
            revertPatchFiles(backedUpFiles, copiedFiles);
            return false;
        }
    }

    /**
     * Reads patchfiles.xml: one PatchFileFolder for each FILE element that applies to this build.
     */
    private List<PatchFileFolder> getPatchFiles() throws Exception {
        // The file list sits at the top of the extracted patch folder.
        Element rootElement = getRootElement(new File(ApplyPatchUtil.zipFixesUpdate + fs + "patchfiles.xml"));
        ApplyPatchUtil.currentstatus = PatchStatus.PROPERTITY_FILE_PARSED;
        // Read from the About properties loaded into ApplyPatchUtil beforehand; if they lack
        // BUILD_NUMBER, the contains call below gets null and throws, which applyPatchFiles turns
        // into a revert.
        String buildNumber = ApplyPatchUtil.getInstance().getAboutPropsInBuild().getProperty("BUILD_NUMBER");
        List<PatchFileFolder> patchFiles = new ArrayList<PatchFileFolder>();
        // getElementsByTagName matches FILE elements at any depth, in document order, so the copy
        // order follows the file.
        NodeList fileNodes = rootElement.getElementsByTagName("FILE");
        for(int i = 0; i < fileNodes.getLength(); i++){
            PatchFileFolder patchFile = new PatchFileFolder();
            NamedNodeMap attributes = fileNodes.item(i).getAttributes();
            for(int j = 0; j < attributes.getLength(); j++){
                // Every attribute is handed over by name and value; which names mean anything is
                // decided inside PatchFileFolder.
                patchFile.setPropertity(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            // A plain substring test on the entry's build list: for build 12300, "12200, 12400" is
            // skipped and "12200,12300" is kept, while an entry without the attribute always
            // applies.
            if(patchFile.getBuildSpecificFile() != null && !patchFile.getBuildSpecificFile().contains(buildNumber)){
                logger.log(Level.INFO, "ConfFileChanges - getPatchFiles - Skipped, not for build " + buildNumber + " - " + patchFile);
                continue;
            }
            patchFiles.add(patchFile);
        }
        ApplyPatchUtil.currentstatus = PatchStatus.PROPERTITY_INITIALIZED;
        logger.log(Level.FINER, "ConfFileChanges - getPatchFiles - Patch files " + patchFiles);
        return patchFiles;
    }

    /**
     * Copied files go out to Reverted first, then backups come back; in the reverse order a backup
     * would meet the new file and the move would be refused. Move results are not checked, so each
     * entry is tried even after one fails.
     */
    private void revertPatchFiles(List<PatchFileFolder> backedUpFiles, List<PatchFileFolder> copiedFiles){
        ApplyConsolidatedPatch.updateProgress("Reverting the Patch");
        ApplyPatchUtil.getInstance().createDirectory(ApplyPatchUtil.revertHome);
        ApplyPatchUtil.currentstatus = PatchStatus.REVERTE_SUBDIR_CREATED;
        for(PatchFileFolder patchFile : copiedFiles){
            move(getDestinationFile(ApplyConsolidatedPatch.rootDir, patchFile), getDestinationFile(ApplyPatchUtil.revertHome, patchFile));
        }
        ApplyPatchUtil.currentstatus = PatchStatus.REVERTED_NEW_PATCH_FILES;
        for(PatchFileFolder patchFile : backedUpFiles){
            move(getDestinationFile(ApplyPatchUtil.backupHome, patchFile), getDestinationFile(ApplyConsolidatedPatch.rootDir, patchFile));
        }
        ApplyPatchUtil.currentstatus = PatchStatus.REVERTED_OLD_BUILD_FILES_TO_BUILD;

        ApplyPatchUtil.currentstatus = PatchStatus.PATCH_REVERTED;
        ApplyConsolidatedPatch.updateProgress("Patch Reverted");
        logger.log(Level.INFO, "ConfFileChanges - revertPatchFiles - Patch reverted due to : " + ApplyPatchUtil.errorMessage);
        ApplyConsolidatedPatch.showErrorMessage("Patch is not applied and the earlier files are restored. Please contact support", JOptionPane.ERROR_MESSAGE, true);
    }

    /**
     * The entry's file under home at its destinationPath: its target in the product, or its place
     * in Backup or Reverted.
     */
    private String getDestinationFile(String home, PatchFileFolder patchFile){
        // For home rootDir and an entry lib/a.txt this gives rootDir/lib/a.txt; the same entry
        // under backupHome gives its backup place.
        return getFilePath(home, patchFile.getDestinationPath(), patchFile.getFileName());
    }

    /**
     * home/path/fileName; a missing path means the home folder itself.
     */
    private String getFilePath(String home, String path, String fileName){
        // Home /h, path lib and name a.txt give /h/lib/a.txt; a null path gives /h/a.txt.
        String dir = (path == null) ? home : home + fs + path;
        return dir + fs + fileName;
    }
}
