/*
 * Declares the Retrofit GET call that checks credentials. The provider URL goes into the path
 * unencoded, so its slashes are kept.
 */
package com.jalrizo.swisspost.android.integration.login;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface LoginRetrofitRestService {

    @GET("{baseUrl}/rs/user/v1/valid")
    Call<String> postLogin(@Path(value = "baseUrl", encoded = true) String baseUrl);
}
