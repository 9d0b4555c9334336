/*
 * Holds the settings of one patch entry, filled one key at a time through setPropertity and read
 * back through getters. A null or empty value is skipped, so fields keep their defaults, and a key
 * that matches no case is ignored. toString prints the full set of file settings when path is
 * unset, or only name and path when it is set.
 */
package com.me.opmanager.migration.applypatch;

import java.util.Arrays;
import java.util.List;

class PatchFileFolder
{
    private String name;
    private String path;
    
    private String fileName;
    private String sourcePath;
    private String destinationPath;
    private List<String> specificBuild;
    private String skipCopy;
    private String skipMove;
    private boolean isDirectory;
    /**
     * Stays "PrePatch" unless a non-empty priority value is given.
     */
    private String priority = "PrePatch";
    private String postOperation;
    
    /**
     * The propName must not be null, since a switch on a null String throws NullPointerException.
     * A later call with the same key overwrites the earlier value.
     */
    public void setPropertity(String propName, String propValue){
        if(propValue == null || "".equals(propValue)){
            return;
        }
        switch(propName){
            case "name": name = propValue;
                    break;  
            case "path": path = propValue;
                    break;
            case "fileName": fileName = propValue;
                    break;
            case "sourcePath": sourcePath = propValue;
                    break;
            case "destinationPath": destinationPath = propValue;
                    break;   
            // Splitting on commas with any surrounding spaces turns "4100 , 4200,4300" into [4100,
            // 4200, 4300]. Spaces before the first item or after the last remain, and
            // Arrays.asList yields a fixed-size list.
            case "specificBuild":
                // comma separated build numbers
                specificBuild = Arrays.asList(propValue.split("\\s*,\\s*"));
                    break;
            case "skipCopy": skipCopy = propValue;
                    break;
            case "skipMove": skipMove = propValue;
                    break;
            // Only "true", in any letter case, gives true; any other text gives false.
            case "isDirectory": isDirectory = Boolean.valueOf(propValue);
                    break;
            case "priority": priority = propValue;
                    break;
            case "postOperation": postOperation = propValue;
                    break;  
        }
    }  
    
    public String getName(){
        return name;
    }
    
    public String getPath(){
        return path;
    }   
    
    public String getFileName(){
        return fileName;
    }
    
    public String getSourcePath(){
        return sourcePath;
    }
    
    public String getDestinationPath(){
        return destinationPath;
    }
    
    /**
     * Returns null when no specificBuild value was set.
     */
    public List<String> getBuildSpecificFile(){
        return specificBuild;
    }  
    
    public String getSkipCopy(){
        return skipCopy;
    }
    
    public String getSkipMove(){
        return skipMove;
    }
    
    public boolean getIsDirectory(){
        return isDirectory;
    }
    
    public String getPriority(){
        return priority;
    }
    
    public String getPostOperation(){
        return postOperation;
    }
   
    @Override
    public String toString(){
        String toReuturn = "{";
        if(path == null) {
            toReuturn = toReuturn + "name->" + name;
            toReuturn = toReuturn  + ", fileName->" + fileName;
            toReuturn = toReuturn  + ", sourcePath->" + sourcePath;
            toReuturn = toReuturn  + ", destinationPath->" + destinationPath;
            toReuturn = toReuturn  + ", specificBuild->" + specificBuild;
            toReuturn = toReuturn  + ", skipCopy->" + skipCopy;
            toReuturn = toReuturn  + ", skipMove->" + skipMove;
            toReuturn = toReuturn  + ", isDirectory->" + isDirectory;
            toReuturn = toReuturn  + ", priority->" + priority;
            toReuturn = toReuturn  + ", postOperation->" + postOperation;
        }
        else {
            toReuturn = toReuturn  + "name->" + name;
            toReuturn = toReuturn  + ", path->" + path;
        }
        toReuturn = toReuturn  + "}\n";
        return toReuturn ;
    }
}
