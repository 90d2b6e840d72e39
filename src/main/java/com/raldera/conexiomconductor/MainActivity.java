/*
 * Shows a splash screen and then hands off to the login screen. onCreate reads the display size,
 * writes a version line from string resources, sets the background and starts a combined
 * shrink-and-fade animation on the splash image. A worker thread then waits half a second, starts
 * MainActivityTaxi and finishes this activity.
 */
package com.raldera.conexiomconductor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {


	ImageView imageSplash;
	LinearLayout layoutFondo;
	TextView versionTextView;
	/**
	 * Display size in pixels, filled in onCreate and used only as the pivot of the shrink
	 * animation.
	 */
	int height;
	int width;


	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		// Must come before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize fills the Point with the display's usable width and height in pixels.
		display.getSize(size);
		width = size.x;
		height = size.y;


		layoutFondo = (LinearLayout) findViewById(R.id.layout_fondo);
		versionTextView = (TextView) findViewById(R.id.app_version);

		versionTextView.setText("InteliTaxi - " + this.getResources().getString(R.string.app_name) + ": v" + this.getResources().getString(R.string.app_version)  + " " + this.getResources().getString(R.string.app_build_date));

		// Math.random() is in [0, 1), so scaling by 4 and truncating gives 0 to 3; for example 0.9
		// becomes 3.6 and then 3. A value of 0 takes the final else branch.
		int numFondo = (int)(Math.random() * 4);

		if (numFondo == 1) {
			layoutFondo.setBackgroundResource(R.drawable.fondo_conexiom);

		} else if (numFondo == 2) {
			layoutFondo.setBackgroundResource(R.drawable.fondo_conexiom);
		} else if (numFondo == 3) {
			layoutFondo.setBackgroundResource(R.drawable.fondo_conexiom);
		} else {
			layoutFondo.setBackgroundResource(R.drawable.fondo_conexiom);
		}

		imageSplash = (ImageView) findViewById(R.id.imagen_presentacion);

		// The image stays hidden while the animation is built and is shown again only after
		// startAnimation.
		imageSplash.setVisibility(View.INVISIBLE);


		AnimationSet s = new AnimationSet(true);

		// Shrinks from 80% to 50% on both axes. The pivot values are pixel offsets from the view's
		// top-left corner, so the pivot is the screen centre only when the view fills the display.
		Animation scaleDown = new ScaleAnimation(0.8f, 0.5f, 0.8f,
				0.5f, width/2, height/2);
		scaleDown.setDuration(1000);
		// With these offsets, the shrink runs from 500 to 1500 ms and the fade-in runs from 1000
		// to 3000 ms.
		scaleDown.setStartOffset(500);
		s.addAnimation(scaleDown);

		Animation fadein = new AlphaAnimation(0, 1);
		fadein.setDuration(2000);
		fadein.setStartOffset(1000);
		s.addAnimation(fadein);
		s.setFillEnabled(true);
		// Keeps the end state, at half size and fully opaque, after the animation ends.
		s.setFillAfter(true);
		// Because the set was built with shareInterpolator true, this decelerating curve applies
		// to both child animations.
		s.setInterpolator(new DecelerateInterpolator());
		s.setStartTime(1000);
		imageSplash.startAnimation(s);
		imageSplash.setVisibility(View.VISIBLE);

		// Short pause, then open the login screen
		Runnable myRunnableObj = new Runnable(){
			public void run(){
			try {
					// The pause runs on this worker thread, so the UI thread keeps drawing the
					// animation while it waits.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Intent i = new Intent(MainActivity.this, MainActivityTaxi.class);

				startActivity(i);
				// Removes the splash from the back stack, so pressing Back on the login screen
				// does not return here.
				finish();
			}
		};
		Thread myThreadObj= new Thread(myRunnableObj);
		myThreadObj.start();

	}

}
