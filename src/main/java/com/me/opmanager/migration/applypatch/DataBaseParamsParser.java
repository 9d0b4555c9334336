/*
 * Reads database connection settings from a whitespace-separated conf file into one shared
 * instance. getInstance creates the instance and parses the given file only on its first call;
 * later calls ignore the file argument, and refreshDBParams re-parses on demand. Each line is
 * split into tokens, and a known keyword takes the next token as its value. Passwords, plain or
 * encrypted, both go through decryptPassword, which loads a decrypt routine from
 * framework-tools.jar under the root lib directory by reflection.
 */
package com.me.opmanager.migration.applypatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.logging.Logger;

class DataBaseParamsParser
{
    private  String databaseName = null;
    private  String url          = null;
    private  String driverName   = null;
    private  String userName     = null;
    private  String password     = null;
    private static DataBaseParamsParser parser = null;
    private static Logger logger = null;
    private DataBaseParamsParser(){
        logger = PatchLogger.getInstance().getLoggerInstance();
    }

    /**
     * Only the first call reads the file. A different file passed later has no effect unless
     * refreshDBParams is called.
     */
    public static DataBaseParamsParser getInstance(File file) throws IOException{
        if (parser == null){
            parser = new DataBaseParamsParser();
            parser.getDatabaseParams(file);
        }

        return parser;
    }

    public synchronized void refreshDBParams(File file) throws IOException {
        getDatabaseParams(file);
    }

    /**
     * Fields keep their old values across parses, so a key missing from a re-read file keeps its
     * previous value, and when a key appears twice the last line wins.
     */
    private synchronized void getDatabaseParams(File file) throws IOException
    {
        String line=null;
        BufferedReader din = new BufferedReader (new InputStreamReader(openFile(file)));
        while((line=din.readLine()) != null)
        {
            if( line.trim().equals("") || line.startsWith("#") ) {
                continue;
            }
            getData(line);
        }
        din.close();
    }
    private void getData(String line)
    {
        String str=null;
        StringTokenizer stok= new StringTokenizer(line);
        while(stok.hasMoreTokens())
        {
            str=stok.nextToken();

            if(str.equals("databasename"))
            {
                // The database name is stored upper-cased.
                databaseName=stok.nextToken().toUpperCase();
            }

            if(str.equals("url"))
            {
                url=stok.nextToken();
            }

            if(str.equals("drivername"))
            {
                driverName=stok.nextToken();
            }

            if(str.equals("username")) {
                userName=stok.nextToken();
            }

            if( str.equals("password")) {
                // The "password" key is decrypted as well, so its value must be in encrypted form
                // or the result falls back to "".
                password= decryptPassword(stok.nextToken().trim());
            }

            if( str.equals("encryptedpassword")) {
                try {
                    password = decryptPassword(stok.nextToken().trim());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public String getDatabaseName()
    {
        return  databaseName;
    }

    public void setDatabaseName(String dbname)
    {
        databaseName = dbname;
    }

    public String getURL()
    {
        return url;
    }

    public String getDriverName()
    {
        return driverName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * When the JavaWebStart system property is set, only the file name is used and the stream
     * comes from the classpath; otherwise the full path is opened from disk.
     */
    private static InputStream openFile(File path) throws IOException
    {
        InputStream ret = null;
        if(System.getProperty("JavaWebStart") != null)
        {
            String filename = path.getName();
            ret = DataBaseParamsParser.class.getClassLoader().getResourceAsStream(filename);
        }
        else
        {
            ret = new FileInputStream(path);
        }
        return ret;
    }

    /**
     * Returns "" for null or empty input and for any failure in loading or calling the decrypt
     * class, so callers cannot tell a failure from an empty password.
     */
    private String decryptPassword (String encrytedPass){
        try{
            if(encrytedPass == null || encrytedPass.equalsIgnoreCase("")){
                return "";
            }
            File file = new File(ApplyConsolidatedPatch.rootDir+File.separator+"lib"+File.separator+
                    "framework-tools.jar");
            String classToLoad = "com.zoho.framework.utils.crypto.EnDecryptImpl";
            String methodName = "decrypt";
            URL jarUrl = new URL( "file:"+file.getAbsolutePath() );
            URLClassLoader cl = new URLClassLoader( new URL[] { jarUrl } );
            Class loadedClass =  cl.loadClass( classToLoad );
            Class[] intParams = { String.class };
            Object instance = loadedClass.newInstance();
            Method decryptMethod = loadedClass.getMethod(methodName, intParams);
            Object[] methodArgs = { encrytedPass };
            return (String) decryptMethod.invoke(instance, methodArgs);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }
}
