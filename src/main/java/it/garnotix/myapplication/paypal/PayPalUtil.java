/*
 * Builds the JavaScript that renders a PayPal checkout button into the page element with id
 * paypal-button-container. The script wires two handlers: a click posts amount, account and device
 * data to a create endpoint and hands the returned payment id to the button, and buyer approval
 * posts the PayPal payment and payer ids to an execute endpoint. One version is a format template
 * filled from a String array by getJavascript. The other is a fixed script with literal values,
 * returned unchanged by getNonParametrizedJavascript.
 */
package it.garnotix.myapplication.paypal;

class PayPalUtil {

    /**
     * Positional template for String.format. The specifiers are %1$s env, %2$s locale, %3$s
     * accountId, %4$s mobileUid, %5$s amount, %6$s bearer token, %7$s the name of a page object,
     * %8$s create URL and %9$s execute URL. Values are pasted verbatim: %3$s and %5$s sit
     * unquoted, so they must already be valid JS expressions such as numbers, and %4$s sits inside
     * double quotes. Some pieces have no \n, so several statements share one script line; their
     * semicolons and braces keep it valid.
     */
    private static final String javascript = "paypal.Button.render({\n" +
            "                     env: '%1$s', // sandbox | production\n" +
            "                     \n" +
            "                     // Show the buyer a 'Pay Now' button in the checkout flow\n" +
            "                     commit: true,\n" +
            "                     \n" +
            "                     style: {\n" +
            "                        size: 'responsive'\n" +
            "                     },\n" +
            "                     \n" +
            "                     locale: '%2$s',\n" +
            "                     \n" +
            "                     // payment() is called when the button is clicked\n" +
            "                     payment: function() {\n" +
            "                        // Set up a url on your server to create the payment\n" +
            "                        var CREATE_URL = '%8$s';\n" +
            "                        var createCallData = {\n" +
            "                        amount: %5$s,\n" +
            "                        accountId: %3$s,\n" +
            "                        mobileUid: \"%4$s\"\n" +
            "                        };\n" +
            "                        var createCallJson = JSON.stringify(createCallData)\n" +
            "                        var headerParameters = {\n" +
            "                            \"Authorization\": \"Bearer %6$s\",\n" +
            "                            \"Content-Type\": \"application/json\"\n" +
            "                        }\n" +
            "                     \n" +
            "                        // Make a call to your server to set up the payment\n" +
            "                        return paypal.request.post(CREATE_URL, null, { headers : headerParameters, body: createCallJson })\n" +
            "                        .then(function(res) {\n" +
            "                           if (res.status == \"OK\") {" +
            "                               return res.paymentId;\n" +
            "                           } else {" +
            "                               %7$s.responseCreatePayment(res.status);" +
            "                           }" +
            "                         }, function(error) {" +
            "                               %7$s.errorCreatePayment(error.message);" +
            "                         }" +
            "                        );\n" +
            "                     },\n" +
            "                     \n" +
            "                     // onAuthorize() is called when the buyer approves the payment\n" +
            "                     onAuthorize: function(data, actions) {\n" +
            "                        // Set up a url on your server to execute the payment\n" +
            "                        var EXECUTE_URL = '%9$s';\n" +
            "                     \n" +
            "                        // Set up the data you need to pass to your server\n" +
            "                        var paymentParametersData = {\n" +
            "                            payPalId: data.paymentID,\n" +
            "                            payerId: data.payerID,\n" +
            "                            accountId: %3$s,\n" +
            "                            mobileUid: \"%4$s\"\n" +
            "                        };\n" +
            "                        var paymentParametersJson = JSON.stringify(paymentParametersData)\n" +
            "                     \n" +
            "                        var headerParameters = {\n" +
            "                            \"Authorization\": \"Bearer %6$s\",\n" +
            "                        \"Content-Type\": \"application/json\"\n" +
            "                        }\n" +
            "                     \n" +
            "                        return paypal.request.post(EXECUTE_URL, null, { headers : headerParameters, body: paymentParametersJson})\n" +
            "                            .then(function (res) {\n" +
            "                                   var stringRes = JSON.stringify(res);" +
            "                                   %7$s.responseExecutePayment(stringRes);" +
            "                            }, function(error) {" +
            "                                    %7$s.errorExecutePayment(error.message);" +
            "                            });\n" +
            "                     }\n" +
            "                }, '#paypal-button-container');\n";

