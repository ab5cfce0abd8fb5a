/*
 * Builds one shared Retrofit instance on first use, with Gson conversion of responses, and hands
 * out RequestInterface implementations created from it.
 */
package com.sydarex.prismalogistique.webservices;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient
{
    private static Retrofit retrofit = null;
    private static final String BASE_URL = "https://www.vendor.example/";

    public static RequestInterface getClient()
    {
        if(retrofit == null)
        {
            retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
        }

        // The Retrofit instance is cached, but create builds a new RequestInterface implementation
        // on each call.
        return retrofit.create(RequestInterface.class);
    }

}
