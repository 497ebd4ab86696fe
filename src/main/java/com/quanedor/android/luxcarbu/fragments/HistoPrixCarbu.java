/*
 * Shows the price history of one fuel type as a list that grows a page at a time as the user
 * scrolls. The fuel type comes from the fragment arguments or from setFuelType, which also resets
 * the paging state. loadNextPage checks the network, sets the title and calls fetchPrices.
 * fetchPrices derives the start and end row from the adapter's count and runs an HTTP GET. Results
 * are appended to the adapter, or create it on the first page, and an empty page sets reachedEnd
 * so scrolling stops loading. The scroll listener uses canLoad and lastItemCount to start at most
 * one load per growth of the list.
 */
package com.quanedor.android.luxcarbu.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanedor.android.luxcarbu.R;
import com.quanedor.android.luxcarbu.adapter.HistoPriceAdapter;
import com.quanedor.android.luxcarbu.model.FuelType;
import com.quanedor.android.luxcarbu.model.PriceEntry;
import com.quanedor.android.luxcarbu.task.HistoPriceTask;
import com.quanedor.android.luxcarbu.task.PriceTaskListener;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * Classe permettant d'afficher la liste des prix historisés.
 */
public class HistoPrixCarbu extends Fragment {

	/**
	 * Argument key under which onCreateView reads the serialized FuelType.
	 */
	public final String historyKey = "HISTO_CARBURANT";

	private ProgressDialog progressDialog = null;
	private HistoPriceAdapter adapter = null;
	private ListView listView = null;

	private TextView titleView = null;

	/**
	 * Number of rows asked for per request; it is added to the current row count to form the end
	 * index.
	 */
	private static int pageSize = 25;
	/**
	 * Static, so it is shared by every instance; each onCreateView rebuilds it from the resource
	 * and then appends queryFormat.
	 */
	private static String baseUrl = "";
	/**
	 * Positional format arguments, filled in fetchPrices in this order: fuel id, start row, end
	 * row.
	 */
	private static String queryFormat = "&id=%1$d&start=%2$d&end=%3$d";

	/**
	 * How many items from the end of the list a scroll may be before the next page is requested.
	 */
	private int scrollThreshold = 1;
	/**
	 * Row count recorded when the list last grew; the scroll listener compares against it to
	 * notice that a page has arrived.
	 */
	private int lastItemCount = 0;
	/**
	 * True right after a load was triggered, until the list grows past lastItemCount; showError
	 * clears it.
	 */
	private boolean canLoad = true;
	/**
	 * Set when a page comes back null or empty, which makes onScroll return at once; only
	 * setFuelType clears it.
	 */
	private boolean reachedEnd = false;

	private FuelType fuelType = null;

	/**
	 * Récupère les prix pour le type de carburant spécifié.
	 */
	private void fetchPrices() {
		HistoPriceTask task = new HistoPriceTask();
		task.setListener(new PriceTaskListener() {
			@Override
			public void onStart() {
				progressDialog.setCancelable(true);
				progressDialog.setMessage(getResources().getString(
						R.string.lblChargement));

				// Progress dialog pour le chargement de la liste
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}

			@Override
			public void onProgress(Integer progress) {
			}

			@Override
			public void onError(HistoPriceTask.ErrorType error) {
				// Messages are shown only while isAdded() holds, yet the dialog is dismissed in every
				// case.
				if (isAdded()) {
					String message = "";
					switch (error) {
					case IO_ERROR:
						message = getResources().getString(
								R.string.error_server);
						break;
					case PARSING_ERROR:
						message = getResources().getString(
								R.string.error_data_processing);
						break;
					default:
						message = getResources().getString(
								R.string.error_standard);
						break;
					}

					showError(message);
				}

				try {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					// dismissal failures are ignored
				}
			}

			@Override
			public void onResult(List<PriceEntry> result) {
				try {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					// dismissal failures are ignored
				}

				// A null or empty page is taken as the end of the history.
				if (result != null && result.size() > 0) {
					if (adapter != null) {
						adapter.addPrices(result);
					} else {
						// getActivity() is null once the fragment is detached, and the first page
						// is then dropped without creating an adapter.
						FragmentActivity activity = getActivity();
						if (activity != null) {
							adapter = new HistoPriceAdapter(activity, result);
							listView.setAdapter(adapter);
						}
					}
				} else {
					reachedEnd = true;
				}
			}
		});

		// Without an adapter the range is 0 to 25; with 25 rows already loaded it becomes 25 to
		// 50.
		int requestStart = 0;
		int requestEnd = pageSize;

		if (adapter != null) {
			requestStart = adapter.getCount();
			requestEnd = adapter.getCount() + pageSize;
		}

		// Needs a non-null fuelType, which loadNextPage checks before calling here.
		task.execute(new HttpGet(String.format(baseUrl, fuelType.getId(),
				requestStart, requestEnd)));
	}

