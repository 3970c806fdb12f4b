/*
 * Adds nothing to androidx FileProvider; every behaviour comes from the parent class.
 */
package it.garnotix.myapplication.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
