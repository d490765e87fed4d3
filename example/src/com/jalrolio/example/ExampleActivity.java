/*
 * Opens an SDK session and starts the level timer as the screen is created, reports each jump as a
 * tracked event and each purchase as a custom-event row, and stops the timer and ends the session
 * when the screen is destroyed. The session start comes first because SDK calls made before it
 * queue nothing and return false.
 */
package com.jalrolio.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalrolio.sdk.Jalrolio;

/**
 * The example game's screen: a session while it runs, a timer for the level, an ApTrak event
 * for each jump, and an in-app purchase.
 */
public class ExampleActivity extends Activity {
	static final int DATASET_ID = 1001;
	static final String GAME_UNIFIER = "example-game";
	/** Location may be sent (see Jalrolio.startSession). */
	static final int PERMISSIONS = 8;
	private static final String LEVEL = "level 1";

	Button jumpButton;
	Button buyButton;
	private int jumps = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Jalrolio.startSession(this, DATASET_ID, GAME_UNIFIER, PERMISSIONS);
		Jalrolio.startTimer(LEVEL);

		jumpButton = new Button(this);
		jumpButton.setText("Jump");
		jumpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jumps++;
				// x grows by 1.5 per jump and y alternates 1, 0, 1. For example, the third jump
				// sends x=4.5 and y=1. z and w are null, so they are left out of the event.
				Jalrolio.trackEvent("jump", LEVEL, 1.5 * jumps, jumps % 2, null, null);
			}
		});
		buyButton = new Button(this);
		buyButton.setText("Buy 100 gold for 4.99 EUR");
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The array order fixes the numbering, so "EUR" becomes dimension 2, which the SDK
				// reads as the currency code.
				Jalrolio.customEvent(Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE,
						new String[] {"100 gold", "EUR"}, new double[] {4.99});
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(jumpButton);
		layout.addView(buyButton);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here sends its duration. endSession would only pause it.
		Jalrolio.stopTimer(LEVEL);
		Jalrolio.endSession();
		super.onDestroy();
	}
}
