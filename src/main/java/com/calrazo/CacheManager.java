/*
 * Stores byte or UTF-8 string values as files named by key inside the app's external cache
 * directory. initialize must run first to set that directory. All I/O errors are caught and
 * printed, and the read methods report them as null.
 */
package com.calrazo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheManager {
    
    private static File _cacheFolder;    
    
    /**
     * Every key is resolved as a file name inside the folder stored here.
     */
    public static void initialize(Context ctx) {    
        _cacheFolder = ctx.getExternalCacheDir();                
    }
    
    public static void clear() {
        try {
            // File.list returns null when the folder is missing or unreadable. The exception that
            // follows is caught by the outer handler.
            String[] list = _cacheFolder.list();        
            for(String filename : list) {
                try {
                    File file = new File(_cacheFolder, filename);
                    // The result of delete is ignored, so files that cannot be removed stay
                    // without notice.
                    file.delete();
                } catch(Throwable t) {                
                }    
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
    
    public static byte[] getBytes(String key) {        
        FileInputStream fin = null;
        try {
            File file = new File(_cacheFolder, key);
            // A missing key returns null, the same value returned on a read error.
            if(!file.exists()) return null;
            byte[] bytes = new byte[(int)file.length()];            
            fin = new FileInputStream(file);
            fin.read(bytes, 0, bytes.length);
            return bytes;
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {            
            if(fin != null) try { fin.close(); } catch(IOException ioe) { ioe.printStackTrace(); }  
        }        
        return null;
    }
    
    public static String get(String key) {
        try {
            byte[] bytes = getBytes(key);
            if(bytes != null) {
                // The bytes are decoded as UTF-8, matching the encoding used by put(String,
                // String).
                return new String(bytes, "UTF-8");
            }            
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return null;
    }    
    
    public static void put(String key, byte[] data) {        
        FileOutputStream fo = null;
        try {
            File file = new File(_cacheFolder, key);
            // Null or empty data removes the entry instead of writing an empty file, so a later
            // get returns null.
            if(data == null || data.length == 0) {
                if(file.exists()) file.delete();
                return;
            }
            // FileOutputStream truncates an existing file, so each put replaces the previous
            // value.
            fo = new FileOutputStream(file);            
            fo.write(data);
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {            
            if(fo != null) try { fo.close(); } catch(IOException ioe) { ioe.printStackTrace(); }  
        }        
    }
    
    public static void put(String key, String values) {
        try {
            // A null values string throws here, and the exception is caught, leaving the cache
            // unchanged.
            put(key, values.getBytes("UTF-8"));
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }    
}
