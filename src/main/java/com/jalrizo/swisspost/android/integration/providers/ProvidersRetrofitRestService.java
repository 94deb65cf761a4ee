/*
 * Declares two Retrofit calls for the provider list, resolved against the client's base URL. One
 * returns the raw signed file bytes; the other returns the list already parsed from JSON.
 */
package com.jalrizo.swisspost.android.integration.providers;

import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ProvidersRetrofitRestService {

    //NON AUTHENTICATED CALL
    @GET("rs/provider/v1/providers/incamail-providers.p7")
    Call<ResponseBody> getSignedIncaMailProviders();

    @GET("static/incamail-providers.json")
    Call<IncaMailProviders> getIncaMailProviders();
}
