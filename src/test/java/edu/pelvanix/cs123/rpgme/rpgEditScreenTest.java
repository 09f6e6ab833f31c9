/*
 * Checks the card form: it fills its spinners, picks defaults and the value unit from the RpgPrefs
 * settings, turns its fields into CardScreen extras on Save, and keeps typed text across a pause.
 * Settings are written before the form is created so that it reads them at startup.
 */
package edu.pelvanix.cs123.rpgme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The card form. */
@RunWith(RobolectricTestRunner.class)
public class rpgEditScreenTest {

    /**
     * Arguments come in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException,
     * and commit writes synchronously so the values are there before the form starts.
     */
    private void storeSettings(String... keysAndValues) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("RpgPrefs", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    private static EditText field(rpgEditScreen form, int id) {
        return (EditText) form.findViewById(id);
    }

    @Test
    public void saveOpensCardScreenWithEveryFieldAndTheUnit() {
        storeSettings("value_name", "gp");
        rpgEditScreen form = Robolectric.setupActivity(rpgEditScreen.class);
        // The form offers 12 layouts, 6 types and 10 levels.
        assertEquals(12, form.layoutSpinner.getCount());
        assertEquals(6, form.typeSpinner.getCount());
        assertEquals(10, form.levelSpinner.getCount());
        // The value hint includes the unit stored under value_name.
        assertEquals("Value(in gp)", field(form, R.id.value).getHint().toString());

        // The layout is passed on as its spinner position, while level position 2 becomes the text
        // "3" because levels count from 1.
        form.layoutSpinner.setSelection(9);
        form.levelSpinner.setSelection(2);
        field(form, R.id.nameText).setText("Goblin");
        field(form, R.id.descriptionText).setText("Small and green");
        field(form, R.id.actionResult).setText("Bites for 2");
        field(form, R.id.value).setText("12");
        form.findViewById(R.id.saveButton).performClick();

        Intent card = shadowOf(form).getNextStartedActivity();
        assertEquals(CardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals(9, card.getIntExtra("layout", -1));
        // Type is left at position 0, which is "Armor".
        assertEquals("Armor", card.getStringExtra("type"));
        assertEquals("Goblin", card.getStringExtra("name"));
        assertEquals("Small and green", card.getStringExtra("description"));
        assertEquals("3", card.getStringExtra("level"));
        assertEquals("Bites for 2", card.getStringExtra("resultAction"));
        // The value is sent with the unit appended after a space: "12" and "gp" give "12 gp".
        assertEquals("12 gp", card.getStringExtra("value"));
    }

    @Test
    public void formOpensOnStoredDefaultLayoutAndType() {
        // Stored defaults are strings, and the form turns them into spinner positions 5 and 2.
        storeSettings("default_layout", "5", "default_type", "2");
        rpgEditScreen form = Robolectric.setupActivity(rpgEditScreen.class);
        assertEquals(5, form.layoutSpinner.getSelectedItemPosition());
        assertEquals(2, form.typeSpinner.getSelectedItemPosition());
    }

    @Test
    public void typedFieldsAreSavedOnPauseAndComeBack() {
        ActivityController<rpgEditScreen> first = Robolectric.buildActivity(rpgEditScreen.class).setup();
        field(first.get(), R.id.nameText).setText("Troll");
        field(first.get(), R.id.descriptionText).setText("Big");
        field(first.get(), R.id.actionResult).setText("Smash");
        // Pause is where the typed fields are kept; destroying the activity makes sure the second
        // form is a fresh instance that can only get the text back from what was saved.
        first.pause().stop().destroy();

        rpgEditScreen again = Robolectric.setupActivity(rpgEditScreen.class);
        assertEquals("Troll", field(again, R.id.nameText).getText().toString());
        assertEquals("Big", field(again, R.id.descriptionText).getText().toString());
        assertEquals("Smash", field(again, R.id.actionResult).getText().toString());
    }
}
