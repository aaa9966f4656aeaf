package app.signin;

import api.Api;

public final class EmptySignInOptions implements Api.Options {
  /**
   * Both methods throw, so instances cannot be compared or used as hash keys.
   */
  @Override
  public final boolean equals(Object o) {
    throw null;
  }

  @Override
  public final int hashCode() {
    throw null;
  }
}
