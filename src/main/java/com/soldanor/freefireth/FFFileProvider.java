/*
 * Extends the AndroidX FileProvider with no added code, so the app has its own provider class.
 */
package com.soldanor.freefireth;

public class FFFileProvider extends androidx.core.content.FileProvider {}
