/*
 * Empty interface that the audio client's callback object implements; it declares no methods.
 */
package com.welmerel.mobile.audioclient;

public interface ClientCallback 
{
}
