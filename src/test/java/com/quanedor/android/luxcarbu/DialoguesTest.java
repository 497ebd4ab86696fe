/*
 * Checks two dialogs of the main screen: the legal information box opened by the privacy button,
 * and the rating prompt, whose appearance each test steers by seeding the "apprater" preferences
 * before a launch. demarrer starts PriceServer on the price file so every launch can fill its
 * price table, and arreter stops it to free the port for the next test. The rating tests then read
 * back launch_count, date_firstlaunch and dontshowagain to see what each button stored.
 */
package com.quanedor.android.luxcarbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class DialoguesTest {

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long JOUR = 24 * 60 * 60 * 1000L;

	private HttpServer serveur;

	private SharedPreferences preferences;

	@Before
	public void demarrer() throws Exception {
		serveur = PriceServer.start(Paths.get("stubs/prix.csv"));
		preferences = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}

	@After
	public void arreter() {
		serveur.stop(0);
	}

	@Test
	public void leBoutonInformationsLegalesOuvreLeDialogue() throws Exception {
		MainActivity activite = Outils.lancerAvecTableau();

		activite.findViewById(R.id.btnPrivacy).performClick();

		AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogue.isShowing());
		assertEquals(activite.getString(R.string.lblInfosLegales), shadowOf(dialogue).getTitle());
		assertEquals(activite.getString(R.string.txtInfosLegales), shadowOf(dialogue).getMessage());
	}

	/**
	 * Together with the cases seeded as (9, 8) below, these fix the prompt to the tenth launch
	 * with a first launch more than 6 days old; a launch without the prompt still adds one to
	 * launch_count.
	 */
	@Test
	public void sousLesSeuilsLaDemandeDeNoteResteFermeeEtLeCompteAugmente() throws Exception {
		// Neuvième lancement, le premier il y a 30 jours.
		preparer(8, 30);
		Outils.lancerAvecTableau();
		assertNull(dialogueDeNote());
		assertEquals(9, preferences.getLong("launch_count", 0));

		// Dixième lancement, le premier il y a 6 jours.
		preparer(9, 6);
		Outils.lancerAvecTableau();
		assertNull(dialogueDeNote());
		assertEquals(10, preferences.getLong("launch_count", 0));
	}

	@Test
	public void jamaisEmpecheLaDemandeDeRevenir() throws Exception {
		preparer(9, 8);
		Outils.lancerAvecTableau();
		Dialog dialogue = dialogueDeNote();
		assertNotNull(dialogue);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_title),
				((TextView) dialogue.findViewById(R.id.txtRateDialogTitle)).getText().toString());

		dialogue.findViewById(R.id.btnRateDialogNever).performClick();
		assertFalse(dialogue.isShowing());
		assertTrue(preferences.getBoolean("dontshowagain", false));

		// Forgets the dialogs of the first launch, so only those of the second launch are
		// searched.
		ShadowDialog.reset();
		Outils.lancerAvecTableau();
		assertNull(dialogueDeNote());
	}

	@Test
	public void plusTardRemetLeCompteEtLaDateAZero() throws Exception {
		preparer(9, 8);
		Outils.lancerAvecTableau();
		// Taken after the launch and before the click, so the date stored by Later must be this
		// time or later.
		long avant = System.currentTimeMillis();

		dialogueDeNote().findViewById(R.id.btnRateDialogLater).performClick();

		// Default -1, so a missing key fails instead of passing as 0.
		assertEquals(0, preferences.getLong("launch_count", -1));
		assertTrue(preferences.getLong("date_firstlaunch", 0) >= avant);
		assertFalse(preferences.getBoolean("dontshowagain", false));
	}

	@Test
	public void noterOuvreLaFicheDeLApplication() throws Exception {
		preparer(9, 8);
		MainActivity activite = Outils.lancerAvecTableau();

		dialogueDeNote().findViewById(R.id.btnRateDialogRate).performClick();

		assertEquals("market://details?id=" + activite.getPackageName(),
				shadowOf(activite).getNextStartedActivity().getDataString());
		assertTrue(preferences.getBoolean("dontshowagain", false));
	}

	/** Nombre de lancements déjà comptés, et âge du premier lancement en jours. */
	private void preparer(long lancements, long jours) {
		// commit writes synchronously, so the values are in place before the next launch reads
		// them. Example: preparer(9, 8) stores 9 and now − 8 × 86,400,000 = now − 691,200,000 ms.
		preferences.edit().putLong("launch_count", lancements)
				.putLong("date_firstlaunch", System.currentTimeMillis() - jours * JOUR).commit();
	}

	/** La demande de note ouverte, ou null. */
	private static Dialog dialogueDeNote() {
		// Picks the rate prompt by its title view, skipping other dialogs such as loading windows;
		// only a dialog still showing counts, so a dismissed prompt gives null.
		for (Dialog dialogue : ShadowDialog.getShownDialogs()) {
			if (dialogue.isShowing() && dialogue.findViewById(R.id.txtRateDialogTitle) != null) {
				return dialogue;
			}
		}
		return null;
	}
}
