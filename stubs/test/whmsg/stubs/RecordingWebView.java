// Host stand-in: Robolectric's WebView, which also records what postUrl was asked for
// and every loadUrl (the javascript: calls into the page among them), and gives the title
// of the page shown as the host sets it.
package whmsg.stubs;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public String postedUrl;
    public byte[] postedData;
    public final List<String> loadedUrls = new ArrayList<>();
    public String pageTitle;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected String getTitle() {
        return pageTitle;
    }
}
