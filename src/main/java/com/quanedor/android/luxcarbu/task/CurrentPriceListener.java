/*
 * Callbacks a CurrentPriceTask makes on the UI thread: onStart first, onProgress while fuels are
 * parsed, then one of onResult or onError.
 */
package com.quanedor.android.luxcarbu.task;

import com.quanedor.android.luxcarbu.model.FuelType;

import java.util.List;

public interface CurrentPriceListener {

	public void onStart();

	public void onResult(List<FuelType> result);

	public void onProgress(Integer progress);

	public void onError(CurrentPriceTask.ErrorType errorType);
}
