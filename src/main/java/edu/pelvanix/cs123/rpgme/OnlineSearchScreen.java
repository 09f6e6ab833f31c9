package edu.pelvanix.cs123.rpgme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * OnlineSearchScreen.java is the activity that allows the user to search the web to get their
 * card art online.
 */

public class OnlineSearchScreen extends Activity implements View.OnClickListener
{
	WebView imageSearch;
	private String imageFilePath;
	private Button downloadButton; 
	private Button cancelButton;
	private FileOutputStream fos;
	private URL url;
	private byte[] byteArray;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.online_view);        
    
        //Creates a web view that allows the user to search in google and choose a photo.
        imageSearch = (WebView) findViewById(R.id.searchView);
        imageSearch.getSettings().setJavaScriptEnabled(true);
        imageSearch.loadUrl("http://www.google.com");        
        // Links clicked on a page are handed to this client, which keeps them inside this WebView.
        imageSearch.setWebViewClient(new ImageWebViewClient());
        
        //Sets the download and cancel buttons.
        downloadButton = (Button) findViewById( R.id.chooseImageButton );
        downloadButton.setOnClickListener( this );
        
        cancelButton = (Button) findViewById( R.id.cancelButton );
        cancelButton.setOnClickListener( this );
    }
	
    /**
     * OnClick listener for the download and cancel buttons on the page.
     * 
     * @param Reference to the button and widget on the page
     * @return void
     */
	@Override
	public void onClick( View button ) 
	{
		if ( button == downloadButton )
		{			  
			// The fetch and file writes run off the UI thread. The result reaches the caller from
			// onPostExecute.
			new GetOnlineImageAsyncTask().execute( (Object[]) null );
		}
		else if ( button == cancelButton )
		{
			finish();
		}
	}
	
	/**
	 * Downloads the image at the web view's current url and, if it could be decoded,
	 * writes it to the app's private file imageDownload.jpg. 
	 */
	public void downloadImage() 
	{
		Bitmap screenshot = null;
		try 
		{
			//uses the url from the web view
			url = new URL( imageSearch.getUrl() );
		} 
		catch (MalformedURLException e1) 
		{
			e1.printStackTrace();
		}
		// Null when the fetch fails or the bytes are not a decodable image. The result is still
		// sent back in that case.
		screenshot = urlToBitmap( url );
		Picture picture = imageSearch.capturePicture();
		Canvas mCanvas = new Canvas();
		picture.draw(mCanvas);
		if ( screenshot != null ) 
		{
			ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
			
			screenshot.compress(
					Bitmap.CompressFormat.JPEG,
					90,
					mByteArrayOpStream
			);
			try 
			{
				//Write data to the app's internal storage
				fos = openFileOutput("imageDownload.jpg", Context.MODE_PRIVATE);

				fos.write(mByteArrayOpStream.toByteArray());
				fos.close();
			} 
			catch (FileNotFoundException e) 
			{						
				e.printStackTrace();
			}
			catch (IOException e) 
			{						
				e.printStackTrace();
			}
		}
		
		//Send the file path of the image back to the edit screen. 
		Intent resultIntent = new Intent();
		// imageFilePath is only assigned in saveBitmapToGallery, which this method never calls.
		resultIntent.putExtra( "imagePath", imageFilePath );
		setResult( Activity.RESULT_OK, resultIntent );
		finish();
	}
	
	/**
	 * Saves the downloaded image to external storage, named after the last six
	 * characters of the url, and adds it to the media gallery.
	 * 
	 * @param screenshot
	 */
	private void saveBitmapToGallery( Bitmap screenshot )
	{
		String path = Environment.getExternalStorageDirectory().toString();
		File file = new File( path, url.toString().substring( url.toString().length() - 6, url.toString().length() ) );
		try 
		{ 
			OutputStream fOut = new FileOutputStream( file );
			screenshot.compress( Bitmap.CompressFormat.JPEG, 85, fOut );            
			MediaStore.Images.Media.insertImage(
					getContentResolver(),
					file.getAbsolutePath(),
					file.getName(),
					file.getName()
			);            
			fOut.flush();
			fOut.close();
			// Recorded only once the file is written, so a failed save leaves the path unset.
			imageFilePath = file.getAbsolutePath();
		} 
		catch(FileNotFoundException e) 
		{		
			e.printStackTrace();
		}
		catch(IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * URL to Bitmap converter.  This is done so that a custom URL can be sent to the AsyncTask.
	 * 
	 * @return bitmap
	 */
	public Bitmap urlToBitmap( URL url ) 
	{
		Bitmap bitmap = null;
        try 
        {
        	InputStream is = (InputStream)url.getContent();
        	// Reads up to 8192 bytes per call and appends them until read returns -1 at end of
        	// stream.
        	int buffersize = 8192;
            byte[] buffer = new byte[buffersize];
            // Read the image bytes in chunks of buffersize.
            int length = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while((length = is.read(buffer)) != -1)
            {
            	output.write(buffer, 0, length);
            }
            is.close();
            byteArray = output.toByteArray();
            
            //Convert the byte array to a bitmap
            bitmap = BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);
        } 
        catch (MalformedURLException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        // Null if an IOException was caught or BitmapFactory could not decode the bytes.
        return bitmap;
	}
	
	/**
	 * Overrides the back button to navigate web pages while on the online search.
	 * 
	 * @return true on success
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) 
	{
	    // Back steps through the WebView history first. Only with no history left does the default
	    // handler run and leave the screen.
	    if( ( keyCode == KeyEvent.KEYCODE_BACK ) && imageSearch.canGoBack() ) 
	    {
	    	 imageSearch.goBack();
	    	 return true;
	    } 
	    return super.onKeyDown(keyCode, event);
	}  
	
	/**
	 * Overrides the click for the link so that the user actually navigates the links in
	 * the WebView. 
	 */
	private class ImageWebViewClient extends WebViewClient 
	{
		/**
		 * @return Boolean for completion
		 */
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) 
		{		    
			view.loadUrl( url );
			// Returning true means the app handled the url itself, so no outside browser is
			// opened.
			return true;
		}
	}
	
	/**
	 * Uses an AsyncTask to get the image and download it. 
	 */
	private class GetOnlineImageAsyncTask extends AsyncTask<Object, Integer, Exception>
	{
		/**
		 * Written in onPreExecute for a page or in doInBackground for a .jpg, and saved in
		 * doInBackground.
		 */
		Bitmap screenshot;
		
		/**
		 * Reads the web view's url and, for a page, takes its picture here on the UI thread, the
		 * only thread where the web view and its drawing cache may be used. A url that can't be
		 * read cancels the task.
		 */
		@Override
		protected void onPreExecute() 
		{
			try 
			{
				//uses the url from the web view
				url = new URL( imageSearch.getUrl() );
			} 
			catch (MalformedURLException e1) 
			{
				e1.printStackTrace();
				cancel( true );
				return;
			}
			
			if ( !url.toString().endsWith(".jpg") )
			{				
				//get an image of the entire screen, then crop for the current screen
				View content = imageSearch.getRootView();
				content.setDrawingCacheEnabled(true);
				screenshot = content.getDrawingCache();				
				// Drops the bottom 250 pixels, e.g. an 800-pixel-tall root view gives a 550-pixel
				// image. The root view must be taller than 250 pixels or createBitmap throws.
				screenshot = Bitmap.createBitmap( screenshot, 0, 0, screenshot.getWidth(), screenshot.getHeight() - 250 );
			}
		}
		
		/**
         * Gets and saves the image in the background so that the user interface
         * is not blocked while it is downloaded.
         *
         * @return Exception
         * */
		@Override
		protected Exception doInBackground(Object... params) 
		{
			//if the url ends with .jpg, do this to store the image
			if ( url.toString().endsWith(".jpg") )
			{			
				screenshot = urlToBitmap( url );			
			}
			
			//the bitmap variable "screenshot" can be stored now
			if ( screenshot != null )
			{
				// This also sets imageFilePath once the file is written. onPostExecute sends it back.
				saveBitmapToGallery( screenshot );  
			}
			
			if ( screenshot != null ) 
			{
				ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
				
				screenshot.compress(
						Bitmap.CompressFormat.JPEG,
						90,
						mByteArrayOpStream
				);
				try 
				{
					//Write data to the app's internal storage
					fos = openFileOutput("imageDownload.jpg", Context.MODE_PRIVATE);
	
					fos.write(mByteArrayOpStream.toByteArray());
					fos.close();
				} 
				catch (FileNotFoundException e) 
				{						
					e.printStackTrace();
				}
				catch (IOException e) 
				{						
					e.printStackTrace();
				}
			}
			// Always null, so onPostExecute never receives an exception.
			return null;
		}
		
		/**
         * After the image has been saved in the background, this sends the path
         * of the saved image back to the calling screen.
         * 
         * @return void/success
         * */
		@Override
		protected void onPostExecute( Exception result )
		{	
			//if the image path is set, then it is properly saved and can be exported over to the edit screen.
			if ( imageFilePath != null )
			{		
				//returns to the edit screen with the filepath of the image intent
				Intent resultIntent = new Intent();
				// The screen is only closed when the image was saved. Otherwise the user stays
				// on the search page.
				resultIntent.putExtra( "imagePath", imageFilePath );
				setResult( Activity.RESULT_OK, resultIntent );
				finish();
			}			
			super.onPostExecute( result );
		}		
	}
}
