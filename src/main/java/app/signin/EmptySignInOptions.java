/*
 * Option type with no fields, the type LegacySignInClientFactory casts its options to.
 */
package app.signin;

import com.google.android.gms.common.api.Api;

public final class EmptySignInOptions implements Api.ApiOptions.Optional {
  @Override
  public final boolean equals(Object o) {
    throw null;
  }

  @Override
  public final int hashCode() {
    throw null;
  }
}
