/*
 * Empty FileProvider subclass; every behavior comes from androidx FileProvider.
 */
package com.vellavo.vellavo;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
