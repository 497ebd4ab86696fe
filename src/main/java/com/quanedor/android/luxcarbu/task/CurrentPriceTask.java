/*
 * Downloads current fuel prices in the background and hands them to a listener. doInBackground
 * sends the first request through fetch, which reads the body as UTF-8 and parses it into FuelType
 * objects. On failure, fetch returns null and records an exception whose type marks the kind of
 * failure. onPostExecute passes the result to deliver, which maps that exception to an ErrorType
 * for the listener. A listener must be set before execute, because onPreExecute, progress updates
 * and delivery all call it without a null check.
 */
package com.quanedor.android.luxcarbu.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.quanedor.android.luxcarbu.model.FuelType;
import com.quanedor.android.luxcarbu.model.PriceEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentPriceTask extends
		AsyncTask<HttpUriRequest, Integer, List<FuelType>> {

	public enum ErrorType {
		UNKNOWN_ERROR, TIMEOUT_ERROR, IO_ERROR, PARSING_ERROR
	}

	/**
	 * Set by fetch in the background and read by deliver once the task finishes; it stays null
	 * when parsing succeeds.
	 */
	private Exception exception = null;

	private CurrentPriceListener listener;

	/**
	 * Leaves the listener null, so setListener must be called before execute.
	 */
	public CurrentPriceTask() {
		this(null);
	}

	public CurrentPriceTask(CurrentPriceListener listener) {
		setListener(listener);
	}

	/**
	 * An empty JSON array makes this return null with no exception recorded, which deliver then
	 * reports as UNKNOWN_ERROR.
	 */
	private List<FuelType> parse(String data) throws ParseException,
			JSONException {
		JSONArray jsonFuels = new JSONArray(data);
		List<FuelType> fuels = null;
		if (jsonFuels.length() > 0) {
			fuels = new ArrayList<FuelType>();
			for (int i = 0; i < jsonFuels.length(); i++) {
				// Reports the percentage of fuels processed using integer division; with 3 fuels
				// it publishes 33, 66 and 100.
				publishProgress((i + 1) * 100 / jsonFuels.length());
				JSONObject jsonFuel = jsonFuels.getJSONObject(i);
				JSONArray jsonPrices = jsonFuel.getJSONArray("prix");
				List<PriceEntry> prices = new ArrayList<PriceEntry>();
				for (int j = 0; j < jsonPrices.length(); j++) {
					JSONObject jsonPrice = jsonPrices.getJSONObject(j);
					// Each fuel needs id, code, libelle and a prix array whose items carry
					// dateEffet and montant; a missing key, a bad date or a bad amount throws
					// here, and fetch reports it as a parsing error.
					prices.add(new PriceEntry(parseDate(jsonPrice
							.getString("dateEffet")), new BigDecimal(jsonPrice
							.getString("montant"))));
				}
				FuelType fuelType = new FuelType(jsonFuel.getInt("id"),
						jsonFuel.getString("code"),
						jsonFuel.getString("libelle"), prices);
				fuels.add(fuelType);
			}
		}
		return fuels;
	}

	private HttpParams createParams() {
		HttpParams params = new BasicHttpParams();
		// Allows 5000 ms to connect and 3000 ms of silence while reading.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 3000);
		return params;
	}

	@SuppressLint("SimpleDateFormat")
	private Date parseDate(String toParse) throws ParseException {
		// Parses year-month-day text in the default time zone; a new formatter on each call means
		// no formatter state is shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(toParse);
	}

	@Override
	protected List<FuelType> doInBackground(HttpUriRequest... params) {
		// Only the first request is used, and any others passed to execute are ignored.
		return fetch(params[0]);
	}

	protected List<FuelType> fetch(HttpUriRequest... requests) {
		HttpUriRequest request = requests[0];
		HttpClient client = new DefaultHttpClient(createParams());
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			// Any status other than 200 is reported as IO_ERROR without reading the body.
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					return parse(sb.toString());
				} catch (Exception e) {
					// Any failure while reading or parsing the body, including JSONException or a
					// bad number, is recorded as a ParseException so that deliver reports
					// PARSING_ERROR.
					exception = new ParseException(null, status.getStatusCode());
				}
				return null;
			} else {
				exception = new IOException();
				return null;
			}
		} catch (SocketTimeoutException e) {
			// A read timeout keeps its own type so that deliver reports TIMEOUT_ERROR, while other
			// failures of execute become IO_ERROR.
			exception = e;
			return null;
		} catch (Exception e) {
			exception = new IOException();
			return null;
		} finally {
			// Closes the connection and its socket, whatever the outcome.
			client.getConnectionManager().shutdown();
		}
	}

	public void setListener(CurrentPriceListener listener) {
		this.listener = listener;
	}

	protected void deliver(List<FuelType> data) {
		if (data != null) {
			listener.onResult(data);
		} else {
			if (exception != null) {
				// SocketTimeoutException is itself an IOException, so it must be tested first or
				// timeouts would be reported as IO_ERROR.
				if (exception instanceof SocketTimeoutException) {
					listener.onError(ErrorType.TIMEOUT_ERROR);
				} else if (exception instanceof IOException) {
					listener.onError(ErrorType.IO_ERROR);
				} else if (exception instanceof ParseException) {
					listener.onError(ErrorType.PARSING_ERROR);
				} else {
					listener.onError(ErrorType.UNKNOWN_ERROR);
				}
			} else {
				listener.onError(ErrorType.UNKNOWN_ERROR);
			}
		}
	}

	protected void reportProgress(Integer... values) {
		// Forwards only the first value, because parse publishes one value per call.
		listener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(List<FuelType> result) {
		deliver(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onStart();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}

}
