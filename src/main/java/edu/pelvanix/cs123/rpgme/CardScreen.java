package edu.pelvanix.cs123.rpgme;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Allows the user to see their card after it has been made. After being
 * switched to this activity, the user may save this card to the gallery by
 * pressing any button.
 * 
 */

public class CardScreen extends Activity {
	private TextView levelView, descriptionView, typeView, nameView,
			valueView;
	private ImageView image;
	RelativeLayout cardLayout;
	Bitmap bitmap;
	
	private FileOutputStream fOut;
	private File file;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_view);
		cardLayout = (RelativeLayout) findViewById(R.id.cardLayout);
		buildCardFromIntent();
	}

	/**
	 * Captures the card as drawn on screen and writes it as a PNG to MyRpgCards on external
	 * storage, then adds it to the gallery. Any failure is only reported with a toast.
	 */
	private void saveCardToGallery() {
		cardLayout.setDrawingCacheEnabled(true);
		cardLayout.buildDrawingCache(true);
		Bitmap b = cardLayout.getDrawingCache();
		// Sets the image we made to the screen to show what was saved
		image.setImageBitmap(b);
		// The file has no extension. For a card named "Goblin" the path is MyRpgCards/GoblinCard.
		String addressDir = Environment.getExternalStorageDirectory().toString
		         ()	+ "/MyRpgCards";
		// gets the name of the card
		String name = (String) getIntent().getExtras().get("name");
		File address = new File(addressDir,name +"Card");
		try {
			OutputStream fOut = new FileOutputStream(address);
			// Writes the bitmap, then stores it in the gallery
			if (b != null) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				MediaStore.Images.Media.insertImage(getContentResolver(),
						address.getAbsolutePath(), address.getName(), address
								.getName());
			}
			// When the drawing cache is null, nothing is written, but the stream is still flushed
			// and closed.
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "can't find file", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, "io exception", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * Every key press saves the card again, including Back. Passing the event on to super lets
	 * Back still close the screen after saving.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		saveCardToGallery();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes the intent that called this activity and outputs the card data.
	 */
	public void buildCardFromIntent() {

		int layout;
		// The "layout" extra is required and must be an Integer, because it is unboxed into an
		// int.
		layout = (Integer) getIntent().getExtras().get("layout");
		typeView = (TextView) findViewById(R.id.typeView);
		String type = (String) getIntent().getExtras().get("type");
		typeView.setText(type);// Sets the cards type

		nameView = (TextView) findViewById(R.id.nameText);
		String name = (String) getIntent().getExtras().get("name");
		nameView.setText(name);// Sets cards name
		setTitle(name);// Sets Title on window bar to cards name

		descriptionView = (TextView) findViewById(R.id.descriptionActionTextBlock);
		String description = (String) getIntent().getExtras().get("description");
		String resultAction = (String) getIntent().getExtras().get("resultAction");
		// The description and result action are shown as two paragraphs separated by a blank line.
		descriptionView.setText(description + "\n\n" + resultAction);// Sets
																		// description

		levelView = (TextView) findViewById(R.id.levelText);
		String level = (String) getIntent().getExtras().get("level");
		levelView.setText(level);// Sets the level

		valueView = (TextView) findViewById(R.id.valueText);
		String value = (String) getIntent().getExtras().get("value");
		valueView.setText(value);// Sets the value of card

		image = (ImageView) findViewById(R.id.cardImage);
		// Local images are looked up through the intent's data URI, while online images are
		// decoded straight from "path". When "path" is set, "ImageSource" must also be set,
		// because equals is called on it.
		if (getIntent().getExtras().get("path") != null && 
				!getIntent().getExtras().get("ImageSource").equals("Online")) {
			bitmap = bitmapFromPath((String) getIntent().getExtras()
					.get("path"), getIntent().getData());
			image.setImageBitmap(bitmap);
		} else if (getIntent().getExtras().get("ImageSource") != null &&
				getIntent().getExtras().get("ImageSource").equals("Online")){
			bitmap = BitmapFactory.decodeFile(getIntent().getExtras().get("path").toString());
			// The arguments are height then width, so the image becomes 364 tall by 426 wide.
			bitmap = this.getResizedBitmap(bitmap, 364, 426);
			image.setImageBitmap(bitmap);
		}

		// Determines which card layout will be implemented
		setLayout(layout);
	}

	/**
	 * Every view is reset to black first, so cases that only change the background get black text.
	 * Cases 0 and 9–10 then override the colour. Unknown values fall back to the same background
	 * as case 7.
	 */
	private void setLayout(int layout) {
		
		//Sets the text for a good starting point
		typeView.setTextColor(Color.BLACK);
		nameView.setTextColor(Color.BLACK);
		descriptionView.setTextColor(Color.BLACK);
		levelView.setTextColor(Color.BLACK);
		valueView.setTextColor(Color.BLACK);
		
		// Switch that determines which card layout will be implemented
		switch (layout) {
		case 0:
			cardLayout.setBackgroundResource(R.drawable.old_card);
			typeView.setTextColor(Color.parseColor("#452a18"));
			nameView.setTextColor(Color.parseColor("#452a18"));
			descriptionView.setTextColor(Color.parseColor("#452a18"));
			levelView.setTextColor(Color.parseColor("#452a18"));
			valueView.setTextColor(Color.parseColor("#452a18"));
			break;
		case 1:
			cardLayout.setBackgroundResource(R.drawable.old_gray);
			break;
		case 2:
			cardLayout.setBackgroundResource(R.drawable.pink_bubble);
			break;
		case 3:
			cardLayout.setBackgroundResource(R.drawable.purple_bubble);
			break;
		case 4:
			cardLayout.setBackgroundResource(R.drawable.green_yellow_bubble);
			break;
		case 5:
			cardLayout.setBackgroundResource(R.drawable.red_yellow_bubble);
			break;
		case 6:
			cardLayout.setBackgroundResource(R.drawable.blue_yellow_bubble);
			break;
		case 7:
			cardLayout.setBackgroundResource(R.drawable.black_green_card);
			break;
		case 8:
			cardLayout.setBackgroundResource(R.drawable.blue_white_card);
			break;
		case 9:
			cardLayout.setBackgroundResource(R.drawable.brick_card);
			typeView.setTextColor(Color.WHITE);
			nameView.setTextColor(Color.WHITE);
			descriptionView.setTextColor(Color.WHITE);
			levelView.setTextColor(Color.WHITE);
			valueView.setTextColor(Color.WHITE);
			break;
		case 10:
			cardLayout.setBackgroundResource(R.drawable.spiral_green);
			typeView.setTextColor(Color.WHITE);
			nameView.setTextColor(Color.WHITE);
			descriptionView.setTextColor(Color.WHITE);
			levelView.setTextColor(Color.WHITE);
			valueView.setTextColor(Color.WHITE);
			break;
		case 11:
			cardLayout.setBackgroundResource(R.drawable.spiral_purple);
			break;
		default:
			cardLayout.setBackgroundResource(R.drawable.black_green_card);
		}
	}

	/**
	 * Looks up the file behind the MediaStore URI from the first row of its DATA column. It writes
	 * a quality-50 JPEG of the full-size image to "Card Image.jpg" inside the given directory when
	 * that file can be opened, and returns a resized copy rather than the saved one.
	 */
	public Bitmap bitmapFromPath(String path , Uri selectedImage) {
		file = new File(path, "Card Image.jpg");
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Gets the image file path from the uri
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		
		Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		cursor.close();

		bitmap = BitmapFactory.decodeFile(filePath);
		
		try {
			if (fOut != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
				fOut.flush();
				fOut.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		bitmap = getResizedBitmap(bitmap, 364, 426);
		
		return bitmap;
	}
	
	/**
	 * Width and height are scaled independently, so the aspect ratio is not kept. For a 600x800
	 * source resized to height 364 and width 426, the scales are 0.71 across and 0.455 down.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		// Modify image to be new size
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		
		return resizedBitmap;
	}
}
