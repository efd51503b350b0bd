/*
 * A checked exception that carries an integer error code along with its message.
 */
package app.ads;

import androidx.annotation.NonNull;

public final class AdException extends Exception {

  private final int errorCode;

  public AdException(@NonNull String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public final int getErrorCode() {
    return this.errorCode;
  }
}
