/*
 * Numbered steps of the patch run, from 1 to 19: setup and extraction, then backup, copy and
 * post-patch steps, then the revert steps from 15 on. Code sets ApplyPatchUtil.currentstatus to
 * one of these values as a step completes, as UnZipPatchFile does after extraction.
 */
package com.me.opmanager.migration.applypatch;

class PatchStatus  
{
    public static final int PROCESS_STARTED = 1;
    public static final int ABOUT_PROPERTITY_READED = 2;
    public static final int BACKUP_DIR_CREATED = 3;
    public static final int ZIP_DOWNLODING_FROM_URL = 4;
    public static final int ZIP_FILE_LOCATED = 5;
    public static final int ZIP_FILE_EXTEACTED = 6;
    public static final int DB_QUERIES_EXECUTED = 7;
    public static final int PROPERTITY_FILE_PARSED = 8;
    public static final int PROPERTITY_INITIALIZED = 9;
    public static final int BACKUP_SUBDIR_CREATED = 10;
    public static final int OLD_BUILD_FILES_ARE_BACKUPED = 11;
    public static final int NEW_PATCH_FILES_COPIED = 12;
    public static final int POST_PATCH_PROPS_EXECUTED = 13;
    public static final int PATCH_APPLIED = 14;
    public static final int REVERTE_SUBDIR_CREATED = 15;
    public static final int REVERTED_POST_PATCH_PROPS = 16;
    public static final int REVERTED_NEW_PATCH_FILES = 17;
    public static final int REVERTED_OLD_BUILD_FILES_TO_BUILD = 18;
    public static final int PATCH_REVERTED = 19; 
}
