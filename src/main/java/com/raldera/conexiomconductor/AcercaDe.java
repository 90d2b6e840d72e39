package com.raldera.conexiomconductor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name, version and build date, as the splash's version line shows them.
 */
public class AcercaDe extends Activity {

	TextView versionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acerca_de);

		versionTextView = (TextView) findViewById(R.id.app_version);
		versionTextView.setText("InteliTaxi - " + this.getResources().getString(R.string.app_name) + ": v" + this.getResources().getString(R.string.app_version)  + " " + this.getResources().getString(R.string.app_build_date));
	}
}
