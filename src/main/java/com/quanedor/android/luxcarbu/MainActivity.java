package com.quanedor.android.luxcarbu;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.quanedor.android.luxcarbu.fragments.HistoPrixCarbu;
import com.quanedor.android.luxcarbu.fragments.ListePrixCourantCarbu;
import com.quanedor.android.luxcarbu.model.FuelType;

/**
 * Activité de lancement : affiche le tableau des prix courants et, sur demande, l'historique d'un
 * carburant (à la place du tableau, ou à côté sur un grand écran).
 */
public class MainActivity extends FragmentActivity implements
		ListePrixCourantCarbu.CallBackListePrixCourantCarbuListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Only on first creation. After a recreation the fragment manager restores the list
		// itself, and adding it again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.conteneurListe, new ListePrixCourantCarbu()).commit();
		}
	}

	@Override
	public void onHistoryClick(FuelType fuelType) {
		// Sur un grand écran, l'historique déjà affiché change simplement de carburant.
		HistoPrixCarbu histo = (HistoPrixCarbu) getSupportFragmentManager()
				.findFragmentById(R.id.conteneurHisto);
		// A history fragment is only found here once the side pane has already been filled.
		if (histo != null) {
			histo.setFuelType(fuelType);
			return;
		}

		histo = new HistoPrixCarbu();
		Bundle args = new Bundle();
		args.putSerializable(histo.historyKey, fuelType);
		histo.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The history container exists only in the large-screen layout. Without it, the history
		// takes the list's place, and the back stack lets Back return to the table.
		if (findViewById(R.id.conteneurHisto) != null) {
			transaction.add(R.id.conteneurHisto, histo);
		} else {
			transaction.replace(R.id.conteneurListe, histo).addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	public void onPrivacyClick() {
		new AlertDialog.Builder(this).setTitle(R.string.lblInfosLegales)
				.setMessage(R.string.txtInfosLegales)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public void onRetry() {
		// Le fragment recharge lui-même les prix : rien d'autre à recharger ici.
	}
}
