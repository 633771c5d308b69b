/*
 * Adds fixed headers and path and query parameters to every request it intercepts. The getters
 * hand out the live maps, so entries a caller puts or removes take effect from the next request
 * on, with no setter needed.
 */
package com.dalrotia.acgretrofit;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;

public class ACGRetrofitRequestInterceptor implements RequestInterceptor
{
    private Map<String, String> mHeaders;

    private Map<String, String> mPathParams;

    private Map<String, String> mQueryParams;

    private Map<String, String> mEncodedPathParams;

    private Map<String, String> mEncodedQueryParams;

    public ACGRetrofitRequestInterceptor()
    {
        mHeaders = new HashMap<>();
        mPathParams = new HashMap<>();
        mQueryParams = new HashMap<>();
        mEncodedPathParams = new HashMap<>();
        mEncodedQueryParams = new HashMap<>();
    }

    @Override
    public void intercept(RequestFacade request)
    {
        // HashMap iteration order is unspecified, so headers and parameters are added in no fixed
        // order.
        for (String key : mHeaders.keySet())
        {
            request.addHeader(key, mHeaders.get(key));
        }

        for (String key : mPathParams.keySet())
        {
            request.addPathParam(key, mPathParams.get(key));
        }

        for (String key : mQueryParams.keySet())
        {
            request.addQueryParam(key, mQueryParams.get(key));
        }

        // Unlike the plain forms, the encoded variants hand values to Retrofit as already
        // URL-encoded, so they are not escaped again.
        for (String key : mEncodedPathParams.keySet())
        {
            request.addEncodedPathParam(key, mEncodedPathParams.get(key));
        }

        for (String key : mEncodedQueryParams.keySet())
        {
            request.addEncodedQueryParam(key, mEncodedQueryParams.get(key));
        }
    }

    public Map<String, String> getHeaders()
    {
        return mHeaders;
    }

    public Map<String, String> getPathParams()
    {
        return mPathParams;
    }

    public Map<String, String> getQueryParams()
    {
        return mQueryParams;
    }

    public Map<String, String> getEncodedPathParams()
    {
        return mEncodedPathParams;
    }

    public Map<String, String> getEncodedQueryParams()
    {
        return mEncodedQueryParams;
    }
}
