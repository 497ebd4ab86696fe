/*
 * Callbacks a HistoPriceTask makes on the UI thread: onStart first, onProgress while entries are
 * parsed, then one of onResult or onError.
 */
package com.quanedor.android.luxcarbu.task;

import com.quanedor.android.luxcarbu.model.PriceEntry;

import java.util.List;

public interface PriceTaskListener {

	public abstract void onStart();

	public abstract void onResult(List<PriceEntry> result);

	public abstract void onProgress(Integer progress);

	public abstract void onError(HistoPriceTask.ErrorType errorType);
}
