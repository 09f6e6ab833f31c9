/*
 * Shows a two-column grid of thumbnails for gallery images that are exactly 480 wide by 800 high.
 * A background task queries the MediaStore, decodes each image, scales each match to 120x213 and
 * hands it to the adapter on the UI thread one at a time. imagePaths gets each matching URI in the
 * same order the thumbnails are added, so a grid position indexes both lists. A click either opens
 * CardShow with that URI or, when the "tab" extra is 1, writes a scaled JPEG copy to external
 * storage and offers it through a share chooser. Across configuration changes the on-screen
 * thumbnails are retained and re-added without a new query.
 */
package edu.pelvanix.cs123.rpgme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * CardsTab class. Has the CardImageAdapter class within it. LoadImagesFromSDCard 
 * is the AsyncTask that adds the images to the grid. When executed, it loads the images 
 * and stores them in an ArrayList with the help of the CardImageAdapter.
 * 
 */
public class MyCardsTab extends Activity implements AdapterView.OnItemClickListener
{
	// members
	private GridView cardImages;
	/**
	 * Holds the thumbnails in display order; its positions line up with imagePaths.
	 */
	CardImageAdapter cardAdapter;
	/**
	 * Appended from the loader's worker thread and read on the UI thread; Vector's methods are
	 * synchronized.
	 */
	Vector<Uri> imagePaths = new Vector<Uri>();
	Display display;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid_test);
		setupViews();
		// The spinner stays on until onPostExecute turns it off after the whole query has been
		// walked.
		setProgressBarIndeterminateVisibility(true);
		loadImages();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		GridView grid = cardImages;
		/*
		 * Remove the callback from all the Bitmaps attached to the ImageViews
		 * in order to avoid leaking the Activity context.
		 */
		int count = grid.getChildCount();
		// Each child is an ImageView filled by setImageBitmap in CardImageAdapter.getView, which
		// is why its drawable is cast to BitmapDrawable.
		for (int i = 0; i < count; i++)
		{
			ImageView v = ((ImageView) grid.getChildAt(i));
			((BitmapDrawable) v.getDrawable()).setCallback(null);
		}
	}

	private void setupViews()
	{
		cardImages = (GridView) findViewById(R.id.sdcard);
		cardImages.setNumColumns(2);
		cardAdapter = new CardImageAdapter(getApplicationContext());
		cardImages.setAdapter(cardAdapter);
		cardImages.setOnItemClickListener(this);
	}

	private void loadImages()
	{
		// After a configuration change, thumbnails and their URIs kept by
		// onRetainNonConfigurationInstance are reused instead of querying again. An empty array
		// starts a fresh load.
		final Object data = getLastNonConfigurationInstance();

		if (data == null)
		{
			// No retained data, so the MediaStore is queried on a worker thread.
			new LoadImagesFromSDCard().execute((Object[]) null);
		}
		else
		{
			final LoadedImage[] photos = (LoadedImage[]) data;
			if (photos.length == 0)
			{
				new LoadImagesFromSDCard().execute((Object[]) null);
			}
			for (LoadedImage photo : photos)
			{
				// The URI is added before its thumbnail, so both lists grow at the same index.
				imagePaths.add(photo.mUri);
				addImage(photo);
			}
		}
	}

	private void addImage(LoadedImage... value)
	{
		for (LoadedImage image : value)
		{
			cardAdapter.addPhoto(image);
			// Notifying per image lets the grid redraw as each thumbnail arrives.
			cardAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only the views currently on screen are retained, each with its URI, so a restored grid holds
	 * at most those thumbnails.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		final GridView grid = cardImages;
		final int count = grid.getChildCount();
		final LoadedImage[] list = new LoadedImage[count];

		for (int i = 0; i < count; i++)
		{
			final ImageView v = (ImageView) grid.getChildAt(i);
			list[i] = new LoadedImage(((BitmapDrawable) v.getDrawable())
					.getBitmap());
			// Child i sits at adapter position getFirstVisiblePosition() + i. With first visible
			// position 6, child 0 takes imagePaths entry 6, and after restore it becomes entry 0.
			list[i].mUri = imagePaths.get(grid.getFirstVisiblePosition() + i);
		}

		return list;
	}

	class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object>
	{
		String imageState = "";
		int imageCount = 0;

		/**
		 * Runs on the worker thread; cursorImageLoad returns null, and onPostExecute ignores the
		 * result.
		 */
		protected Exception doInBackground(Object... params)
		{
			return cursorImageLoad();
		}

		public Exception cursorImageLoad()
		{
			// Sets up access to images on SD card
			String[] projection = { MediaStore.Images.Media._ID};
			// Only _ID is projected; each image is then opened through a content URI built from
			// that ID.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			// Select specific sets from the projection
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

			// Declare and initialize variables to hold column data
			int size = cursor.getCount();

			int imageID = 0;
			
			if (size == 0)
			{
				imageState = "no images";
			}

			for (int i = 0; i < size; i++)
			{
				cursor.moveToPosition(i);
				imageCount = imageID;
				imageID = cursor.getInt(columnIndex);

				Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""
								+ imageID);

				// An IOException from opening or closing the stream skips only that image and the
				// loop goes on.
				try
				{
					InputStream in = getContentResolver().openInputStream(uri);
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					
					// A null bitmap fails the test, so a URI is recorded only for a decodable
					// 480x800 image.
					if(testBitmapDimensions(bitmap))
					{
						imagePaths.add(uri);
						if (bitmap != null)
						{
							// Scaled with filtering, then the full-size bitmap is recycled at once
							// so only the small copy stays in memory.
							Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,
							                                             120,
							                                             213,
							                                             true);
							bitmap.recycle();
					
							if (newBitmap != null)
							{
								// publishProgress delivers this to onProgressUpdate on the UI
								// thread, which passes it to addImage.
								publishProgress(new LoadedImage[] { new LoadedImage(
								                newBitmap) });
							}
						}
					}
				}
				catch (IOException e)
				{
				}
			}
			// Close cursor
			cursor.close();
			
			return null;
		}
		
		// Verifies that the image is 480x800 before adding to grid
		public Boolean testBitmapDimensions(Bitmap image)
		{
			Boolean correctRatio = false;

			// The match is exact and oriented: an 800-wide by 480-high image is rejected.
			if ( (image != null) && (image.getHeight() == 800) && (image.getWidth() == 480))
			{
				correctRatio = true;
			}
			
			return correctRatio;
		}
		
		/**
		 * Lists the top level of external storage, turns each absolute path into a URI, and
		 * records every URI before trying to decode it.
		 */
		public Exception fileIterationLoad()
		{

			File images = Environment.getExternalStorageDirectory();
			File[] imagelist = images.listFiles();
			String[] mFiles = new String[imagelist.length];
			for (int i = 0; i < imagelist.length; i++)
			{
				mFiles[i] = imagelist[i].getAbsolutePath();
			}

			Uri[] mUrls = new Uri[mFiles.length];
			for (int i = 0; i < mFiles.length; i++)
			{
				mUrls[i] = Uri.parse(mFiles[i]);
			}

			int imageID = 0;

			if (mUrls.length == 0)
			{
				imageState = "no images";
			}

			for (int i = 0; i < mUrls.length; i++)
			{
				imageCount = imageID;
				Uri uri = mUrls[i];

				try
				{
					imagePaths.add(uri);
					final Bitmap bitmap = BitmapFactory
						.decodeStream(getContentResolver()
						.openInputStream(uri));
					if (bitmap != null)
					{
						Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 120, 213, true);
						bitmap.recycle();
				
						if (newBitmap != null)
						{
							publishProgress(new LoadedImage[] { new LoadedImage(
							                newBitmap) });
						}
					}
				}
				catch (IOException e)
				{
				}
			}
			
			return null;
		}

		public void onProgressUpdate(LoadedImage... value)
		{
			addImage(value);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread after the cursor has been walked and closed.
			setProgressBarIndeterminateVisibility(false);
		}
	};

	public class LoadedImage
	{
		Bitmap mBitmap;
		/**
		 * Set only on the instances built by onRetainNonConfigurationInstance. The loader leaves
		 * it null and keeps the URI in imagePaths.
		 */
		Uri mUri;

		LoadedImage(Bitmap bitmap)
		{
			mBitmap = bitmap;
		}

		public Bitmap getBitmap()
		{
			return mBitmap;
		}
	}
	
	
	/**
	 * Adapter for our image files.
	 */
	public class CardImageAdapter extends BaseAdapter
	{
		private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();

		private Context mContext;

		public CardImageAdapter(Context c)
		{
			mContext = c;
		}

		public void addPhoto(LoadedImage image)
		{
			photos.add(image);
		}

		public int getCount()
		{
			return photos.size();
		}

		public Object getItem(int position)
		{
			return photos.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;
			// A recycled view is reused, so every property is set again below.
			if (convertView == null)
			{
				imageView = new ImageView(mContext);
			}
			else
			{
				imageView = (ImageView) convertView;
			}

			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(8, 8, 8, 8);

			imageView.setImageBitmap(photos.get(position).getBitmap());
			return imageView;
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Toast.makeText(MyCardsTab.this, "" + position, Toast.LENGTH_SHORT).show();
		
		// Retrieves which type of tab this component was called from
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt yields 0 when "tab" is absent, which takes the enlarge branch.
		int tabNumber = extras.getInt("tab");
		
		// 0 means the selected card is shown enlarged
		if ( tabNumber == 0 )
		{
			// viewCard launches the CardShow View so that the user can see the image enlarged
			Intent viewCard = new Intent(getApplicationContext(), CardShow.class);
			viewCard.putExtra("imageUri",imagePaths.get(position));
			startActivity(viewCard);
		}
		// 1 means the selected card is sent to another app
		else if ( tabNumber == 1 )
		{
			try
			{	
				imagePaths.add(imagePaths.get(position));
				final Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imagePaths.get(position)));
				
				if (bitmap != null)
				{
					// The full image is decoded, but only a 120x213 copy is shared.
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 120, 213, true);
					bitmap.recycle();
			                

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/jpg");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					// The same file name is used for every share, so each share overwrites the
					// previous copy.
					File f = new File(Environment.getExternalStorageDirectory()
					                  + File.separator + "temporary_file.jpg");
					try
					{
						// createNewFile returns false if the file already exists; the
						// FileOutputStream then truncates it anyway.
						f.createNewFile();
						FileOutputStream fo = new FileOutputStream(f);
						fo.write(bytes.toByteArray());
						fo.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
		
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					startActivity(Intent.createChooser(sendIntent, "Send your picture using:"));
					
				}
			}
			catch(IOException e)
			{
				
			}
		}
	}
	
	public void share(String subject, Bitmap image)
	{
		Intent sharingIntent = new Intent (Intent.ACTION_SEND);
		sharingIntent.setType("images/bmp");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, image);
	}
}
