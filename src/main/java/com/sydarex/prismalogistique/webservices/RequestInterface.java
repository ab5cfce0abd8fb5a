/*
 * Declares one Retrofit GET call to vendor/index.php that sends cle and action as query parameters
 * and yields an InformationApp.
 */
package com.sydarex.prismalogistique.webservices;

import com.sydarex.prismalogistique.models.InformationApp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RequestInterface
{
    @GET("vendor/index.php")
    Call<InformationApp> getLicence(@Query("cle") String cle, @Query("action") String action);
}
