/*
 * Drives the price history from the main table's history buttons, against PriceServer or a
 * fixed-reply server, and checks the rows, their arrows, paging and errors. Each test sets serveur
 * before arreter stops it, and both servers bind the same port. Helpers wait through
 * Outils.attendre, which runs the main looper until a condition holds, so background loads and
 * layout passes finish before any assertion.
 */
package com.quanedor.android.luxcarbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quanedor.android.luxcarbu.model.FuelType;
import com.quanedor.android.luxcarbu.model.PriceEntry;
import com.quanedor.android.luxcarbu.task.HistoPriceTask;
import com.quanedor.android.luxcarbu.task.PriceTaskListener;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class HistoriqueTest {

	private HttpServer serveur;

	@After
	public void arreter() {
		serveur.stop(0);
	}

	@Test
	public void leBoutonHistoriqueAfficheLesPrixDuCarburantAvecLeursFleches() throws Exception {
		// Row 0 of the table is Super 95; its first history page holds 25 entries.
		MainActivity activite = lancerEtOuvrirHistorique(0);
		ListView liste = attendreLignes(activite, 25);

		assertEquals(activite.getString(R.string.lblHistoPrix, "Super 95"), titre(activite));
		// Du plus récent au plus ancien : 1.668 (baisse depuis 1.672), puis 1.672 (hausse depuis 1.661).
		verifierLigne(liste, 0, "07/12/2026", "1.668", R.string.cd_img_down);
		verifierLigne(liste, 1, "30/11/2026", "1.672", R.string.cd_img_up);
	}

	@Test
	public void laFinDeLaListeChargeLaPageSuivanteJusquAUnePageVide() throws Exception {
		MainActivity activite = lancerEtOuvrirHistorique(0);
		ListView liste = attendreLignes(activite, 25);

		faireDefilerJusquAuBout(liste);
		// Reaching the end adds entries 25 to 29, five more, for 30 rows.
		attendreLignes(activite, 30);
		verifierLigne(liste, 29, "18/05/2026", "1.589", 0);

		// La page 30 à 55 revient vide : le défilement ne demande plus rien. Chaque demande
		// affiche la fenêtre de chargement.
		int demandes = ShadowDialog.getShownDialogs().size();
		faireDefilerJusquAuBout(liste);
		// Exactly one new dialog shows the empty page was requested once.
		assertEquals(demandes + 1, ShadowDialog.getShownDialogs().size());
		Outils.attendre(() -> !ShadowDialog.getLatestDialog().isShowing());
		// La dernière ligne affichée réutilise la vue d'une ligne fléchée : sa flèche doit partir.
		assertEquals(29, liste.getLastVisiblePosition());
		View derniere = liste.getChildAt(liste.getChildCount() - 1);
		assertEquals(null, derniere.findViewById(R.id.imgEvolPrix).getContentDescription());
		// Scrolling back to the top and again to the end must send no new request: the dialog
		// count stays at demandes + 1 and the adapter at 30 rows.
		liste.setSelection(0);
		Outils.attendre(() -> liste.getFirstVisiblePosition() == 0);
		faireDefilerJusquAuBout(liste);
		assertEquals(demandes + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(30, liste.getAdapter().getCount());
	}

	/**
	 * The large qualifier gives a history container beside the table, so MainActivity passes the
	 * new fuel to the history already shown instead of replacing the table; the table keeping its
	 * 3 rows shows it stayed.
	 */
	@Test
	@Config(qualifiers = "large")
	public void surGrandEcranLHistoriqueChangeDeCarburantACoteDuTableau() throws Exception {
		MainActivity activite = lancerEtOuvrirHistorique(0);
		attendreLignes(activite, 25);

		// Row 2 is Diesel, whose history holds 3 entries.
		cliquerHistorique(activite, 2);
		ListView liste = attendreLignes(activite, 3);

		assertEquals(activite.getString(R.string.lblHistoPrix, "Diesel"), titre(activite));
		verifierLigne(liste, 0, "10/12/2026", "1.505", R.string.cd_img_up);
		assertEquals(3, ((TableLayout) activite.findViewById(R.id.containerTable)).getChildCount());
	}

	@Test
	public void unCarburantInconnuDuServiceAfficheErreurServeur() throws Exception {
		MainActivity activite = lancer();
		// PriceServer answers 404 for an id it does not hold, and the test expects that to show as
		// the error_server toast.
		activite.onHistoryClick(new FuelType(99, "X", "Inconnu", null));

		Outils.attendre(() -> activite.getString(R.string.error_server).equals(
				ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uneReponseTropLenteArriveCommeTimeout() throws Exception {
		serveur = Outils.serveur(200, "[]", 4000);
		// A one-slot array lets the anonymous listener hand its error back to the test.
		HistoPriceTask.ErrorType[] erreur = new HistoPriceTask.ErrorType[1];
		// The server holds its reply for 4000 ms, and the test expects HistoPriceTask to report
		// that as TIMEOUT_ERROR within the 10 s Outils.attendre allows.
		new HistoPriceTask(new PriceTaskListener() {
			public void onStart() {
			}

			public void onResult(List<PriceEntry> result) {
			}

			public void onProgress(Integer progress) {
			}

			public void onError(HistoPriceTask.ErrorType errorType) {
				erreur[0] = errorType;
			}
		}).execute(new HttpGet(RuntimeEnvironment.getApplication()
				.getString(R.string.url_ws_histo_prix) + "&id=1&start=0&end=25"));

		Outils.attendre(() -> erreur[0] != null);
		assertEquals(HistoPriceTask.ErrorType.TIMEOUT_ERROR, erreur[0]);
	}

	/** Démarre le service et l'application, et attend le tableau des prix. */
	private MainActivity lancer() throws Exception {
		serveur = PriceServer.start(Paths.get("stubs/prix.csv"));
		return Outils.lancerAvecTableau();
	}

	private MainActivity lancerEtOuvrirHistorique(int ligne) throws Exception {
		MainActivity activite = lancer();
		cliquerHistorique(activite, ligne);
		return activite;
	}

	/**
	 * The third cell of a table row, index 2, is its history button.
	 */
	private static void cliquerHistorique(MainActivity activite, int ligne) {
		TableLayout table = activite.findViewById(R.id.containerTable);
		((TableRow) table.getChildAt(ligne)).getChildAt(2).performClick();
	}

	/**
	 * Waits for exactly nombre rows, so a count that jumps past it times out; the list is looked
	 * up again because the history fragment may be a new one.
	 */
	private static ListView attendreLignes(MainActivity activite, int nombre)
			throws InterruptedException {
		Outils.attendre(() -> {
			ListView liste = activite.findViewById(R.id.lvHistoPrix);
			return liste != null && liste.getAdapter() != null
					&& liste.getAdapter().getCount() == nombre;
		});
		return activite.findViewById(R.id.lvHistoPrix);
	}

	private static String titre(MainActivity activite) {
		return ((TextView) activite.findViewById(R.id.txtTitreHisto)).getText().toString();
	}

	/**
	 * Selecting the last index and waiting for the layout to show it is how these tests reach the
	 * end of the list.
	 */
	private static void faireDefilerJusquAuBout(ListView liste) throws InterruptedException {
		int derniere = liste.getAdapter().getCount() - 1;
		liste.setSelection(derniere);
		Outils.attendre(() -> liste.getLastVisiblePosition() >= derniere);
	}

	/** Une ligne telle que la liste l'affiche ; fleche vaut 0 pour la plus ancienne, sans flèche. */
	private static void verifierLigne(ListView liste, int position, String date, String prix,
			int fleche) {
		// A null convertView builds a fresh row, so this check never sees a recycled view; the
		// recycled case is checked on the visible child instead.
		View ligne = liste.getAdapter().getView(position, null, liste);
		assertEquals(date, ((TextView) ligne.findViewById(R.id.txtDateHisto)).getText().toString());
		// Formatting through lblPrix with a BigDecimal yields the same text as the app's price
		// label.
		assertEquals(liste.getContext().getString(R.string.lblPrix, new BigDecimal(prix)),
				((TextView) ligne.findViewById(R.id.txtPrixHisto)).getText().toString());
		ImageView image = ligne.findViewById(R.id.imgEvolPrix);
		if (fleche != 0) {
			assertEquals(liste.getContext().getString(fleche), image.getContentDescription());
			assertTrue(image.getDrawable() != null);
		} else {
			assertEquals(null, image.getContentDescription());
		}
	}
}
