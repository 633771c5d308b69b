/*
 * Base for a Retrofit callback that the manager coordinates: success and failure run the subclass
 * hook and then every listener, but only after prepare has run and only while the request is not
 * cancelled. cancel notifies listeners right away and sets a flag so a later Retrofit response is
 * dropped. The dialog params are plain holders the manager reads; a null Message makes it use its
 * default text.
 */
package com.dalrotia.acgretrofit;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ACGRetrofitRequest<T> implements Callback<T>
{
    public interface Listener<T>
    {
        public void onSuccess(ACGRetrofitRequest request);
        public void onFailure(ACGRetrofitRequest request);
        public void onCancel(ACGRetrofitRequest request);
    }

    public static class ProgressDialogParams
    {
        public boolean IsCancellable;
        public String Message;
    }

    public static class ErrorDialogParams
    {
        public String Message;
    }

    private ProgressDialogParams mProgressDialogParams;

    private ErrorDialogParams mErrorDialogParams;

    private List<Listener> mListeners;

    private boolean mIsPrepared;

    private boolean mIsCancelled;

    @Override
    public final void success(T result, Response response)
    {
        // An unprepared or cancelled request drops the response silently, calling neither the hook
        // nor any listener.
        if (isPrepared() && !isCanceled())
        {
            onSuccess(result, response);

            if (mListeners != null)
            {
                for (Listener listener : mListeners)
                {
                    listener.onSuccess(this);
                }
            }
        }
    }

    public abstract void onSuccess(T result, Response response);

    @Override
    public final void failure(RetrofitError retrofitError)
    {
        if (isPrepared() && !isCanceled())
        {
            // Overriding onFailure is optional; listeners are notified even when the default empty
            // body runs.
            onFailure(retrofitError);

            if (mListeners != null)
            {
                for (Listener listener : mListeners)
                {
                    listener.onFailure(this);
                }
            }
        }
    }

    public void onFailure(RetrofitError error) { }

    public void addListener(Listener listener)
    {
        if (mListeners == null)
        {
            mListeners = new ArrayList<>();
        }

        mListeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Calling it again reruns onConfigure; the prepared flag stays set.
     */
    public void prepare()
    {
        // Allow request to configure itself before making request
        onConfigure();

        mIsPrepared = true;
    }

    public void onConfigure() { }

    public boolean isPrepared()
    {
        return mIsPrepared;
    }

    public void cancel()
    {
        // Listeners hear of the cancel before the flag is set, and the manager's listener removes
        // the request from its list during this loop; each call notifies them again, even when
        // already cancelled.
        if (mListeners != null)
        {
            for (Listener listener : mListeners)
            {
                listener.onCancel(this);
            }
        }

        mIsCancelled = true;
    }

    public boolean isCanceled()
    {
        return mIsCancelled;
    }

    public ProgressDialogParams getProgressDialogParams()
    {
        return mProgressDialogParams;
    }

    public void setProgressDialogParams(ProgressDialogParams params)
    {
        mProgressDialogParams = params;
    }

    public void useDefaultProgressDialog()
    {
        ProgressDialogParams params = new ProgressDialogParams();
        // Message stays null, so the manager shows its default loading text, and the user cannot
        // cancel the dialog.
        params.IsCancellable = false;

        setProgressDialogParams(params);
    }

    public ErrorDialogParams getErrorDialogParams()
    {
        return mErrorDialogParams;
    }

    public void setErrorDialogParams(ErrorDialogParams params)
    {
        mErrorDialogParams = params;
    }

    public void useDefaultErrorDialog()
    {
        ErrorDialogParams params = new ErrorDialogParams();
        // Leaves Message null, so the manager falls back to its default error text.
        setErrorDialogParams(params);
    }
}
