/*
 * Shows the current price of each fuel type in a table built in code from a single web-service
 * call, and passes user actions to the host activity through
 * CallBackListePrixCourantCarbuListener. onAttach requires the activity to implement that
 * interface. onCreateView wires the views and buttons, then refresh either calls loadPrices or
 * fills the error area when there is no network. On a result, each FuelType becomes one row with a
 * label cell, a price cell and a history button. The last row is flagged so its cells also get a
 * bottom margin. The result and error areas are switched so that only one is visible, and the
 * app-rating check runs after each successful load.
 */
package com.quanedor.android.luxcarbu.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quanedor.android.luxcarbu.R;
import com.quanedor.android.luxcarbu.util.AppRater;
import com.quanedor.android.luxcarbu.model.FuelType;
import com.quanedor.android.luxcarbu.task.CurrentPriceListener;
import com.quanedor.android.luxcarbu.task.CurrentPriceTask;

import java.math.BigDecimal;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * Hosted by an activity that must implement CallBackListePrixCourantCarbuListener.
 */
public class ListePrixCourantCarbu extends Fragment {

	// Chemin d'appel du service web
	private static String priceUrl = "";

	/**
	 * Created in onCreateView, shown by the task's onStart and dismissed on result, error or
	 * onPause.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Set in onAttach and nulled in onDetach; the click listeners read it when they fire.
	 */
	private CallBackListePrixCourantCarbuListener callbacks;

	private TableLayout tableContainer;

	private LinearLayout errorLayout = null;

	private LinearLayout resultLayout = null;

	private TextView errorText = null;

	/**
	 * Assigned in onResult just before the rows are built; the create methods and addRow use it to
	 * construct views, so they rely on that assignment.
	 */
	private Context context = null;

	/**
	 * Lance l'appel au service web.
	 */
	private void loadPrices() {
		CurrentPriceTask task = new CurrentPriceTask();
		task.setListener(new CurrentPriceListener() {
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
			public void onError(CurrentPriceTask.ErrorType error) {
				// When the fragment is no longer added, the error is not shown and the progress
				// dialog is not dismissed here.
				if (isAdded()) {
					String message = "";
					switch (error){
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

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

			@Override
			public void onResult(List<FuelType> result) {
				if (isAdded()) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// result is used without a null check, so the task must deliver a list here.
					int size = result.size();
					boolean lastRow = false;
					context = getActivity();
					if(context != null) {
						for(int i = 0; i < size; i++) {
							// Only the final index sets lastRow; with 3 fuels, rows 0 and 1 get
							// false and row 2 gets true.
							if(i >= size - 1) {
								lastRow = true;
							}
							addRow(result.get(i), lastRow);
						}
						// Shows the table and hides any earlier error.
						resultLayout.setVisibility(View.VISIBLE);
						errorLayout.setVisibility(View.GONE);

						// check the rate dialog
						AppRater.checkRateDialog(context);
					}
				}
			}
		});

		task.execute(new HttpGet(priceUrl));
	}

	private ImageButton createHistoryButton(final FuelType fuelType, boolean isLast) {
		// Converts the border size from dp to pixels, rounding to nearest: 1 dp at density 1.5
		// gives (int) (1.5 + 0.5) = 2 px.
		int margin = (int) (getResources().getInteger(
				R.integer.table_border
			) * getResources().getDisplayMetrics().density + 0.5f);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams (
			TableRow.LayoutParams.WRAP_CONTENT,
			TableRow.LayoutParams.MATCH_PARENT
		);

		// The button is the right-hand cell, so it gets top and right margins only. A bottom
		// margin is added only on the last row, because every other row's bottom gap comes from
		// the next row's top margin.
		if(isLast) {
			layoutParams.setMargins(0, margin, margin, margin);
		} else {
			layoutParams.setMargins(0, margin, margin, 0);
		}

		ImageButton imageButton = new ImageButton(context);
		imageButton.setImageResource(
				R.drawable.ic_view_history);
		imageButton.setBackgroundColor(
				getResources().getColor(R.color.background_table));
		imageButton.setLayoutParams(layoutParams);
		imageButton
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes this row's fuel type to the host activity, which decides how to
						// show its history.
						callbacks
								.onHistoryClick(fuelType);
					}
				});

