package com.dalrotia.acgretrofit;

import android.app.Application;
import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Builds one Retrofit proxy for mApiClass on first use and keeps it. The adapter, client, cache
 * and interceptor are each created on first use unless they were set beforehand.
 */
public class ACGRetrofitApi<T>
{
    private Context mApplicationContext;

    private String mEndpoint;

    private Class<T> mApiClass;

    private RestAdapter mRestAdapter;

    private ACGRetrofitRequestInterceptor mRequestInterceptor;

    private OkHttpClient mOkHttpClient;

    private Cache mCache;

    private T mApi;

    public ACGRetrofitApi(Application application, String endpoint, Class<T> apiClass)
    {
        mApplicationContext = application.getApplicationContext();
        mEndpoint = endpoint;
        mApiClass = apiClass;
    }

    public T getApi()
    {
        if (mApi == null)
        {
            // Building the adapter here also builds the client, cache and interceptor if none were
            // set.
            mApi = getRestAdapter().create(mApiClass);
        }

        return mApi;
    }

    public RestAdapter getRestAdapter()
    {
        if (mRestAdapter == null)
        {
            // Nothing of the requests goes to the log: their headers, parameters and bodies may
            // carry credentials.
            mRestAdapter = new RestAdapter.Builder()
                    .setEndpoint(mEndpoint)
                    .setClient(new OkClient(getOkHttpClient()))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(getRequestInterceptor())
                    .build();
        }

        return mRestAdapter;
    }

    public void setRestAdapter(RestAdapter adapter)
    {
        mRestAdapter = adapter;
    }

    public ACGRetrofitRequestInterceptor getRequestInterceptor()
    {
        if (mRequestInterceptor == null)
        {
            mRequestInterceptor = new ACGRetrofitRequestInterceptor();
        }

        return mRequestInterceptor;
    }

    public void setRequestInterceptor(ACGRetrofitRequestInterceptor interceptor)
    {
        // As we are replacing the request interceptor, set a new
        // rest adapter and reset the Api
        mRestAdapter = null;
        mApi = null;

        mRequestInterceptor = interceptor;
    }

    public OkHttpClient getOkHttpClient()
    {
        if (mOkHttpClient == null)
        {
            mOkHttpClient = new OkHttpClient();
            mOkHttpClient.setCache(getCache());
        }

        return mOkHttpClient;
    }

    public void setOkHttpClient(OkHttpClient client)
    {
        // As we are replacing the client, we must set a
        // new rest adapter and reset the API
        mRestAdapter = null;
        mApi = null;

        mOkHttpClient = client;
    }

    public Cache getCache()
    {
        if (mCache == null)
        {
            // If the cache cannot be created, the error is only printed and null is returned, so
            // the next call tries again.
            try
            {
                // 10 * 1024 * 1024 = 10,485,760 bytes, kept in the app's cache directory.
                mCache = new Cache(mApplicationContext.getCacheDir(), 10 * 1024 * 1024);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return mCache;
    }

    public void setCache(Cache cache)
    {
        // As we are setting a new cache, we need to replace
        // the rest adapter and reset the API
        mRestAdapter = null;
        mApi = null;

        mCache = cache;

        // A client built already takes the new cache too.
        if (mOkHttpClient != null)
        {
            mOkHttpClient.setCache(cache);
        }
    }
}
