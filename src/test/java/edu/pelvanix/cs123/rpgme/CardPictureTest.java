/*
 * Drives the card form's two picture sources end to end: the gallery picker and the in-app web
 * search, checking the small preview on the form, the enlarged picture on the card preview and the
 * files each path leaves in external storage. Each test starts a loopback HTTP server that serves
 * one blue 64x48 JPEG, and sends AsyncTasks to a paused executor so downloads run only when a test
 * asks. The helpers follow the app's own flow: open a child screen from the form's started
 * intents, act on it, then hand its result back to the form with receiveResult.
 */
package edu.pelvanix.cs123.rpgme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** The card's picture from the gallery and from the web. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPictureTest {
    /**
     * Holds every AsyncTask started during a test until runAll is called, so a test decides when
     * background work and its main-thread callbacks happen.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer web;
    private rpgEditScreen form;

    @Before
    public void setUp() throws Exception {
        // Android's runtime answers URL.getContent() for an image with the connection's input
        // stream; the desktop JDK gives an AWT image source. This handler does as Android does.
        try {
            // The factory can be set only once per JVM; later test classes reach the catch and go
            // on using the handler installed the first time.
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySetInAnEarlierSandbox) {
        }
        // The web: a loopback server with one picture.
        byte[] jpeg = jpeg(64, 48, Color.BLUE);
        // Port 0 lets the system pick a free port, so tests always read the real one back through
        // web.getAddress().getPort() when building addresses.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The length is sent before the body, and try-with-resources closes the body stream, which
        // ends the exchange.
        web.createContext("/pictures/card.jpg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jpeg);
            }
        });
        web.start();
        // The override has to be in place before the form is built so that any task started during
        // setup also waits; tearDown resets it so the next test gets the default executor back.
        ShadowPausedAsyncTask.overrideExecutor(background);
        form = Robolectric.setupActivity(rpgEditScreen.class);
    }

    @After
    public void tearDown() {
        web.stop(0);
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Solid-colour images give known sizes to check after decoding; for example, the 64-pixel
     * width served by the server shows up again in rd.jpg and on the form.
     */
    private static byte[] jpeg(int width, int height, int colour) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * The casts assume the view holds a BitmapDrawable, so a view with no picture fails here with
     * an exception rather than with an assertion message.
     */
    private static Bitmap shown(Activity activity, int imageViewId) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(imageViewId)).getDrawable()).getBitmap();
    }

    /** Save on the form, and the card preview that it opens. */
    private CardScreen saveCard() {
        form.findViewById(R.id.saveButton).performClick();
        // getNextStartedActivity removes the intent that Save started, and building CardScreen
        // from it gives the same extras the system would deliver.
        return Robolectric.buildActivity(CardScreen.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    private OnlineSearchScreen openOnlineSearch() {
        // The form starts the search for a result; the intent taken here is the one later used
        // with receiveResult to answer that request.
        form.findViewById(R.id.onlineButton).performClick();
        return Robolectric.buildActivity(OnlineSearchScreen.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
    }

    /** A 60x40 picture in the media store. */
    private Uri galleryPicture() throws Exception {
        // insertImage reads the file from this path and returns the new content Uri as a string,
        // which the form later gets back as the picked data.
        File picture = new File(Environment.getExternalStorageDirectory(), "dragon.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg(60, 40, Color.RED));
        }
        return Uri.parse(MediaStore.Images.Media.insertImage(
                form.getContentResolver(), picture.getPath(), "dragon", "dragon"));
    }

    /** Presses Choose and lets the download finish. */
    private void choose(OnlineSearchScreen online) {
        online.findViewById(R.id.chooseImageButton).performClick();
        // Order matters: runAll finishes the download off the main thread, and only then does
        // idling the main looper deliver onPostExecute and anything it posts, which is what sets
        // the result and finishes the screen.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void galleryPictureShowsOnTheFormAndTheCard() throws Exception {
        Uri stored = galleryPicture();

        form.findViewById(R.id.galleryButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The form asks for any image through a content picker; the test then answers as if the
        // user had picked the stored picture.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(stored));
        // The small preview keeps the picture's own 60-pixel width.
        assertEquals(60, shown(form, R.id.tinyImage).getWidth());

        CardScreen card = saveCard();
        // The card always shows the picture at 426x364, whatever the source size; here it comes
        // from a 60x40 gallery image.
        assertEquals(426, shown(card, R.id.cardImage).getWidth());
        assertEquals(364, shown(card, R.id.cardImage).getHeight());
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        // Save also writes "Card Image.jpg"; decoding only the bounds is enough to confirm that it
        // is a JPEG.
        BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Card Image.jpg", saved);
        assertEquals("image/jpeg", saved.outMimeType);
    }

    @Test
    public void galleryPictureShowsWhenCardImageJpgCannotBeWritten() throws Exception {
        Uri stored = galleryPicture();
        // A directory with the file's name makes writing "Card Image.jpg" fail, and the preview
        // and card must still show the picture.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Card Image.jpg").mkdir());

        form.findViewById(R.id.galleryButton).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(stored));
        assertEquals(60, shown(form, R.id.tinyImage).getWidth());
        assertEquals(426, shown(saveCard(), R.id.cardImage).getWidth());
    }

    @Test
    public void chooseOnAJpgAddressDownloadsItForTheFormAndTheCard() throws Exception {
        OnlineSearchScreen online = openOnlineSearch();
        String address = "http://127.0.0.1:" + web.getAddress().getPort() + "/pictures/card.jpg";
        ((WebView) online.findViewById(R.id.searchView)).loadUrl(address);
        choose(online);

        // A .jpg address is downloaded: the search closes with RESULT_OK, imagePath holds the
        // absolute path of rd.jpg, the same 64-wide image is also kept as the private file
        // imageDownload.jpg, and exactly one media store row is added.
        assertTrue(online.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(online).getResultCode());
        Intent result = shadowOf(online).getResultIntent();
        File saved = new File(Environment.getExternalStorageDirectory(), "rd.jpg");
        assertEquals(saved.getAbsolutePath(), result.getStringExtra("imagePath"));
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals(64, BitmapFactory.decodeStream(online.openFileInput("imageDownload.jpg")).getWidth());
        try (Cursor rows = online.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }

        // Handing the search's result back to the form as the system would, so the form loads the
        // picture from imagePath.
        shadowOf(form).receiveResult(online.getIntent(), Activity.RESULT_OK, result);
        assertEquals(64, shown(form, R.id.tinyImage).getWidth());
        CardScreen card = saveCard();
        assertEquals(426, shown(card, R.id.cardImage).getWidth());
        assertEquals(364, shown(card, R.id.cardImage).getHeight());
    }

    @Test
    public void chooseOnAPageTakesAShotWithoutItsBottom250Pixels() {
        OnlineSearchScreen online = openOnlineSearch();
        WebView browser = (WebView) online.findViewById(R.id.searchView);
        // An address that does not end in .jpg takes the screenshot branch rather than the
        // download.
        browser.loadUrl("http://127.0.0.1:" + web.getAddress().getPort() + "/index.html");
        choose(online);

        assertEquals(Activity.RESULT_OK, shadowOf(online).getResultCode());
        File saved = new File(shadowOf(online).getResultIntent().getStringExtra("imagePath"));
        assertEquals("x.html", saved.getName());
        // The shot drops the bottom 250 pixels of the root view; for example, an 800-pixel-tall
        // root would give a 550-pixel-tall image saved as x.html.
        assertEquals(browser.getRootView().getHeight() - 250, BitmapFactory.decodeFile(saved.getPath()).getHeight());
    }

    @Test
    public void anUnreadableAddressOrNoStorageKeepsTheSearchOpen() {
        OnlineSearchScreen online = openOnlineSearch();
        WebView browser = (WebView) online.findViewById(R.id.searchView);
        // about:blank gives nothing to save, so Choose must leave the search open.
        browser.loadUrl("about:blank");
        choose(online);
        assertFalse(online.isFinishing());

        // delete succeeds only on an empty directory, and the assertion makes sure storage really
        // is gone before a good .jpg address is tried.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        browser.loadUrl("http://127.0.0.1:" + web.getAddress().getPort() + "/pictures/card.jpg");
        choose(online);
        assertFalse(online.isFinishing());
    }

    /**
     * Sends both the down and the up event, so back handling on either key-down or key-up sees the
     * press.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksStayInsideBackWalksTheHistoryAndCancelCloses() {
        OnlineSearchScreen online = openOnlineSearch();
        WebView browser = (WebView) online.findViewById(R.id.searchView);
        String first = browser.getUrl();
        String link = "http://127.0.0.1:" + web.getAddress().getPort() + "/next.html";
        // The client returns true and loads the link in the same WebView, so links never leave the
        // search screen.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, link));
        assertEquals(link, browser.getUrl());

        ShadowWebView shadow = shadowOf(browser); // the shadow keeps no history by itself
        shadow.pushEntryToHistory(first);
        shadow.pushEntryToHistory(link);
        // With two history entries, the first back goes to the earlier page and keeps the screen
        // open; the second has nothing left to go back to and closes it.
        pressBack(online);
        assertEquals(first, browser.getUrl());
        assertFalse(online.isFinishing());
        pressBack(online);
        assertTrue(online.isFinishing());

        online = openOnlineSearch();
        online.findViewById(R.id.cancelButton).performClick();
        assertTrue(online.isFinishing());
        // Cancel closes the search with RESULT_CANCELED and no picture.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(online).getResultCode());
    }
}
