package com.dalrotia.acgretrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

/** The library as a caller uses it, against a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcgRetrofitTest {

    public interface ItemApi {
        @GET("/{account}/{folder}/items/{id}")
        Item item(@Path("id") String id);

        @GET("/items/{id}")
        void itemLater(@Path("id") String id, Callback<Item> callback);
    }

    public static class Item {
        String name;
    }

    private HttpServer mServer;
    private final List<String> mReceived = new ArrayList<>();
    private volatile int mStatus = 200;
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private volatile boolean mHold;
    private ActivityController<Activity> mController;
    private ACGRetrofitManager mManager;

    @Before
    public void serve() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mReceived.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery()
                    + " " + exchange.getRequestHeaders().getFirst("X-Client"));
            try {
                if (mHold) {
                    mRelease.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"name\":\"rangefinder\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mController = Robolectric.buildActivity(Activity.class).setup();
        mManager = ACGRetrofitManager.getInstance();
        mManager.registerApi(mController.get().getApplication(),
                "http://127.0.0.1:" + mServer.getAddress().getPort(), ItemApi.class);
        mManager.registerActiveActivity(mController.get());
    }

    @After
    public void stop() throws Exception {
        mRelease.countDown();
        mServer.stop(0);
        Field instance = ACGRetrofitManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A request that records what reaches its hooks. */
    private static class Recorded extends ACGRetrofitRequest<Item> {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(Item item, Response response) {
            calls.add("success " + item.name);
        }

        @Override
        public void onFailure(RetrofitError error) {
            calls.add("failure " + error.getResponse().getStatus());
        }
    }

    private Recorded send(Recorded request) {
        mManager.prepareRequest(request, ItemApi.class).itemLater("7", request);
        return request;
    }

    private static void waitFor(List<String> calls) throws InterruptedException {
        for (int i = 0; i < 200 && calls.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void interceptorAddsHeadersAndParameters() {
        ACGRetrofitRequestInterceptor interceptor = mManager.getApi(ItemApi.class).getRequestInterceptor();
        interceptor.getHeaders().put("X-Client", "lrf");
        interceptor.getPathParams().put("account", "a b");
        interceptor.getEncodedPathParams().put("folder", "x%2Fy");
        interceptor.getQueryParams().put("q", "a&b");
        interceptor.getEncodedQueryParams().put("raw", "c%26d");

        Item item = ((ItemApi) mManager.getApi(ItemApi.class).getApi()).item("7");

        assertEquals("rangefinder", item.name);
        // the plain ones are encoded, the encoded ones go as given
        assertEquals(List.of("/a%20b/x%2Fy/items/7?q=a%26b&raw=c%26d lrf"), mReceived);
        // the headers and what the server sent back stay out of the log
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("X-Client") || log.msg.contains("rangefinder"));
        }
    }

    @Test
    public void progressDialogShowsWhilePendingAndGoesOnSuccess() throws Exception {
        mHold = true;
        Recorded request = new Recorded();
        request.useDefaultProgressDialog();
        send(request);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading data, please wait...", shadowOf(progress).getMessage().toString());

        mRelease.countDown();
        waitFor(request.calls);
        assertEquals(List.of("success rangefinder"), request.calls);
        assertFalse(progress.isShowing());
    }

    @Test
    public void failureShowsTheErrorDialog() throws Exception {
        mStatus = 500;
        Recorded request = new Recorded();
        request.useDefaultErrorDialog();
        waitFor(send(request).calls);
        assertEquals(List.of("failure 500"), request.calls);
        assertEquals("Error loading data.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Recorded described = new Recorded();
        ACGRetrofitRequest.ErrorDialogParams params = new ACGRetrofitRequest.ErrorDialogParams();
        params.Message = "No rangefinder data";
        described.setErrorDialogParams(params);
        waitFor(send(described).calls);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No rangefinder data", shadowOf(error).getMessage().toString());
        assertTrue(error.isShowing());
    }

    @Test
    public void destroyingTheActivityCancelsAndLaterResultsAreIgnored() throws Exception {
        mHold = true;
        Recorded request = new Recorded();
        request.useDefaultProgressDialog();
        send(request);
        Dialog progress = ShadowDialog.getLatestDialog();

        mController.pause().stop().destroy();
        assertTrue(request.isCanceled());
        assertFalse(progress.isShowing());

        mRelease.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request.calls.isEmpty());
    }

    @Test
    public void resultBeforePrepareIsIgnored() {
        Recorded request = new Recorded();
        request.success(new Item(), null);
        request.failure(null);
        assertTrue(request.calls.isEmpty());
    }
}
