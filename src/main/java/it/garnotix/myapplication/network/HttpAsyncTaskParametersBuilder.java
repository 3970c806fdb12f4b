/*
 * Declares a source of BaseHttpAsyncTaskParameters, built only when requested.
 */
package it.garnotix.myapplication.network;

public interface HttpAsyncTaskParametersBuilder {
	BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters();
}