	/**
	 * Vérifie si le réseau est accessible.
	 * 
	 * @return indicateur de l'état du réseau
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Charge une nouvelle page de données depuis le servcice web.
	 */
	private void loadNextPage() {
		if (isNetworkAvailable()) {
			if (fuelType != null) {
				titleView.setText(String.format(
						getResources()
								.getString(R.string.lblHistoPrix),
						fuelType.getLabel()));

				// Reached only when a network is available and a fuel type is set; otherwise
				// nothing is fetched, or a toast is shown.
				fetchPrices();
			}
		} else {
			showError(getResources().getString(R.string.error_no_connection));
		}
	}

	/**
	 * Affiche le message d'erreur spécifié
	 */
	private void showError(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		// With canLoad false, the next onScroll near the end of the list starts another load.
		canLoad = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater
				.inflate(R.layout.histo_prix_carbu, container, false);

		Bundle args = getArguments();

		if (args != null) {
			fuelType = (FuelType) args.getSerializable(historyKey);
		}

		// The URL resource is decoded twice before the query part is appended.
		baseUrl = Uri.decode(Uri.decode(getResources().getString(
				R.string.url_ws_histo_prix)));
		baseUrl += queryFormat;
		progressDialog = new ProgressDialog(getActivity());
		titleView = (TextView) view.findViewById(R.id.txtTitreHisto);
		listView = (ListView) view.findViewById(R.id.lvHistoPrix);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Once an empty page has been seen, scrolling never triggers further requests.
				if (reachedEnd) {
					return;
				}

				// The first onScroll after the list grows, for example from 0 to 25 rows, arms the
				// next load by clearing canLoad and recording 25.
				if (canLoad && totalItemCount > lastItemCount) {
					canLoad = false;
					lastItemCount = totalItemCount;
				}

				// Example: 25 rows, 10 visible, first visible 14 gives 25 - 10 = 15 <= 14 + 1, so
				// the next page is requested.
				if (!canLoad
						&& totalItemCount - visibleItemCount <= (firstVisibleItem + scrollThreshold)) {
					canLoad = true;
					loadNextPage();
				}
			}

		});

		// Loads the first page at once, if a fuel type was passed in the arguments.
		loadNextPage();

		return view;
	}

	/**
	 * Met à jour la liste avec le type de carburant spécifié.
	 * 
	 * @param fuelType
	 *            to set
	 */
	public void setFuelType(FuelType fuelType) {
		// Resets the paging state so the new fuel type starts from row 0 with scrolling enabled
		// again.
		canLoad = true;
		reachedEnd = false;
		lastItemCount = 0;

		if (adapter != null) {
			// Dropping the adapter makes fetchPrices request from row 0 and lets onResult build a
			// fresh adapter.
			adapter.clear();
			adapter = null;
		}

		this.fuelType = fuelType;
		// Expects onCreateView to have run, since loadNextPage writes to titleView.
		loadNextPage();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
