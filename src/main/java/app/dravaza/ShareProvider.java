package app.dravaza;

import androidx.core.content.FileProvider;

/*
 * Content provider through which files are shared with other apps.
 */
public final class ShareProvider extends FileProvider {}
