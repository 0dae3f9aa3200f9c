/*
 * A FileProvider subclass with no added behaviour, giving the provider its own class name.
 */
package com.gallalio.android.BlueSPP;

import androidx.core.content.FileProvider;

public class GdtFileProvider extends FileProvider {
}
