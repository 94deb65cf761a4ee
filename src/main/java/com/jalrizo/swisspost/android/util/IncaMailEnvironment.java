/*
 * Lists the server environments the app can target, each with a base URL, and holds one
 * process-wide current choice that starts at Production. Calling setAsCurrentEnvironment on a
 * value stores it, then tells each registered listener in order of registration, passing the new
 * value. Listeners stay in a static list until removed.
 */
package com.jalrizo.swisspost.android.util;

import java.util.ArrayList;
import java.util.List;

/*
  set of IncaMail environments to switch between
 */
public enum IncaMailEnvironment {
    Production("https://www.mailservice.example"),
    PreProduction("https://www.mailservice-prod.example"),
    Staging("https://www.sta.mailservice.example"),
    Development("https://mailservice-test.example"),
    Localhost("http://127.0.0.1:8081/public")
    ;

    private static IncaMailEnvironment sCurrentEnvironment = Production;
    private static final List<ChangeEnvironmentListener> sChangeEnvironmentListeners = new ArrayList<>();

    public static void addListenerChangeEnvironmentListener(ChangeEnvironmentListener changeEnvironmentListener) {
        sChangeEnvironmentListeners.add(changeEnvironmentListener);
    }

    public static void removeListenerChangeEnvironmentListener(ChangeEnvironmentListener changeEnvironmentListener) {
        sChangeEnvironmentListeners.remove(changeEnvironmentListener);
    }

    private final String mEndpoint;

    IncaMailEnvironment(String endpoint) {
        this.mEndpoint = endpoint;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public String getDescription() {
        return name() + ": " + getEndpoint();
    }

    public static IncaMailEnvironment getCurrentEnvironment() {
        return sCurrentEnvironment;
    }

    public void setAsCurrentEnvironment() {
        // Set before the listeners run, so a listener that calls getCurrentEnvironment already
        // sees the new value.
        sCurrentEnvironment = this;
        for (ChangeEnvironmentListener each: sChangeEnvironmentListeners) {
            each.changedEnvironment(sCurrentEnvironment);
        }
    }

    public interface ChangeEnvironmentListener {
        void changedEnvironment(IncaMailEnvironment environment);
    }
}
