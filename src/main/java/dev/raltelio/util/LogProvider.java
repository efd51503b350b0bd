/*
 * FileProvider subclass with no members; all behavior is inherited from FileProvider.
 */
package dev.raltelio.util;

import androidx.core.content.FileProvider;

public final class LogProvider extends FileProvider {
}
