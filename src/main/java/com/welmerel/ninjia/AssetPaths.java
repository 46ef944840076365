/*
 * Relative resource paths that GameActivity checks on disk and copies from bundled assets.
 */
package com.welmerel.ninjia;

public class AssetPaths
{
    public static final String[] resourcePaths = { "Script/data.fls", "music", "sound", "ini", "paklist.ini", "Res/Res.pak", "otherres/appicon-80.png", "HelveticaNeue-Bold.ttf" };
}
