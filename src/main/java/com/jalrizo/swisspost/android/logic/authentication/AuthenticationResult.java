/*
 * Lists the four outcomes that an authentication attempt reports to the listener.
 */
package com.jalrizo.swisspost.android.logic.authentication;

public enum AuthenticationResult {
    SUCCESS, CONNECTION_PROBLEM, WRONG_CREDENTIALS, APP_MUST_BE_UPDATED;
}
