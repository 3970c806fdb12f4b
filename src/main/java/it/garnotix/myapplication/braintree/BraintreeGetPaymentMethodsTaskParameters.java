/*
 * Builds the request for a wallet's allowed payment methods from the access token and wallet id
 * that BraintreeActivity supplies.
 */
package it.garnotix.myapplication.braintree;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class BraintreeGetPaymentMethodsTaskParameters implements HttpAsyncTaskParametersBuilder {
	private long walletId;

	private String accessToken;

	BraintreeGetPaymentMethodsTaskParameters(String accessToken, long walletId) {
		this.accessToken = accessToken;
		this.walletId = walletId;
	}

	@Override
	public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
		// A GET with the wallet id in the path and no body, with the response read as a plain
		// String and default headers built from the access token and locale.
		return new BaseHttpAsyncTaskParameters(String.format("https://vending.payments.example/braintree/v1/paymentMethods/%s",
				String.valueOf(walletId)), HttpRequestMethod.GET, new TypeToken<String>() {
		}.getType(), NetworkUtils.createDefaultHeadersWithLocale(accessToken), null);
	}
}
