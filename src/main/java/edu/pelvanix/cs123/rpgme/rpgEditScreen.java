/*
 * An Android form screen where the user fills in card fields (layout, type, level, name,
 * description, result action and value), picks an image, and opens CardScreen with those values as
 * intent extras. The fields are written to the private "RpgPrefs" store by saveToPref on pause and
 * stop, and read back by updateFromPreferences on create and resume, so an edit survives leaving
 * the screen. Image choices come back through onActivityResult, keyed by the request codes below,
 * which records a Uri, a path and a source label for saveCardSettings to forward. bitmapFromPath
 * turns a content Uri into a file path through the media store and decodes it for the thumbnail.
 */
package edu.pelvanix.cs123.rpgme;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class rpgEditScreen extends Activity implements View.OnClickListener {
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to decide
	 * how to read the returned image, so the three values must stay distinct.
	 */
	private static final int TAKE_PHOTO_CODE = 1;
	private static final int CHOOSE_ONLINE_CODE = 2;
	
	private static final int CHOOSE_PHOTO_CODE = 0;
	private ImageView tinyPic;
	private ImageButton galleryButton, onlineButton;
	private Button saveButton;
	private EditText nameText,descriptionText, resultActionText;
	private EditText valueText;
	Spinner layoutSpinner, typeSpinner;
	Spinner levelSpinner;
	/**
	 * Uri of the chosen image, set only by a successful result; saveCardSettings makes it the data
	 * of the CardScreen intent.
	 */
	private Uri selectedImage;
	
	Bitmap yourSelectedImage;
	File file;
	OutputStream fOut = null;
	/**
	 * The external storage root for gallery picks, the returned imagePath extra for online picks
	 * and null for camera results; it is saved to prefs and passed to CardScreen.
	 */
	private String path;
	ArrayAdapter<CharSequence> levelAdapter;
	ArrayAdapter<CharSequence> typeAdapter;

	private Intent onlineIntent;
	
	//Pulling from preferences
	private String prefLayout;
	private String prefType;
	/**
	 * Reused for both the layout lookup and the type lookup in updateFromPreferences.
	 */
	int spinnerPosition = 0;
	/**
	 * Unit label read from the value_name preference, appended to the value when the card is built
	 * and shown in the value hint.
	 */
	String valueName = "";
	/**
	 * "Gallery", "Camera" or "Online", set in onActivityResult; null until a result arrives.
	 */
	private String imageSource;
	Intent imageIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_form);
		
		//get shared preferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences prefs = getSharedPreferences("RpgPrefs", MODE_PRIVATE);
		
		//Retrieve GUI elements
		tinyPic = (ImageView) findViewById(R.id.tinyImage);
		tinyPic.setImageResource(R.drawable.gallery);
		
		layoutSpinner = (Spinner) findViewById (R.id.layoutSpinner);
		layoutSpinner.setSelection(3);
		ArrayAdapter<CharSequence> layoutAdapter = ArrayAdapter.createFromResource (this,
				R.array.layout_types, android.R.layout.simple_spinner_item);
		layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layoutSpinner.setAdapter(layoutAdapter);
		layoutSpinner.setPrompt ("Layout");
		
		typeSpinner = (Spinner) findViewById (R.id.typeSpinner);
		typeAdapter = ArrayAdapter.createFromResource (this,
				R.array.card_types, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setPrompt ("Type");		

		levelSpinner = (Spinner) findViewById (R.id.spinner1);
		levelAdapter = ArrayAdapter.createFromResource (this,
				R.array.card_levels, android.R.layout.simple_spinner_item);
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(levelAdapter);
		levelSpinner.setPrompt("Level");
				
		//Initialize GUI elements from screen
		nameText = (EditText) findViewById(R.id.nameText);
		descriptionText = (EditText) findViewById(R.id.descriptionText);
		resultActionText = (EditText) findViewById(R.id.actionResult);
		valueText = (EditText) findViewById(R.id.value);
		
		saveButton = (Button) findViewById (R.id.saveButton);
		saveButton.setOnClickListener(this);
		onlineButton = (ImageButton) findViewById (R.id.onlineButton);
		onlineButton.setOnClickListener(this);
		galleryButton = (ImageButton) findViewById (R.id.galleryButton);
		galleryButton.setOnClickListener(this);
		
		//Read stored values from preferences
		updateFromPreferences ();	
		
		//Load a fixed image from the media store
		ContentResolver cr = getContentResolver ();
		
		Uri imgUri = Uri.parse ("content://media/external/images/media/64");
		try {
			Bitmap photo = MediaStore.Images.Media.getBitmap(cr, imgUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
	}
	
	@Override
	protected void onStop () {
		// onPause has already saved, so this writes the same values again.
		saveToPref ();
		super.onStop();
	}

	private void clearCardFields() {
		SharedPreferences prefs = getSharedPreferences("RpgPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("layout", "");
		editor.putString("type", "");
		editor.putString("name", "");
		editor.putString("description", "");
		editor.putString("level", "");
		editor.putString("resultAction", "");
		editor.putString("value", "");
		editor.putString("path", "");
		editor.putString("ImageSource","");
		editor.commit();
	}

	@Override
	public void onClick(View button) {
		// Was the 'Save' button that triggered this?
		if (button == saveButton) {
			Intent createCardIntent = saveCardSettings ();
			startActivity(createCardIntent);
		}
		
		//Was the 'Gallery' button that triggered this?
		else if (button == galleryButton) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType ("image/*");
			startActivityForResult (intent, CHOOSE_PHOTO_CODE);
		}
		
		//Was the 'Online' button that triggered this?
		else if (button == onlineButton) {
			onlineIntent = new Intent (rpgEditScreen.this, OnlineSearchScreen.class);
			// The imagePath sent here is fixed text; onActivityResult takes the real path from the
			// imagePath extra of the returned intent.
			onlineIntent.putExtra ("imagePath", "couldn't get path i guess");
			startActivityForResult(onlineIntent, CHOOSE_ONLINE_CODE);
		}
	}
	
    /**
     * Builds the intent that shows the card with the entered fields.
     */
	public Intent saveCardSettings () {
		int layout;
		// Layout goes out as the spinner position, an int, while type and level go out as the
		// displayed item text.
		layout = layoutSpinner.getSelectedItemPosition();
		
		String type = typeSpinner.getSelectedItem ().toString ();
		
		String name = nameText.getText ().toString ();
		String description = descriptionText.getText ().toString ();
		String level=levelSpinner.getSelectedItem().toString();
		
		String resultAction = resultActionText.getText ().toString ();
		// Example: "12" with valueName "gold" gives "12 gold", and with an empty valueName it
		// gives "12 ". saveToPref stores the bare text, so the suffix is not stored and added
		// again on the next load.
		String value = valueText.getText ().toString () + " " + valueName;
		
		Intent intent = new Intent (rpgEditScreen.this, CardScreen.class);
		intent.putExtra("layout", layout);
		intent.putExtra("type", type);
		intent.putExtra("name", name);
		intent.putExtra("description", description);
		intent.putExtra("level", level);
		intent.putExtra ("resultAction", resultAction);
		intent.putExtra ("value", value);
		intent.putExtra ("path", path); 
		intent.setData (selectedImage);
		intent.putExtra ("ImageSource", imageSource);
		return intent;		
	}
	
	private void takePhoto () {		
		Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to the temp file rather than returning the image, so onActivityResult
		// rebuilds the Uri from the same getTempFile call.
		intent.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile (getTempFile (this)));
		startActivityForResult (intent, TAKE_PHOTO_CODE);
	}
	
	private File getTempFile (Context context) {
		// A folder named after the package under the external storage root. mkdir creates only
		// that last level, and the fixed name image.tmp means each capture overwrites the previous
		// one.
		File imageFile = new File (Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!imageFile.exists()) {
			imageFile.mkdir ();
		}
		return new File (imageFile, "image.tmp");
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		
		// Stored before the result code is checked, so cancelled results also replace it.
		imageIntent = data;
		// Any other result code leaves selectedImage, path and imageSource as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_PHOTO_CODE: //selects a photo off the sdcard through gallery
				selectedImage = data.getData();
				// bitmapFromPath opens "Card Image.jpg" in this directory while decoding the
				// picked image.
				path = Environment.getExternalStorageDirectory().toString();
				tinyPic.setImageBitmap (bitmapFromPath (path, selectedImage));
				imageSource = "Gallery";
				break;
			case TAKE_PHOTO_CODE: //Takes a photo from the camera
				File imageFile = getTempFile (this);
				selectedImage = Uri.fromFile(imageFile);
				imageSource = "Camera";
				path = null;
				break;
			case CHOOSE_ONLINE_CODE: //selects a photo off an online search
				selectedImage = data.getData();
				// The returned intent must carry extras containing imagePath; the thumbnail is
				// decoded from that file, not from the Uri.
				path = data.getExtras().getString("imagePath");
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				// decodeFile returns null for a missing or undecodable file, which leaves the
				// thumbnail blank.
				tinyPic.setImageBitmap(BitmapFactory.decodeFile(path));
				imageSource = "Online";
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState (outState);
	}
	
	@Override
	protected void onPause() {
		// Saving before the activity leaves the foreground lets onResume restore the same values.
		saveToPref();
	    super.onPause ();
	}
	
	public void saveToPref() {
		String layout;
		String type;
		int layoutIndex = 0;
		int typeIndex = 0;
		layout = layoutSpinner.getSelectedItem ().toString ();
		layoutIndex = layoutSpinner.getSelectedItemPosition();
			
		type = typeSpinner.getSelectedItem ().toString ();
		typeIndex = typeSpinner.getSelectedItemPosition();
		
		String name = nameText.getText ().toString ();
		String description = descriptionText.getText ().toString ();
		String level=levelSpinner.getSelectedItem().toString();		
		String resultAction = resultActionText.getText ().toString ();
		String value = valueText.getText ().toString ();

		/** Save settings to SharedPreferences */
		SharedPreferences prefs = getSharedPreferences("RpgPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Positions are stored twice: as text under default_layout and default_type, which
		// updateFromPreferences reads, and as ints under layoutIndex and typeIndex. Example: the
		// third layout item gives "2" and 2.
		editor.putString("default_layout", layoutIndex + "");
		editor.putInt("layoutIndex", layoutIndex);
		editor.putString("default_type", typeIndex + "");
		editor.putInt("typeIndex", typeIndex);
		editor.putString("name", name);
		editor.putString("description", description);
		editor.putString("level", level);
		editor.putString("resultAction", resultAction);
		editor.putString("value", value);
		// path and imageSource can be null; SharedPreferences treats putString with null as
		// removing the key.
		editor.putString("path", path);
		editor.putString("ImageSource", imageSource);
		// commit writes to disk synchronously before returning.
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateFromPreferences();
	}

	public Bitmap bitmapFromPath (String path, Uri selectedImage) {
		// Opening the stream creates or truncates "Card Image.jpg" under path. If that fails, fOut
		// is null and nothing is flushed.
		file = new File (path, "Card Image.jpg");
		
		try {
	          fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fOut = null;
		}
			
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			
			// Asks the media store for the DATA column, the file path behind the content Uri. The
			// first row of the cursor supplies that path, so the query must return at least one
			// row.
			Cursor cursor = getContentResolver().query (selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			
			int columnIndex = cursor.getColumnIndex (filePathColumn[0]);
			String picturePath = cursor.getString (columnIndex);
			cursor.close();
			// decodeFile returns null when picturePath is null or cannot be decoded.
			Bitmap bitmap = BitmapFactory.decodeFile (picturePath);
			
		    try {
					// Closes the handle opened above; the bitmap is returned whether or not that
					// file could be opened.
					if (fOut != null) {
						fOut.flush();
						fOut.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		return bitmap;
	}
	
	// Gets the index of the user's selection in the array of groups/strings.
	public int getIndexOfItem (String[] data, String item) {
		// Linear scan where the first match wins and -1 means not found. Example: ["0","1","2"]
		// with "2" gives 2, and a null item gives -1, since equals(null) is false.
		int length = data.length;
		int index = -1;
		for (int ndx = 0; ndx < length; ndx++) {
			if (data[ndx].equals(item)) {
				index = ndx;
				break;
			}
		}
		return index;
	}
	
	public void updateFromPreferences () {
		SharedPreferences prefs = getSharedPreferences ("RpgPrefs", MODE_PRIVATE);
		prefLayout = prefs.getString ("default_layout", "1");
		// saveToPref and the settings store the layout position as text, for example "2". That
		// text is looked up among layout_values, whose index is the spinner position.
		spinnerPosition = getIndexOfItem (getResources ().getStringArray (R.array.layout_values), prefLayout);
		layoutSpinner.setSelection(spinnerPosition);
		
		prefType = prefs.getString ("default_type", "1");
		spinnerPosition = getIndexOfItem (getResources ().getStringArray (R.array.type_values), prefType);
		typeSpinner.setSelection(spinnerPosition);
		nameText.setText (prefs.getString ("name", ""));
		descriptionText.setText (prefs.getString ("description", ""));
		resultActionText.setText (prefs.getString ("resultAction", ""));
		// The level is stored as displayed text, so it is matched against the adapter items by
		// text.
		levelSpinner.setSelection(levelAdapter.getPosition(prefs.getString ("level", "1")));
		valueText.setText (prefs.getString ("value", ""));
		// value_name is only read in this class; with the empty default the hint reads "Value(in
		// )".
		valueName = prefs.getString ("value_name", "");
		valueText.setHint("Value(in " + valueName + ")");
	}
	
	private class GetOnlineImageAsyncTask extends AsyncTask<Object, Integer, Exception> {
		
		
		@Override
		protected Exception doInBackground (Object... params) {
			Intent intent = new Intent (Intent.ACTION_WEB_SEARCH);
			intent.putExtra (SearchManager.QUERY, "Images");
			// Reuses CHOOSE_ONLINE_CODE, so any result goes through the online branch of
			// onActivityResult and needs an imagePath extra.
			startActivityForResult(intent, CHOOSE_ONLINE_CODE);
			return null;
		}
		
		@Override
		protected void onPostExecute (Exception result) {	
			super.onPostExecute (result);
		}
	}
}
