package com.mivorio.dev804224.app974047;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast stream's 7.html page in the background. Executed with one stream URI.
 */
public class MetadataTask extends BaseMetadataTask<String> {
    public interface LoadListener {
        void onResult(ShoutcastInfo info);
        void onError(String text, int code);
    }

    static final int ERROR_NOT_7HTML = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_BAD_FIELDS = -3;

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    // A server that answers with the audio stream never ends its body, so reading stops here.
    private static final int MAX_PAGE_SIZE = 16 * 1024;
    // Shoutcast servers give the 7.html page only to browsers, other clients get the stream.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final LoadListener listener;

    public MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Only the first param is used; a missing one is reported as an I/O failure.
        String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (uri == null) {
            return new Failure("No stream URI", ERROR_IO);
        }
        String html;
        try {
            html = readPage(uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so the listener
            // never receives a null text here.
            return new Failure(String.valueOf(e.getMessage()), ERROR_IO);
        }
        Object result = parse(html);
        // A page that is no 7.html is reported with the stream URI, which the screens remember so
        // that they do not ask it again.
        return (result instanceof Failure) ? new Failure(uri, ((Failure) result).code) : result;
    }

    // Not called once the task was cancelled. A failure is reported, then answered with the empty
    // info, so that the screen still closes dialog 3 and shows the item's own title.
    @Override
    protected void onPostExecute(Object result) {
        // With no listener the result is dropped, and dialog 3 is not closed from here.
        if (listener == null) {
            return;
        }
        if (result instanceof ShoutcastInfo) {
            listener.onResult((ShoutcastInfo) result);
        } else if (result instanceof Failure) {
            listener.onError(((Failure) result).text, ((Failure) result).code);
            listener.onResult(ShoutcastInfo.empty());
        }
    }

    private static String readPage(String uri) throws IOException {
        String base = uri;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // A malformed URI throws MalformedURLException, an IOException, and so ends as ERROR_IO.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The size is checked before each read, so the page can pass MAX_PAGE_SIZE by one
                // buffer less a byte: at most 16384 + 4095 = 20479 bytes.
                while ((out.size() < MAX_PAGE_SIZE) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
                // Always decoded as UTF-8, whatever the server's charset; bytes that are not valid
                // UTF-8 become replacement characters.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body holds currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
     * bitrate,songtitle. No body: -1; fewer fields or a non-number: -3.
     */
    static Object parse(String html) {
        // The lower-cased copy is only for finding the tags; the fields are cut from html, so the
        // song title keeps its case. Locale.US avoids locale rules such as the Turkish dotless i.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start == -1) {
            return new Failure(html, ERROR_NOT_7HTML);
        }
        start += "<body>".length();
        int end = lower.indexOf("</body>", start);
        // A page with no "</body>" takes everything after "<body>" as the body.
        String body = (end == -1) ? html.substring(start) : html.substring(start, end);
        // The song title may itself contain commas.
        String[] parts = body.trim().split(",", 7);
        // With the limit of 7, "3,1,9,100,5,128,A, B" splits into seven parts, the last being "A,
        // B". Fewer than seven means the page is not in this format.
        if (parts.length < 7) {
            return new Failure(html, ERROR_BAD_FIELDS);
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6].trim());
        } catch (NumberFormatException e) {
            return new Failure(html, ERROR_BAD_FIELDS);
        }
    }

    /**
     * text is the page, an exception message or, once doInBackground has replaced it, the stream
     * URI.
     */
    private static final class Failure {
        final String text;
        final int code;

        Failure(String text, int code) {
            this.text = text;
            this.code = code;
        }
    }
}
