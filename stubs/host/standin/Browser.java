package standin;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in for the browser behind the app's Custom Tab: it opens the sign-in page, signs in
 * as a user would, and hands the server's intent:// redirect back to the app as the link a
 * browser opens. Null when the page signs nobody in.
 */
public final class Browser {

    /**
     * The page is dropped: unlike a browser, the post sends only email, password and schema.
     */
    public static Intent signIn(Uri page, String email, String password) throws IOException, URISyntaxException {
        HttpURLConnection form = (HttpURLConnection) new URL(page.toString()).openConnection();
        if (form.getResponseCode() != 200) {
            return null;
        }
        form.getInputStream().readAllBytes();
        HttpURLConnection post = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getAuthority() + page.getPath()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        String body = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&schema=" + URLEncoder.encode(page.getQueryParameter("schema"), "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String location = post.getHeaderField("Location");
        if (post.getResponseCode() != 302 || location == null) {
            return null;
        }
        Intent link = Intent.parseUri(location, Intent.URI_INTENT_SCHEME);
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        return link;
    }
}
