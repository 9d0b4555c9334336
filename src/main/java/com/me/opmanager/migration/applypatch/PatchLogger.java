/*
 * Builds one shared logger that writes INFO and above to the console as bare messages, and FINE
 * and above to a log file with date, time and level prefixes. The singleton constructor calls
 * getLogger twice: the first call sees no handlers and attaches the console handler, and the
 * second sees exactly one and attaches the file handler. The log file name carries a timestamp
 * taken when the instance is created. Other classes get the logger through
 * getInstance().getLoggerInstance(), and closeFileHandler and enableDebug then act on the file
 * handler.
 */
package com.me.opmanager.migration.applypatch;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/*
 * Logger for the patch process, writing to the console
 * and to a time-stamped log file.
 */

class PatchLogger
{
    private static PatchLogger patchLogger = null;
    Logger logger = null;
    String logFileName;
    
    /**
     * The order matters: getLogger adds the file handler only when the named logger already has
     * one handler, so the console call must come first. With append false, the file is opened
     * fresh and replaces any file of the same name.
     */
    private PatchLogger(){
        logger = getLogger("PatchLogger");
        String fileName=getLoggerFileName();
        logFileName=fileName+".log";
        logger =getLogger("PatchLogger",ApplyConsolidatedPatch.rootDir+File.separator+logFileName,false);
    }
    
    public static  synchronized PatchLogger getInstance(){
        if(patchLogger == null){
            patchLogger = new PatchLogger();
        }
        return patchLogger;
    }
    public Logger getLoggerInstance(){
        if(logger == null){
            getInstance();
        }
        return logger;
    }
    public String getLogFileName(){
        return logFileName;
    }
    
    String getLoggerFileName()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("ApplyPatchLogs");
        // The name is "ApplyPatchLogs_" followed by the month abbreviation, the unpadded day, and
        // a six-digit hour, minute and second, so runs in different seconds get different files.
        String date_time=new SimpleDateFormat("MMMd_HHmmss").format(new Date());
        sb.append("_").append(date_time);
        return sb.toString();
    }
	
	/**
	 * Closes and removes every FileHandler on the given logger and leaves the console handler, so
	 * later records go to the console only.
	 */
	void closeFileHandler(Logger logger)
    {
        Handler[] handlers = logger.getHandlers();
        for( int i = 0; i<handlers.length; i++)
        {
             if(handlers[i] instanceof FileHandler)
             {
                  handlers[i].close();
                  logger.removeHandler(handlers[i]);
             }
        }
    } 
	
	/**
	 * Lowers the file handlers' threshold from FINE to ALL, so FINER and FINEST records also reach
	 * the file; the console stays at INFO.
	 */
	void enableDebug()
    {
        Handler[] handlers = logger.getHandlers();
        for( int i = 0; i<handlers.length; i++)
        {
             if(handlers[i] instanceof FileHandler)
             {
                 handlers[i].setLevel(Level.ALL);
             }
        }
    } 
    
    String getFormattedDate()
    {
        SimpleDateFormat date=new SimpleDateFormat("MM-dd-yyyy");
        return date.format(new Date());
    }
    String getFormattedTime()
    {
        SimpleDateFormat time=new SimpleDateFormat("HH:mm:ss:SSS");
        return time.format(new Date());
    }

    private class ConsoleFormatter extends Formatter{
        @Override
        public String format(LogRecord rec){
        	StringBuffer message = new StringBuffer();
	        message.append(formatMessage(rec));
	        
	        if (rec.getThrown() != null) {
	            try {
	                StringWriter sw = new StringWriter();
	                PrintWriter pw =  new PrintWriter(sw);
	                rec.getThrown().printStackTrace(pw);
	                pw.close();
	                message.append(sw.toString());
	            } catch (Exception ex) {
	                logger.log(Level.FINE,"Exception writing log to console.",ex);
	            }
	        }
	        message.append(System.getProperty("line.separator"));
	        return message.toString();
        }
    }
    
    private class FileFormatter extends Formatter{
        @Override
        public String format(LogRecord rec){
        	StringBuffer message = new StringBuffer();
			// Date and time come from the moment of formatting, not from the record's own
			// timestamp.
			message.append("[" + getFormattedDate() + "]|[" + getFormattedTime() + "]|[" + rec.getLevel().toString() + "] : ");
            message.append(formatMessage(rec));
            if (rec.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    rec.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                } catch (Exception ex) {
                    logger.log(Level.FINE,"Exception writing log to file.", ex);
                }
            }
            message.append(System.getProperty("line.separator"));
		return message.toString();
        }
    }
	
    Logger getLogger(String loggerName){
		return getLogger(loggerName, null, true);		
    }
    
    /**
     * Logger.getLogger returns the same named logger on each call, so the handler count persists
     * between calls; with two or more handlers nothing is added. Failures are printed and the
     * logger is still returned, possibly without a file handler.
     */
    synchronized Logger getLogger(String loggerName, String fileName, boolean append){		
	    Logger logger = null;
		 try {
            logger = Logger.getLogger(loggerName);
			 int handlers=logger.getHandlers().length;
		   if (handlers == 0){
				// first call: attach the console handler
				logger.setUseParentHandlers(false);
				ConsoleHandler consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(Level.INFO);
				consoleHandler.setFormatter(new ConsoleFormatter());	       
				logger.addHandler(consoleHandler);
				// The logger itself passes every level, and each handler filters by its own level.
				logger.setLevel(Level.ALL);
			}
			else if(handlers == 1){
                            if(fileName != null){
                                // only the console handler exists: attach the file handler
                                FileHandler fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
                                fileHandler.setLevel(Level.FINE);	       
                                fileHandler.setFormatter(new FileFormatter());	       
                                logger.addHandler(fileHandler);
				}
			}
		 }
		 catch(Exception ex){
			ex.printStackTrace();
		 }
		return logger;
    }
    
}
