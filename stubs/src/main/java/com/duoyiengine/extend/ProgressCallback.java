/*
 * Stand-in for the engine's transfer progress callback (com.duoyiengine.extend, not served by any
 * registry).
 */
package com.duoyiengine.extend;

public interface ProgressCallback
{
    boolean onProgress( int curCnt, int maxCnt );
}
