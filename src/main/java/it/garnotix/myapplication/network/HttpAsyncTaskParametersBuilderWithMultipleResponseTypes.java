/*
 * Supplies the parameters that doInBackground builds through getHttpAsyncTaskParameters.
 */
package it.garnotix.myapplication.network;

public interface HttpAsyncTaskParametersBuilderWithMultipleResponseTypes {
	BaseHttpAsyncTaskParametersWithMultipleResponseTypes getHttpAsyncTaskParameters();
}
