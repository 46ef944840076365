package com.welmerel.plugin;

/**
 * The type of the share plug-ins, which the engine's plug-in loader hands in. It declares no
 * methods; ShareResultTask uses only the class of an instance.
 */
public interface InterfaceShare
{
}
