/*
 * Wraps the list of provider entries as one Serializable object. The list starts empty, and
 * notEmpty treats both a null list, which the setter allows, and an empty list as having no
 * providers.
 */
package com.jalrizo.swisspost.android.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IncaMailProviders implements Serializable {

    private ArrayList<IncaMailProvider> imServiceProviders = new ArrayList<>();

    public ArrayList<IncaMailProvider> getImServiceProviders() {
        return imServiceProviders;
    }

    public void setImServiceProviders(ArrayList<IncaMailProvider> imServiceProviders) {
        this.imServiceProviders = imServiceProviders;
    }

    public boolean notEmpty() {
        return imServiceProviders != null && !imServiceProviders.isEmpty();
    }

}
