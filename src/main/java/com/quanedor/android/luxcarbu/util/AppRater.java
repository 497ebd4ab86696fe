/*
 * Asks the user to rate the app once enough use has built up. checkRateDialog counts its own calls
 * in the private preferences file "apprater" and records the time of the first call. It opens the
 * rating dialog once the count reaches LANCEMENTS_MINIMUM and JOURS_MINIMUM days have passed since
 * that first call. The dialog's buttons share the caller's editor. They either stop all future
 * prompts, reset the count and start time, or open the store listing and stop prompting.
 */
package com.quanedor.android.luxcarbu.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quanedor.android.luxcarbu.R;

public class AppRater {
	
	/**
	 * Minimum number of checkRateDialog calls before the dialog may appear.
	 */
	private static final long LANCEMENTS_MINIMUM = 10;
	/**
	 * Minimum number of days since the first recorded call.
	 */
	private static final long JOURS_MINIMUM = 7;
	
	public static void checkRateDialog (final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once a user has chosen never or rate, no further counting or prompting happens.
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long nbLancementsCompteur = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", nbLancementsCompteur);
		
		// Get date of first launch
		long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first call has been recorded yet.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", dateFirstLaunch);
		}
		
		// Wait at least n launches and n days before opening
		if (nbLancementsCompteur >= LANCEMENTS_MINIMUM) {
			// 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, computed as a long because JOURS_MINIMUM
			// is a long.
			if (System.currentTimeMillis() >= dateFirstLaunch + 
					(JOURS_MINIMUM * 24 * 60 * 60 * 1000)) {
				showRateDialog(context, editor);
			}
		}
				
		// Commits the new count and start time even when the dialog is shown, since showRateDialog
		// only sets up button handlers that write later.
		editor.commit();
	}
	
	/**
	 * editor must be an editor on the "apprater" preferences; the Later button uses it without a
	 * null check.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.rate_popup);
		dialog.setCancelable(true);
		
		TextView txtRateDialogTitle = (TextView) dialog.findViewById(R.id.txtRateDialogTitle);
		txtRateDialogTitle.setText(context.getResources().getString(
				R.string.rate_dialog_title));

		TextView txtRateDialogMessage = (TextView) dialog.findViewById(R.id.txtRateDialogMessage);
		txtRateDialogMessage.setText(context.getResources().getString(
				R.string.rate_dialog_message));

		Button btnRateDialogNever = (Button) dialog.findViewById(R.id.btnRateDialogNever);
		btnRateDialogNever.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					// Sets the flag that makes checkRateDialog return at once from then on.
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		
		Button btnRateDialogLater = (Button) dialog.findViewById(R.id.btnRateDialogLater);
		btnRateDialogLater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Later restarts both conditions, so another 10 calls and 7 days are needed.
				editor.putLong("date_firstlaunch", System.currentTimeMillis());				
				editor.putLong("launch_count", 0);	
				editor.commit();
				dialog.dismiss();
			}
		});

		Button btnRateDialogRate = (Button) dialog.findViewById(R.id.btnRateDialogRate);
		btnRateDialogRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open Google Play
				Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW).setData(
						Uri.parse("market://details?id=com.quanedor.android.luxcarbu"));
				try {
					// Tries the store app's market URI first and falls back to the web listing.
					// Prompting stops only if one of them opens, and a toast is shown when neither
					// can be opened.
					context.startActivity(googlePlayIntent);
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
				} catch (ActivityNotFoundException e) {
					// If Google Play is not installed, open in a browser
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, 
									Uri.parse("https://play.google.com/store/apps/details?id=com.quanedor.android.luxcarbu")));
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						dialog.dismiss();
					} catch (ActivityNotFoundException ex) {
						dialog.dismiss();
						Toast.makeText(context,
								context.getResources().getString(
										R.string.error_googleplay_not_found), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
		
		dialog.show();		
	}
}
