/*
 * Checks the card preview built from the form's intent extras and saving that card with a key
 * press. showCard passes the same extras the form sends and lets CardScreen lay itself out; colour
 * checks then read the text views and the top-left pixel of the card's background bitmap. Saving
 * needs the MyRpgCards folder that the home screen creates, so the save test runs RPGMeActivity
 * first, while the failure test leaves it out.
 */
package edu.pelvanix.cs123.rpgme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The card preview and saving the card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardScreenTest {

    /**
     * Every extra is a string except layout, which is an int selecting the card's background and
     * text colour.
     */
    private static CardScreen showCard(int layout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardScreen.class)
                .putExtra("layout", layout).putExtra("type", "Weapon").putExtra("name", "Goblin")
                .putExtra("description", "Small").putExtra("level", "3")
                .putExtra("resultAction", "Bites").putExtra("value", "12 gp");
        return Robolectric.buildActivity(CardScreen.class, intent).setup().get();
    }

    private static String text(CardScreen card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int backgroundColour(CardScreen card) {
        // The top-left pixel of the background bitmap is enough to tell two layouts apart.
        return ((BitmapDrawable) card.findViewById(R.id.cardLayout).getBackground()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void previewShowsEveryField() {
        CardScreen card = showCard(3);
        assertEquals("Goblin", text(card, R.id.nameText));
        // The card's name is also used as the window title.
        assertEquals("Goblin", card.getTitle().toString());
        assertEquals("Weapon", text(card, R.id.typeView));
        assertEquals("3", text(card, R.id.levelText));
        assertEquals("12 gp", text(card, R.id.valueText));
        // Description and action share one block, separated by a blank line.
        assertEquals("Small\n\nBites", text(card, R.id.descriptionActionTextBlock));
    }

    @Test
    public void layoutSetsBackgroundAndTextColour() {
        for (int layout = 0; layout <= 12; layout++) {
            CardScreen card = showCard(layout);
            // Layout 0 uses the brown #452a18, layouts 9 and 10 use white text and every other
            // layout up to 12 uses black.
            int expected = layout == 0 ? Color.parseColor("#452a18")
                    : layout == 9 || layout == 10 ? Color.WHITE : Color.BLACK;
            for (int id : new int[] {R.id.nameText, R.id.typeView, R.id.levelText, R.id.valueText,
                    R.id.descriptionActionTextBlock}) {
                assertEquals("layout " + layout, expected, ((TextView) card.findViewById(id)).getCurrentTextColor());
            }
        }
        // Layouts 7 and 12 share a background, while 8 has a different one.
        assertEquals(backgroundColour(showCard(7)), backgroundColour(showCard(12)));
        assertTrue(backgroundColour(showCard(7)) != backgroundColour(showCard(8)));
    }

    @Test
    public void anyKeySavesTheCardAsPngToMyRpgCardsAndTheMediaStore() {
        Robolectric.setupActivity(RPGMeActivity.class); // makes MyRpgCards
        CardScreen card = showCard(2);
        // Only a key-down of an arbitrary key (space) is sent, and that alone triggers the save.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));

        // The file is named from the card's name plus "Card" with no extension, so "Goblin"
        // becomes "GoblinCard" even though its contents are PNG.
        File saved = new File(Environment.getExternalStorageDirectory(), "MyRpgCards/GoblinCard");
        BitmapFactory.Options png = new BitmapFactory.Options();
        png.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), png);
        assertEquals("image/png", png.outMimeType);
        // The PNG has the same width as cardLayout, so the saved image is a capture of that view.
        assertEquals(card.findViewById(R.id.cardLayout).getWidth(), png.outWidth);
        try (Cursor rows = card.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void withoutMyRpgCardsOnlyAToastTellsOfTheFailure() {
        CardScreen card = showCard(2);
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        // Without the folder nothing is written, and a toast is the only sign of the failure.
        assertEquals("can't find file", ShadowToast.getTextOfLatestToast());
    }
}
