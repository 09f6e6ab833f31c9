package edu.pelvanix.cs123.rpgme;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * myCardsScreen.java is where the tabs are laid out and prepared.
 */

public class myCardsScreen extends TabActivity
{
	TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.my_cards_tabhost );
		
		//grab the drawable resources
		Resources res = getResources();
		
		//grab the active tabhost for the activity and its tabs
		tabHost = getTabHost();
		tabHost.setCurrentTab( 0 );
				
		//grab an intent
		Intent intent = new Intent().setClass( this, MyCardsTab.class );
		// Both tabs launch MyCardsTab. The "tab" extra, 0 here and 1 for Share, is the only
		// difference between them.
		intent.putExtra( "tab", 0 );
		
		//create the tab specification for the tabhost using the MyCardsTab intent
		TabHost.TabSpec spec = 
			tabHost.newTabSpec( "My Cards").setIndicator(
					"My Cards",
					res.getDrawable(R.drawable.card_collection)
			).setContent( intent );
		
		//add the full tab specification to the tab host
		tabHost.addTab( spec );
		
		//repeat the above parts for the Share tab as well
		intent = new Intent().setClass( this, MyCardsTab.class );
		intent.putExtra( "tab", 1 );
		spec = 
			tabHost.newTabSpec( "Share" ).setIndicator(
					"Share",
					res.getDrawable( R.drawable.ic_menu_share )
			).setContent( intent );
		tabHost.addTab( spec );
		
		// Selects "My Cards" again now that both tabs exist.
		tabHost.setCurrentTab( 0 );
	}
	
	/**
	 * 0 means "My Cards" and 1 means "Share", in the order the tabs were added.
	 */
	public int getCurrentTab()
	{
		return tabHost.getCurrentTab();
	}
}