		return imageButton;
	}

	/**
	 * Left-hand cell: it gets left and top margins, no right margin, and a bottom margin only on
	 * the last row.
	 */
	private TextView createTextCell(String text, boolean isLast) {
		int margin = getResources().getInteger(R.integer.table_border);
		float scale = getResources().getDisplayMetrics().density;
		margin = (int) (margin * scale + 0.5f);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
			TableRow.LayoutParams.WRAP_CONTENT,
			TableRow.LayoutParams.MATCH_PARENT
		);

		if(isLast) {
			layoutParams.setMargins(margin, margin, 0, margin);
		} else {
			layoutParams.setMargins(margin, margin, 0, 0);
		}

		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				getResources().getInteger(
						R.integer.table_text_size));
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		int paddingLeft = getResources().getInteger(
				R.integer.table_cell_padding_left);
		int paddingRight = getResources().getInteger(
				R.integer.table_cell_padding_right);
		int paddingTop = getResources().getInteger(
				R.integer.table_cell_padding_top);
		int paddingBottom = getResources().getInteger(
				R.integer.table_cell_padding_bottom);
		// Padding resources are in dp and are scaled with the same rounding as the margins.
		tv.setPadding((int) (paddingLeft * scale + 0.5f),
				(int) (paddingTop * scale + 0.5f),
				(int) (paddingRight * scale + 0.5f),
				(int) (paddingBottom * scale + 0.5f));

		tv.setLayoutParams(layoutParams);
		tv.setBackgroundColor(getResources().getColor(
				R.color.background_table
			));

		return tv;
	}

	/**
	 * Same layout rules as the history button: top and right margins, and a bottom margin only on
	 * the last row.
	 */
	private TextView createPriceCell(BigDecimal price, boolean isLast) {
		int margin = getResources().getInteger(R.integer.table_border);
		float scale = getResources().getDisplayMetrics().density;
		margin = (int) (margin * scale + 0.5f);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.MATCH_PARENT
			);

		if(isLast) {
			layoutParams.setMargins(0, margin, margin, margin);
		} else {
			layoutParams.setMargins(0, margin, margin, 0);
		}

		// Création du textView pour le prix
		TextView tvPrix = new TextView(context);

		// The price is placed into the lblPrix format string, so the format decides how the
		// BigDecimal is shown.
		tvPrix.setText(String.format(
				context.getResources().getString(R.string.lblPrix), price));
		tvPrix.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(
				R.integer.table_text_size));
		// A null typeface with BOLD gives the bold form of the default font.
		tvPrix.setTypeface(null, Typeface.BOLD);
		tvPrix.setTextColor(Color.BLACK);
		tvPrix.setGravity(Gravity.CENTER_VERTICAL);

		int paddingLeft = getResources().getInteger(R.integer.table_cell_padding_left);
		int paddingRight = getResources().getInteger(
				R.integer.table_cell_padding_right);
		int paddingTop = getResources().getInteger(R.integer.table_cell_padding_top);
		int paddingBottom = getResources().getInteger(
				R.integer.table_cell_padding_bottom);
		tvPrix.setPadding((int) (paddingLeft * scale + 0.5f),
				(int) (paddingTop * scale + 0.5f),
				(int) (paddingRight * scale + 0.5f),
				(int) (paddingBottom * scale + 0.5f));

		tvPrix.setLayoutParams(layoutParams);
		tvPrix.setBackgroundColor(getResources().getColor(
				R.color.background_table
			));

		return tvPrix;
	}

	/**
	 * Vérifie si le réseau est accessible.
	 * 
	 * @return indicateur de l'état du réseau.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	/**
	 * Rafraichit les données.
	 */
	private void refresh() {
		/*
		 * If no network connection, display error. Otherwise, load the data via
		 * the service.
		 */
		if (isNetworkAvailable()) {
			loadPrices();
		} else {
			showError(getResources().getString(R.string.error_no_connection));
		}
	}

	/**
	 * Builds one table row in column order: label, price, history button.
	 */
	private void addRow(FuelType fuelType, boolean lastRow) {
		// Fuel row
		TableRow tr = new TableRow(context);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.MATCH_PARENT
		);

		tr.setLayoutParams(layoutParams);

		tr.addView(createTextCell(fuelType.getLabel(), lastRow));
		// Shows the first entry of the fuel's price list, which must hold at least one entry.
		tr.addView(createPriceCell(fuelType.getPrices().get(0).getPrice(), lastRow));
		tr.addView(createHistoryButton(fuelType, lastRow));

		TableLayout.LayoutParams trLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.MATCH_PARENT
		);

		// Rows are appended after those already in the table.
		tableContainer.addView(tr, trLayoutParams);
	}

	/**
	 * Affiche le message spécifié dans la zone d'erreur.
	 * 
	 * @param message
	 *            the message to display
	 */
	private void showError(String message) {
		errorText.setText(message);
		resultLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.liste_prix_courant_carbu,
				container, false);

		progressDialog = new ProgressDialog(getActivity());
		// The URL resource is decoded twice; the static field is shared by every instance.
		priceUrl = Uri.decode(Uri.decode(getResources().getString(
				R.string.url_ws_courant_prix)));

		tableContainer = (TableLayout) view
				.findViewById(R.id.containerTable);
		errorLayout = (LinearLayout) view.findViewById(R.id.layoutError);
		errorText = (TextView) view.findViewById(R.id.txtErrorMessage);
		resultLayout = (LinearLayout) view.findViewById(R.id.layoutResult);

		// Both areas stay hidden until refresh shows an error or a load result arrives.
		resultLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);

		// Privacy button
		Button btnPrivacyButton = (Button) view
				.findViewById(R.id.btnPrivacy);
		btnPrivacyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onPrivacyClick();
			}
		});

		// Error retry button
		Button btnRetry = (Button) view
				.findViewById(R.id.btnErrorAction);
		btnRetry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is told of a retry only when a network is available; refresh still runs
				// either way and fills the error area again if the device is offline.
				if (isNetworkAvailable()) {
					callbacks.onRetry();
				}
				refresh();
			}
		});

		// Starts the first load as soon as the view is built.
		refresh();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrows the cast failure with a message naming the interface that the activity must
			// implement.
			callbacks = (CallBackListePrixCourantCarbuListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " doit implémenter CallBackListePrixCourantCarbuListener ");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the detached activity.
		callbacks = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismisses a dialog left showing when the fragment pauses mid-load.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Interface de rappel vers l'activité hôte.
	 */
	public interface CallBackListePrixCourantCarbuListener {

		/**
		 * Vue appelée lorsque l'utilisateur clique sur le bouton Retry.
		 */
		void onRetry();

		/**
		 * Vue appelée lorsque l'utilisateur clique sur le bouton afficher l'historique.
		 * 
		 * @param fuelType
		 */
		void onHistoryClick(FuelType fuelType);

		/**
		 * Vue appelée lorsque l'utilisateur clique sur le bouton accéder aux informations légales.
		 */
		void onPrivacyClick();
	}
}
