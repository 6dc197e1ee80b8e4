package com.calvotor.thinkfromhere;

import androidx.core.content.FileProvider;

/**
 * Provides a content URI for the downloaded update APK.
 */
public final class UpdateFileProvider extends FileProvider {
}
