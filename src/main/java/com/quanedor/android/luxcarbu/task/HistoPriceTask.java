/*
 * Downloads one fuel's price history in the background and hands the entries to a
 * PriceTaskListener, following the same fetch, parse and deliver path as the current-price task.
 * fetch reads the first request's body as UTF-8, and parse turns a JSON array of objects holding a
 * date and a prix into PriceEntry items. Failures return null and set the exception field to mark
 * their kind, which deliver maps to an ErrorType on the UI thread. The listener has no null check,
 * so it must be set before execute.
 */
package com.quanedor.android.luxcarbu.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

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

public class HistoPriceTask extends
		AsyncTask<HttpUriRequest, Integer, List<PriceEntry>> {

	public enum ErrorType {
		UNKNOWN_ERROR, TIMEOUT_ERROR, IO_ERROR, PARSING_ERROR
	}

	private Exception exception = null;

	private PriceTaskListener listener;

	public HistoPriceTask() {
		this(null);
	}

	public HistoPriceTask(PriceTaskListener listener) {
		setListener(listener);
	}

	private List<PriceEntry> parse(String data) throws ParseException,
			JSONException {
		JSONArray jsonPrices = new JSONArray(data);
		// Unlike the current-price parse, an empty array yields an empty list, which deliver
		// passes to onResult instead of reporting an error.
		List<PriceEntry> prices = new ArrayList<PriceEntry>();
		if (jsonPrices.length() > 0) {
			for (int i = 0; i < jsonPrices.length(); i++) {
				// Reports the percentage of entries done; with 4 entries it publishes 25, 50, 75
				// and 100.
				publishProgress((i + 1) * 100 / jsonPrices.length());
				JSONObject jsonPrice = jsonPrices.getJSONObject(i);
				// Each item needs date as year-month-day text and prix as decimal text; a missing
				// key or bad value throws out to fetch.
				prices.add(new PriceEntry(parseDate(jsonPrice
						.getString("date")), new BigDecimal(jsonPrice
						.getString("prix"))));
			}
		}
		return prices;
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
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(toParse);
	}

	@Override
	protected List<PriceEntry> doInBackground(HttpUriRequest... params) {
		// Only the first request is used.
		return fetch(params[0]);
	}

	protected List<PriceEntry> fetch(HttpUriRequest... requests) {
		HttpUriRequest request = requests[0];
		HttpClient client = new DefaultHttpClient(createParams());
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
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
					// Logs the cause at debug level, because the ParseException recorded next
					// keeps none of it.
					Log.d("HISTO_PRICES_TASK", String.valueOf(e));
					// The status code fills the errorOffset argument, but deliver checks only the
					// type and reports PARSING_ERROR.
					exception = new ParseException(null, status.getStatusCode());
				}
				return null;
			} else {
				// Any status other than 200 becomes IO_ERROR without reading the body.
				exception = new IOException();
				return null;
			}
		} catch (SocketTimeoutException e) {
			// Keeps the timeout type so deliver reports TIMEOUT_ERROR, while other failures become
			// IO_ERROR.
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

	public void setListener(PriceTaskListener listener) {
		this.listener = listener;
	}

	protected void deliver(List<PriceEntry> data) {
		if (data != null) {
			listener.onResult(data);
		} else {
			if (exception != null) {
				// Tested before IOException because SocketTimeoutException is a subclass of it.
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
				// Every null return in fetch sets exception, so this branch covers only a null
				// that arrives without one.
				listener.onError(ErrorType.UNKNOWN_ERROR);
			}
		}
	}

	protected void reportProgress(Integer... values) {
		// Forwards only the first value, because parse publishes one value per call.
		listener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(List<PriceEntry> result) {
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
