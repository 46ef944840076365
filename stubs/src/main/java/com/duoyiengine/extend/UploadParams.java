/*
 * Stand-in for the engine's upload parameters (com.duoyiengine.extend, not served by any
 * registry). Only the file path is used here; the other values are the engine's.
 */
package com.duoyiengine.extend;

public class UploadParams
{
    final String filePath;
    
    public UploadParams( int first, int second, int third, String filePath, String extra )
    {
        this.filePath = filePath;
    }
}
