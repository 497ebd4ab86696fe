/*
 * Checks the current-price table: one row per fuel from PriceServer, and the error panel for a
 * server failure, an unreadable body and a missing network, with recovery through the retry
 * button. verifierZones tells which of the result and error panels is visible.
 */
package com.quanedor.android.luxcarbu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class PrixCourantsTest {

	private HttpServer serveur;

	@After
	public void arreter() {
		serveur.stop(0);
	}

	@Test
	public void afficheUneLigneParCarburantAvecSonDernierPrix() throws Exception {
		serveur = PriceServer.start(Paths.get("stubs/prix.csv"));
		MainActivity activite = Outils.lancerAvecTableau();
		TableLayout table = activite.findViewById(R.id.containerTable);
		verifierZones(activite, View.VISIBLE, View.GONE);

		// Expected labels and newest prices, in table order.
		String[] libelles = { "Super 95", "Super 98", "Diesel" };
		String[] prix = { "1.668", "1.721", "1.505" };
		for (int i = 0; i < 3; i++) {
			TableRow ligne = (TableRow) table.getChildAt(i);
			assertEquals(libelles[i], ((TextView) ligne.getChildAt(0)).getText().toString());
			assertEquals(activite.getString(R.string.lblPrix, new BigDecimal(prix[i])),
					((TextView) ligne.getChildAt(1)).getText().toString());
		}
	}

	@Test
	public void uneReponseEnErreurOuIllisibleSAfficheDansLaZoneDErreur() throws Exception {
		// A 500 status must give error_server, while a 200 whose body is not JSON must give
		// error_data_processing.
		serveur = Outils.serveur(500, "[]", 0);
		attendreErreur(lancer(), R.string.error_server);

		// Both servers bind the same port, so the first must stop before the second starts.
		serveur.stop(0);
		serveur = Outils.serveur(200, "pas du JSON", 0);
		attendreErreur(lancer(), R.string.error_data_processing);
	}

	@Test
	public void sansReseauLeMessageSAfficheEtReessayerChargeLeTableau() throws Exception {
		serveur = PriceServer.start(Paths.get("stubs/prix.csv"));
		ConnectivityManager connectivite = RuntimeEnvironment.getApplication()
				.getSystemService(ConnectivityManager.class);
		// Kept so the network can be restored before retrying.
		NetworkInfo reseau = connectivite.getActiveNetworkInfo();
		shadowOf(connectivite).setActiveNetworkInfo(null);
		MainActivity activite = lancer();
		attendreErreur(activite, R.string.error_no_connection);

		shadowOf(connectivite).setActiveNetworkInfo(reseau);
		// The fragment must reload the table itself, since MainActivity.onRetry does nothing.
		activite.findViewById(R.id.btnErrorAction).performClick();
		TableLayout table = activite.findViewById(R.id.containerTable);
		Outils.attendre(() -> table.getChildCount() == 3);
		verifierZones(activite, View.VISIBLE, View.GONE);
	}

	/**
	 * Unlike Outils.lancerAvecTableau, this does not wait for the table, which stays empty on
	 * error.
	 */
	private static MainActivity lancer() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void attendreErreur(MainActivity activite, int message)
			throws InterruptedException {
		TextView texte = activite.findViewById(R.id.txtErrorMessage);
		Outils.attendre(() -> activite.getString(message).equals(texte.getText().toString()));
		verifierZones(activite, View.GONE, View.VISIBLE);
	}

	/**
	 * resultat and erreur are the View visibilities expected for layoutResult and layoutError.
	 */
	private static void verifierZones(MainActivity activite, int resultat, int erreur) {
		assertEquals(resultat, activite.findViewById(R.id.layoutResult).getVisibility());
		assertEquals(erreur, activite.findViewById(R.id.layoutError).getVisibility());
	}
}
