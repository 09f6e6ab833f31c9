/*
 * Exercises the My Cards screen: a launcher entry whose TabHost has two tabs, both running
 * MyCardsTab with a "tab" number, where 0 views a card and 1 shares it. Cards are put into the
 * media store as solid-colour bitmaps, and each tab loads them in an AsyncTask held by the paused
 * executor until openTab runs it and idles the main looper. Because the grid's order is not fixed,
 * tests tell cards apart by their colour, masked by rough to allow for JPEG loss.
 */
package edu.pelvanix.cs123.rpgme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import java.io.File;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The My Cards tabs, the card grid, viewing and sharing a card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCardsTest {
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Kept so that a test can recreate the same tab activity, as a screen rotation would.
     */
    private ActivityController<MyCardsTab> tabController;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * insertImage stores the bitmap and returns its content Uri as a string; the colour in the
     * title keeps each entry distinct.
     */
    private static Uri storeCard(int width, int height, int colour) {
        Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        card.eraseColor(colour);
        return Uri.parse(MediaStore.Images.Media.insertImage(
                RuntimeEnvironment.getApplication().getContentResolver(), card, "card" + colour, "card"));
    }

    /** A colour as it comes back from a JPEG, give or take a little. */
    private static int rough(int colour) {
        // Keeps alpha and clears the low four bits of each colour channel, so for example
        // 0xFFFE0103 and 0xFFF00000 compare equal after JPEG rounding.
        return colour & 0xFFF0F0F0;
    }

    /** The "My Cards" launcher entry, as the package manager resolves it. */
    private static TabHost myCardsTabs() throws Exception {
        // The tab host is found by the launcher label "My Cards" rather than by class name, and
        // asSubclass fails unless that activity is a myCardsScreen.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : packages.queryIntentActivities(launchers, 0)) {
            if ("My Cards".equals(entry.loadLabel(packages).toString())) {
                Intent start = new Intent(launchers).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                return ((myCardsScreen) Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(myCardsScreen.class), start)
                        .setup().get()).getTabHost();
            }
        }
        throw new AssertionError("no My Cards launcher entry");
    }

    /** Starts the tab's activity with the tab's own intent, as the tab would, and lets it load. */
    private MyCardsTab openTab(String tag) throws Exception {
        Intent content = shadowOf(shadowOf(myCardsTabs()).getSpecByTag(tag)).getContentAsIntent();
        // Builds the tab's activity directly from its spec's intent, since the shadow TabHost does
        // not start tab content itself.
        tabController = Robolectric.buildActivity(MyCardsTab.class, content).setup();
        // runAll lets the loading task finish, and idling the main looper then delivers its result
        // to the grid.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        return tabController.get();
    }

    private static GridView grid(MyCardsTab tab) {
        return (GridView) tab.findViewById(R.id.sdcard);
    }

    private static Bitmap thumbnail(GridView grid, int position) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(position)).getDrawable()).getBitmap();
    }

    @Test
    public void twoTabsRunMyCardsTabWithTheirNumber() throws Exception {
        TabHost tabs = myCardsTabs();
        assertEquals(0, tabs.getCurrentTab());
        String[] tags = {"My Cards", "Share"};
        for (int number = 0; number < 2; number++) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[number]);
            assertEquals(tags[number], shadowOf(spec).getIndicatorLabel());
            Intent content = shadowOf(spec).getContentAsIntent();
            assertEquals(MyCardsTab.class.getName(), content.getComponent().getClassName());
            // Tab 0 is "My Cards" and tab 1 is "Share"; both start MyCardsTab, which tells them
            // apart only by the "tab" extra.
            assertEquals(number, content.getIntExtra("tab", -1));
        }
    }

    @Test
    public void gridShowsEvery480x800CardAsAThumbnailInTwoColumns() throws Exception {
        // Only 480x800 images count as cards, so the 300x300 green one must be left out of the
        // grid.
        storeCard(480, 800, Color.RED);
        storeCard(300, 300, Color.GREEN);
        storeCard(480, 800, Color.BLUE);
        GridView grid = grid(openTab("My Cards"));

        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        // A 480x800 card appears as a 120x213 thumbnail.
        assertEquals(120, thumbnail(grid, 0).getWidth());
        assertEquals(213, thumbnail(grid, 0).getHeight());
        // Compared as sets because the grid's order is not fixed; pixel (60,100) lies well inside
        // each thumbnail.
        assertEquals(Set.of(rough(Color.RED), rough(Color.BLUE)),
                Set.of(rough(thumbnail(grid, 0).getPixel(60, 100)), rough(thumbnail(grid, 1).getPixel(60, 100))));
    }

    @Test
    public void emptyMediaStoreShowsAnEmptyGrid() throws Exception {
        assertEquals(0, grid(openTab("My Cards")).getAdapter().getCount());
    }

    @Test
    public void tapInMyCardsShowsThatCard() throws Exception {
        Uri red = storeCard(480, 800, Color.RED);
        Uri blue = storeCard(480, 800, Color.BLUE);
        MyCardsTab tab = openTab("My Cards");
        // The tapped thumbnail's colour shows which stored Uri the tap must pass on.
        int tapped = rough(thumbnail(grid(tab), 1).getPixel(60, 100));
        grid(tab).performItemClick(grid(tab).getChildAt(1), 1, 1);

        Intent view = shadowOf(tab).getNextStartedActivity();
        assertEquals(CardShow.class.getName(), view.getComponent().getClassName());
        assertEquals(tapped == rough(Color.RED) ? red : blue, view.getParcelableExtra("imageUri"));
        CardShow show = Robolectric.buildActivity(CardShow.class, view).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.cardShow)).getDrawable()).getBitmap();
        // (240,400) is the centre of the 480x800 card, so the full view shows the same colour as
        // the tapped thumbnail.
        assertEquals(tapped, rough(shown.getPixel(240, 400)));
    }

    @Test
    public void afterTurningTheScreenATapStillShowsTheCard() throws Exception {
        Uri red = storeCard(480, 800, Color.RED);
        openTab("My Cards");
        MyCardsTab turned = tabController.recreate().get();
        // Tapping position 0 with no view after recreate must still give the card's Uri, so the
        // tab's list of cards survives the configuration change.
        grid(turned).performItemClick(null, 0, 0);
        assertEquals(red, shadowOf(turned).getNextStartedActivity().getParcelableExtra("imageUri"));
    }

    @Test
    public void tapInShareWritesTheCardAndOpensASendChooser() throws Exception {
        storeCard(480, 800, Color.RED);
        MyCardsTab tab = openTab("Share");
        grid(tab).performItemClick(grid(tab).getChildAt(0), 0, 0);

        // Sharing first writes the card as temporary_file.jpg in external storage; decoding only
        // the bounds checks that it is a JPEG.
        File shared = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shared.getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent's type is "image/jpg", and its stream points at the file written above.
        assertEquals("image/jpg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/temporary_file.jpg"));
    }
}
