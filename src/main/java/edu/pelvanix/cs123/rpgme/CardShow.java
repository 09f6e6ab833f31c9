/*
 * Shows a single card image full size: onCreate inflates card_show and then hands the Uri from the
 * intent straight to the cardShow ImageView, which loads and decodes the picture itself.
 */
package edu.pelvanix.cs123.rpgme;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one saved card enlarged. MyCardsTab starts it with the card's Uri in the "imageUri" extra.
 */
public class CardShow extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_show);
		ImageView cardShow = (ImageView) findViewById(R.id.cardShow);
		cardShow.setImageURI((Uri) getIntent().getParcelableExtra("imageUri"));
	}
}
