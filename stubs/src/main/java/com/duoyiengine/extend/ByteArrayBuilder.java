/*
 * Stand-in for the engine's growable byte buffer (com.duoyiengine.extend, not served by any
 * registry).
 */
package com.duoyiengine.extend;

import java.io.ByteArrayOutputStream;

public class ByteArrayBuilder
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    
    public void append( byte[] data, int length )
    {
        bytes.write( data, 0, length );
    }
    
    public byte[] toByteArray()
    {
        return bytes.toByteArray();
    }
}
