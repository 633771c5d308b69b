/*
 * Tracks in-flight Retrofit requests for the app and ties their progress and error dialogs to one
 * registered activity. APIs are stored under a string key made of the interface simple name plus a
 * qualifier. prepareRequest prepares a request, attaches the shared listener, records it, may show
 * a progress dialog, and returns the registered API proxy for the caller to invoke. The listener
 * removes each finished or cancelled request and dismisses dialogs once no pending request asks
 * for one. The lifecycle callbacks hide dialogs on pause, restore them on resume and cancel every
 * pending request when the activity is destroyed.
 */
package com.dalrotia.acgretrofit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ACGRetrofitManager
{
    private static ACGRetrofitManager sInstance;

    /**
     * Lazily creates the single shared instance on first call; the constructor is private, so this
     * is the only way to get one.
     */
    public static ACGRetrofitManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ACGRetrofitManager();
        }

        return sInstance;
    }

    /**
     * Guards mActivity, the dialogs, mRequests and the registration path of mApis; the private
     * helpers take it again while already holding it, which Java monitors allow.
     */
    private Object mMasterLock = new Object();

    /**
     * Only the activity passed to registerActiveActivity; lifecycle events from other activities
     * are ignored by comparing against this field.
     */
    private Activity mActivity;

    private ProgressDialog mProgressDialog;

    private AlertDialog mErrorDialog;

    private Application.ActivityLifecycleCallbacks mActivityCallbacks =
            new Application.ActivityLifecycleCallbacks()
    {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // A pause dismissed and cleared the dialogs, so on resume a new progress dialog is
            // built if a pending request still asks for one; an earlier error dialog is not
            // brought back.
            if (activity == mActivity)
            {
                // Check if the resumed activity should display a progress dialog
                shouldShowProgressDialog();
            }

        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            if (activity == mActivity)
            {
                // Remove the dialogs while the activity is paused
                dismissDialogs();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, final Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            if (activity == mActivity)
            {
                // Unbind callbacks from dying activity
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityCallbacks);
                // Clearing the field before cancelling leaves later dialog calls with no activity,
                // so nothing new is shown on the dying one.
                mActivity = null;

                // Cancel all active requests when the active activity is destroyed
                cancelAllRequests();
            }
        }
    };

    /**
     * Shared by every prepared request; a cancel is handled like a success, so it removes the
     * request and may dismiss dialogs but never shows an error dialog.
     */
    private ACGRetrofitRequest.Listener mListener = new ACGRetrofitRequest.Listener()
    {
        @Override
        public void onSuccess(ACGRetrofitRequest request)
        {
            handleRequestComplete(request);
        }

        @Override
        public void onFailure(ACGRetrofitRequest request)
        {
            handleRequestFailure(request);
        }

        @Override
        public void onCancel(ACGRetrofitRequest request)
        {
            handleRequestComplete(request);
        }
    };

    /**
     * Registering the same interface and qualifier twice replaces the earlier entry; the raw type
     * lets APIs of different interfaces share one map.
     */
    private Map<String, ACGRetrofitApi> mApis = new HashMap<>();

    /**
     * Requests prepared but not yet succeeded, failed or cancelled, kept in order of preparation.
     */
    private List<ACGRetrofitRequest> mRequests = new ArrayList<>();

    private ACGRetrofitManager() { }

    public <T> void registerApi(Application application, String endpoint, Class<T> clazz)
    {
        registerApi(application, endpoint, clazz, "");
    }

    public <T> void registerApi(Application application, String endpoint, Class<T> clazz,
                                String qualifier)
    {
        synchronized (mMasterLock)
        {
            ACGRetrofitApi<T> api = new ACGRetrofitApi<>(application, endpoint, clazz);

            // For example an interface named UserService with qualifier "Admin" is stored under
            // "UserServiceAdmin"; the shorter overload passes the empty qualifier, giving just
            // "UserService".
            String key = clazz.getSimpleName() + qualifier;

            mApis.put(key, api);
        }
    }

    public <T> void registerApi(ACGRetrofitApi<T> api)
    {
        registerApi(api, "");
    }

    public <T> void registerApi(ACGRetrofitApi<T> api, String qualifier)
    {
        synchronized (mMasterLock)
        {
            // The API instance is a proxy, so key it by the interface it implements
            String key = api.getApi().getClass().getInterfaces()[0].getSimpleName() + qualifier;

            // Calling getApi here builds the RestAdapter and proxy at once, and the key matches
            // what getApi(Class, qualifier) computes from the interface class itself.
            mApis.put(key, api);
        }
    }

    public <T> ACGRetrofitApi getApi(Class<T> clazz)
    {
        return getApi(clazz, "");
    }

    public <T> ACGRetrofitApi getApi(Class<T> clazz, String qualifier)
    {
        // Reads without taking the lock and returns null when nothing is registered under the key.
        String key = clazz.getSimpleName() + qualifier;

        return mApis.get(key);
    }

    public void registerActiveActivity(Activity activity)
    {
        synchronized (mMasterLock)
        {
            // Replaces any earlier activity; dialogs already shown on that earlier activity stay
            // in their fields until dismissDialogs runs.
            mActivity = activity;
            // The callbacks are removed when the registered activity is destroyed. They are
            // registered once, however often an activity is registered.
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityCallbacks);
            mActivity.getApplication().registerActivityLifecycleCallbacks(mActivityCallbacks);
        }
    }

    public <T> T prepareRequest(ACGRetrofitRequest request, Class<T> clazz)
    {
        return prepareRequest(request, clazz, "");
    }

    /**
     * Callers pass the request as the Retrofit callback to a method of the returned proxy. prepare
     * must run first, since success and failure ignore an unprepared request, and running
     * onConfigure there before the dialog params are read lets a subclass set them in that hook.
     */
    public <T> T prepareRequest(ACGRetrofitRequest request, Class<T> clazz, String qualifier)
    {
        synchronized (mMasterLock)
        {
            // Allow the request to prepare for the upcoming request
            request.prepare();

            // Bind listener to request
            request.addListener(mListener);

            mRequests.add(request);

            ACGRetrofitRequest.ProgressDialogParams params = request.getProgressDialogParams();

            if (params != null)
            {
                // Shows nothing when a progress dialog is already up or no activity is registered.
                showProgressDialog(params.IsCancellable, params.Message);
            }

            // Get the qualified class from the defined API
            ACGRetrofitApi api = getApi(clazz, qualifier);

            // Unchecked cast from the raw ACGRetrofitApi; it holds because the entry under this
            // key was built for the interface clazz names.
            return (T) api.getApi();
        }
    }

    private void shouldShowProgressDialog()
    {
        synchronized (mMasterLock)
        {
            // Scans in preparation order, so the first request with params decides the message and
            // the cancel flag of the dialog shown.
            for (ACGRetrofitRequest request : mRequests)
            {
                // If any of the requests need to show a progress dialog,
                // then show it and exit, as only one at a time is allowed.
                ACGRetrofitRequest.ProgressDialogParams params =
                        request.getProgressDialogParams();

                if (params != null)
                {
                    showProgressDialog(params.IsCancellable, params.Message);
                    break;
                }
            }
        }
    }

    private void showProgressDialog(boolean isCancellable, String message)
    {
        synchronized (mMasterLock)
        {
            // Only one progress dialog allowed. One the user cancelled no longer counts.
            if ((mProgressDialog == null || !mProgressDialog.isShowing()) && mActivity != null)
            {
                mProgressDialog = new ProgressDialog(mActivity);

                // Use message passed in, or use default
                if (message == null)
                {
                    mProgressDialog.setMessage("Loading data, please wait...");
                }
                else
                {
                    mProgressDialog.setMessage(message);
                }

                mProgressDialog.setCancelable(isCancellable);
                mProgressDialog.show();
            }
        }
    }

    private void showErrorDialog(String message)
    {
        synchronized (mMasterLock)
        {
            if (mActivity != null)
            {
                // Use message passed in, or use default
                if (message == null)
                {
                    message = "Error loading data.";
                }

                // Clears the progress dialog and any earlier error dialog first, so only one error
                // dialog is held and no progress dialog stays over it.
                dismissDialogs();

                mErrorDialog = new AlertDialog.Builder(mActivity)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    private void shouldDismissDialogs()
    {
        synchronized (mMasterLock)
        {
            // Example: with two pending requests, one with progress params and one without,
            // finishing the one without leaves the dialog up; finishing the other then dismisses
            // it, along with any error dialog showing.
            boolean shouldDismiss = true;

            for (ACGRetrofitRequest request : mRequests)
            {
                // If any of the requests specify a progress dialog should be
                // present, then don't dismiss it.
                if (request.getProgressDialogParams() != null)
                {
                    shouldDismiss = false;
                    break;
                }
            }

            if (shouldDismiss)
            {
                dismissDialogs();
            }
        }
    }

    private void dismissDialogs()
    {
        synchronized (mMasterLock)
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (mErrorDialog != null)
            {
                mErrorDialog.dismiss();
                mErrorDialog = null;
            }
        }
    }

    private void cancelAllRequests()
    {
        synchronized (mMasterLock)
        {
            // Walks from the end by index because each cancel calls onCancel on the listener,
            // which removes that request from mRequests; removing the last element leaves lower
            // indices valid, whereas an iterator over the list would throw on the change.
            int count = mRequests.size();

            while (count > 0)
            {
                mRequests.get(count - 1).cancel();
                count--;
            }

            // Covers the empty list, where no cancel callback ran, and also removes an error
            // dialog.
            dismissDialogs();
        }
    }

    private void handleRequestComplete(ACGRetrofitRequest request)
    {
        synchronized (mMasterLock)
        {
            // Removing a request that is no longer in the list, such as one cancelled a second
            // time, changes nothing.
            mRequests.remove(request);

            shouldDismissDialogs();
        }
    }

    private void handleRequestFailure(ACGRetrofitRequest request)
    {
        synchronized (mMasterLock)
        {
            // Completion handling runs first so its possible dismissDialogs cannot remove the
            // error dialog shown next.
            handleRequestComplete(request);

            ACGRetrofitRequest.ErrorDialogParams params = request.getErrorDialogParams();

            if (params != null)
            {
                showErrorDialog(params.Message);
            }
        }
    }
}