    /**
     * Same button script with every value written in: sandbox env, it_IT locale, fixed amount,
     * accountId and mobileUid, and fixed header text. Unlike the template, the create handler
     * returns res.paymentId without checking res.status. The execute handler ignores the response,
     * and no page object receives callbacks.
     */
    private static final String nonParametrizedJavascript = "paypal.Button.render({\n" +
            "                     env: 'sandbox', // sandbox | production\n" +
            "                     \n" +
            "                     // Show the buyer a 'Pay Now' button in the checkout flow\n" +
            "                     commit: true,\n" +
            "                     \n" +
            "                     style: {\n" +
            "                        size: 'responsive'\n" +
            "                     },\n" +
            "                     \n" +
            "                     locale: 'it_IT',\n" +
            "                     \n" +
            "                     // payment() is called when the button is clicked\n" +
            "                     payment: function() {\n" +
            "                        // Set up a url on your server to create the payment\n" +
            "                        var CREATE_URL = 'https://staging.backend.example/braintree/v1/paypal/payment/create';\n" +
            "                        var createCallData = {\n" +
            "                        amount: 100,\n" +
            "                        accountId: 394,\n" +
            "                        mobileUid: \"C527FC28-96F9-4761-B34D-E6F02826C8B1\"\n" +
            "                        };\n" +
            "                        var createCallJson = JSON.stringify(createCallData)\n" +
            "                        var headerParameters = {\n" +
            "                            \"Authorization\": \"Bearer YOUR_ACCESS_TOKEN\",\n" +
            "                            \"Content-Type\": \"application/json\"\n" +
            "                        }\n" +
            "                     \n" +
            "                        // Make a call to your server to set up the payment\n" +
            "                        return paypal.request.post(CREATE_URL, null, { headers : headerParameters, body: createCallJson })\n" +
            "                        .then(function(res) {\n" +
            "                           return res.paymentId;\n" +
            "                           });\n" +
            "                     },\n" +
            "                     \n" +
            "                     // onAuthorize() is called when the buyer approves the payment\n" +
            "                     onAuthorize: function(data, actions) {\n" +
            "                        // Set up a url on your server to execute the payment\n" +
            "                        var EXECUTE_URL = 'https://staging.backend.example/braintree/v1/paypal/payment/execute';\n" +
            "                     \n" +
            "                        // Set up the data you need to pass to your server\n" +
            "                        var paymentParametersData = {\n" +
            "                            payPalId: data.paymentID,\n" +
            "                            payerId: data.payerID,\n" +
            "                            accountId: 394,\n" +
            "                            mobileUid: \"C527FC28-96F9-4761-B34D-E6F02826C8B1\"\n" +
            "                        };\n" +
            "                        var paymentParametersJson = JSON.stringify(paymentParametersData)\n" +
            "                     \n" +
            "                        var headerParameters = {\n" +
            "                            \"Authorization\": \"Bearer YOUR_ACCESS_TOKEN\",\n" +
            "                        \"Content-Type\": \"application/json\"\n" +
            "                        }\n" +
            "                     \n" +
            "                        // Make a call to your server to execute the payment\n" +
            "                        return paypal.request.post(EXECUTE_URL, null, { headers : headerParameters, body: paymentParametersJson})\n" +
            "                            .then(function (res) {\n" +
            "                                  //window.alert('Payment Complete!');\n" +
            "                            });\n" +
            "                     }\n" +
            "                }, '#paypal-button-container');\n";

    /**
     * Casting to Object[] passes the array itself as the varargs array, so params[0] fills %1$s,
     * params[1] fills %2$s and so on. For example, params[0] = "sandbox" yields env: 'sandbox'.
     * Fewer than nine elements makes String.format throw, extra elements are ignored, and a null
     * element is written as null.
     */
    static String getJavascript(String[] params) {
        return String.format(javascript, (Object[]) params);
    }

    /**
     * Returns the fixed script as-is. It is never passed through String.format.
     */
    static String getNonParametrizedJavascript() {
        return nonParametrizedJavascript;
    }
}
