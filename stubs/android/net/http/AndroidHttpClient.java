/*
 * Stand-in for Android's android.net.http.AndroidHttpClient, which Android 15's android-all no
 * longer holds. Only the member that com.a.a.a.l calls: newInstance hands on to Apache
 * httpclient 4.5's client with the given user agent.
 */
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    public static HttpClient newInstance(String userAgent) {
        return HttpClientBuilder.create().setUserAgent(userAgent).build();
    }
}
