/*
 * Absolute paths to install folders and config files, all built from
 * ApplyConsolidatedPatch.rootDir when this class is first loaded, so rootDir must be set before
 * any constant is read. CONF_DIR, HTML_DIR, PATCH_DIR, BIN_DIR, MYSQL_DIR and CLASSES_DIR end with
 * a separator, so a file name can be appended directly. PGSQL_DIR has no trailing separator. The
 * file constants reuse the directory constants, e.g. PORT_PROPERTIES is CONF_DIR plus
 * Ports.properties.
 */
package com.me.opmanager.migration.applypatch;

import java.io.File;

class PatchFileConstants
{
    public static final String CONF_DIR = ApplyConsolidatedPatch.rootDir + File.separator + "conf" + File.separator +"OpManager"+File.separator;
    public static final String HTML_DIR = ApplyConsolidatedPatch.rootDir + File.separator + "html" + File.separator;
    public static final String PGSQL_DIR = ApplyConsolidatedPatch.rootDir + File.separator + "pgsql";
    public static final String PATCH_DIR = ApplyConsolidatedPatch.rootDir+File.separator +"Patch"+File.separator ;
    public static final String PORT_PROPERTIES=CONF_DIR+"Ports.properties";
    public static final String DBPARAMS_CONF = ApplyConsolidatedPatch.rootDir + File.separator +"conf" + File.separator + "database_params.conf";
    public static final String NMSINTERFACES_CONF = CONF_DIR+"nmsInterfaces.conf";
    public static final String OPMANAGER_STARTUP_PROPERTIES = CONF_DIR+"OpManagerStartUp.properties";
    public static final String ABOUT_PROPERTIES = HTML_DIR +"About.properties";
    public static final String CLIENT_PARAMETERS_CONF = CONF_DIR+"clientparameters.conf";
    public static final String OPMANAGER_TRUSTSTORE = ApplyConsolidatedPatch.rootDir + File.separator + "conf" + File.separator + "OpManager.truststore";
    public static final String BIN_DIR = ApplyConsolidatedPatch.rootDir + File.separator +"bin" + File.separator;
    public static final String MYSQL_DIR = ApplyConsolidatedPatch.rootDir + File.separator + "mysql"+File.separator;
    public static final String CLASSES_DIR = ApplyConsolidatedPatch.rootDir+File.separator+"classes"+File.separator;
    public static final String SERVERPARAMETERS_CONF = CONF_DIR+"serverparameters.conf";
    public static final String LOGGING_PARAMETERS_CONF = CONF_DIR+"logging_parameters.conf";
}
