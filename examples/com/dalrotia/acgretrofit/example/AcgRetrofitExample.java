/*
 * Runs a Retrofit request through ACGRetrofitManager as a Robolectric test, against an HTTP server
 * started in the same process. The server's handler writes down each request it gets and answers
 * with a JSON greeting built from the last path segment. The API is registered with the server's
 * base URL before getApi and prepareRequest are called on it, and the interceptor's header and
 * query map are filled before the request goes out. The test then pumps the main looper until one
 * of the request's callbacks has written an answer, stops the server and prints both sides.
 */
package com.dalrotia.acgretrofit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dalrotia.acgretrofit.ACGRetrofitApi;
import com.dalrotia.acgretrofit.ACGRetrofitManager;
import com.dalrotia.acgretrofit.ACGRetrofitRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Example of the acgretrofit library, with Robolectric as the host: it starts a small HTTP server
 * on this machine's loopback, registers an API against it, adds a header and a query parameter
 * through the request interceptor, and makes a request with a progress dialog on the registered
 * activity. Run it with: mvn -q test -Dtest=AcgRetrofitExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcgRetrofitExample {

    /**
     * Retrofit builds the implementation from these annotations; the name argument fills the
     * {name} segment of the path.
     */
    public interface GreetingApi {
        @GET("/greetings/{name}")
        void greet(@Path("name") String name, Callback<Greeting> callback);
    }

    /**
     * The JSON converter fills message from the body's "message" key, so the field name must match
     * that key.
     */
    public static class Greeting {
        String message;
    }

    @Test
    public void run() throws Exception {
        // Appended on the server's handler thread and printed only after server.stop(0), once the
        // exchange is over.
        StringBuilder received = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches every path under /greetings/, so /greetings/rangefinder lands here.
        server.createContext("/greetings/", exchange -> {
            received.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI())
                    .append(", X-Client: ").append(exchange.getRequestHeaders().getFirst("X-Client"));
            // Drops the prefix, so "/greetings/rangefinder" gives name "rangefinder" and the body
            // {"message":"Hello, rangefinder"}.
            String name = exchange.getRequestURI().getPath().substring("/greetings/".length());
            byte[] body = ("{\"message\":\"Hello, " + name + "\"}").getBytes(StandardCharsets.UTF_8);
            // The length passed here is the body's byte count, so the response is sent with a
            // fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ACGRetrofitManager manager = ACGRetrofitManager.getInstance();
        manager.registerApi(activity.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort(), GreetingApi.class);
        ACGRetrofitApi api = manager.getApi(GreetingApi.class);
        api.getRequestInterceptor().getHeaders().put("X-Client", "acg-example");
        api.getRequestInterceptor().getQueryParams().put("lang", "en");
        manager.registerActiveActivity(activity);

        StringBuilder answer = new StringBuilder();
        ACGRetrofitRequest<Greeting> request = new ACGRetrofitRequest<Greeting>() {
            @Override
            public void onConfigure() {
                useDefaultProgressDialog();
                useDefaultErrorDialog();
            }

            @Override
            public void onSuccess(Greeting greeting, Response response) {
                answer.append(response.getStatus()).append(' ').append(greeting.message);
            }

            @Override
            public void onFailure(RetrofitError error) {
                answer.append("failed: ").append(error.getMessage());
            }
        };
        // prepareRequest hands back the GreetingApi implementation; the request object goes in as
        // the Retrofit callback.
        manager.prepareRequest(request, GreetingApi.class).greet("rangefinder", request);

        // Tries at most 200 times at 25 ms each, about 5 s in all, and stops as soon as a callback
        // has written something. Callbacks posted to the main looper only run when idle() is
        // called, so each pass sleeps and then drains it.
        for (int i = 0; i < 200 && answer.length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stops with no delay because the exchange has already been answered or the wait has run
        // out.
        server.stop(0);
        System.out.println("Server received: " + received);
        System.out.println("Came back:       " + answer);
    }
}
