/*
 * Describes one service provider entry: its base URL, an integer rank, name and description maps
 * keyed by string, and an optional minimum app version with an app link. It is Serializable and
 * has a no-argument constructor plus setters, so it can be filled field by field or built at once
 * with the full constructor. The authentication code calls isAppVersionSupported to decide whether
 * a login may be tried against this provider.
 */
package com.jalrizo.swisspost.android.domain.model;

import com.jalrizo.swisspost.android.util.AppVersion;

import java.io.Serializable;
import java.util.Map;

public class IncaMailProvider implements Serializable {

    private String url;
    private int rang;
    private Map<String, String> name;
    private Map<String, String> description;
    private String androidAppVersion;
    private String androidAppLink;

    public IncaMailProvider() {
    }

    /**
     * Stores the maps as given rather than copying them, so later changes the caller makes to them
     * show through getName and getDescription.
     */
    public IncaMailProvider(String url, int rang, Map<String, String> name, Map<String, String> description, String androidAppVersion, String androidAppLink) {
        this.url = url;
        this.rang = rang;
        this.name = name;
        this.description = description;
        this.androidAppVersion = androidAppVersion;
        this.androidAppLink = androidAppLink;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRang() {
        return rang;
    }

    public void setRang(int rang) {
        this.rang = rang;
    }

    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    public String getAndroidAppVersion() {
        return androidAppVersion;
    }

    public void setAndroidAppVersion(String androidAppVersion) {
        this.androidAppVersion = androidAppVersion;
    }

    public String getAndroidAppLink() {
        return androidAppLink;
    }

    public void setAndroidAppLink(String androidAppLink) {
        this.androidAppLink = androidAppLink;
    }

    @Override
    public String toString() {
        // Prints every field; the maps are rendered by their own toString, and a null field prints
        // as null.
        return "IncaMailProvider{" +
                "url='" + url + '\'' +
                ", rang=" + rang +
                ", name=" + name +
                ", description=" + description +
                ", androidAppVersion=" + androidAppVersion +
                ", androidAppLink=" + androidAppLink +
                '}';
    }

    // Supported when no minimum version is required or the given version is at least the required one
    public boolean isAppVersionSupported(String appVersion) {
        // The test is required.compareTo(given) <= 0, following AppVersion's ordering. For
        // example, a given version equal to the required one compares as 0 and passes, and any
        // given version ordered after it also passes.
        if (androidAppVersion != null) {
            return new AppVersion(androidAppVersion).compareTo(new AppVersion(appVersion)) <= 0;
        }
        else {
            return true;
        }
    }
}
