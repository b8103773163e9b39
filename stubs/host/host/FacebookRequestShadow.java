/*
 * Part of the host stand-in (see Host), Android's HTTP stack: on a device a request with no body
 * goes out as it is even in chunked streaming mode, while the JDK's HttpURLConnection under
 * Robolectric then refuses to read the answer of a GET. The Facebook SDK sets that mode on every
 * connection it opens, so here its connections open as the SDK opens them, without that mode (the
 * JDK sends a body whole instead).
 */
package host;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@Implements(value = Request.class, isInAndroidSdk = false)
public class FacebookRequestShadow {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
