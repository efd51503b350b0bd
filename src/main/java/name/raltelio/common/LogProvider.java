/*
 * FileProvider with nothing added, under its own class name.
 */
package name.raltelio.common;

import androidx.core.content.FileProvider;

public final class LogProvider extends FileProvider {}
