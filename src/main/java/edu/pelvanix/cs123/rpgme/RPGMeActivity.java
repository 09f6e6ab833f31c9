package edu.pelvanix.cs123.rpgme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

/**
 * RPGMeActivity.java is the main drive behind the home screen, which is the first screen
 * that will be seen by the user when starting the application.  The two buttons on the screen
 * can tie into much of the application.
 */
public class RPGMeActivity extends Activity implements View.OnClickListener
{
	private ImageButton settingsButton;
	private View homeView;
	ImageButton createButton;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Grab an instance of the home screen view on the activity's layout.
		homeView = findViewById ( R.id.homeScreenView );		
		// Clicks on the home view match neither branch in onClick, so they do nothing.
		homeView.setOnClickListener( this );
		
		// Sets the create button and actions
		createButton = (ImageButton) findViewById(R.id.Create_button);
		createButton.setOnClickListener(this);
		
		settingsButton=(ImageButton) findViewById(R.id.SettingsButton);
		settingsButton.setOnClickListener(this);
		
		//creates a directory to store the image
		File nfile = new File( Environment.getExternalStorageDirectory() + "/MyRpgCards" );
		// mkdir returns false when the folder already exists, so later launches are unaffected. It
		// creates only this single level.
		nfile.mkdir();
	}
	
	/**
	 * OnClick listener to open up the edit screen when a user clicks on the create button,
	 * or the settings screen when the settings button is clicked.
	 * 
	 * @param Button pressed.
	 * @return void
	 */
	@Override
	public void onClick( View button ) 
	{
		// Buttons are matched by reference to the fields assigned in onCreate.
		if ( button == createButton )
		{
			Intent intent = new Intent( RPGMeActivity.this, rpgEditScreen.class );
			startActivity( intent );
		}
		
		//intent to go to the settings screen
		else if( button == settingsButton )
		{
			startActivity( new Intent( this, EditPreferencesActivity.class ) );
		}
	}
}
