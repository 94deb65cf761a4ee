package com.jalrizo.swisspost.android.shakedetect;

/**
 * Told by ShakeDetectActivity when the device is shaken.
 */
public interface ShakeDetectActivityListener {

    void shakeDetected();
}
