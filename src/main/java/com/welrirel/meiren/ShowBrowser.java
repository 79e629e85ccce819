/*
 * Opens the URL from the "url" extra with an ACTION_VIEW intent and finishes at once, so the
 * activity only hands the link to whichever app handles it.
 */
package com.welrirel.meiren;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.garvalix.beautiesbattle.R;

public class ShowBrowser extends Activity {

	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_weibo_main);

		url = getIntent().getStringExtra("url");

		share();
		// Finishing right after starting the viewer keeps this activity out of the back stack.
		finish();
	}

	public void share() {

		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(it);

	}
}
