package security.config;

import added.AddedConfig;

import app.messages.Collection2;

import base.BaseConfig;

import extended.ExtendedConfig;

import supplement.SupplementConfig;

import java.security.GeneralSecurityException;

/** Convenience methods for Tink configs. */
public final class TinkConfigs {
  /**
   * Merges the base and extended 1.0.0 configs into one collection titled "TINK_1_0_0", so callers
   * can take both through a single value.
   */
  @Deprecated public static final Collection2 V1_0_0_CONFIG =
      Collection2.newBuilder()
          .mergeFrom(BaseConfig.V1_0_0_CONFIG)
          .mergeFrom(ExtendedConfig.V1_0_0_CONFIG)
          .setTitle("TINK_1_0_0")
          .build();

  @Deprecated public static final Collection2 V1_1_0_CONFIG =
      Collection2.newBuilder()
          .mergeFrom(BaseConfig.V1_1_0_CONFIG)
          .mergeFrom(ExtendedConfig.V1_1_0_CONFIG)
          .mergeFrom(AddedConfig.V1_1_0_CONFIG)
          .mergeFrom(SupplementConfig.V1_1_0_CONFIG)
          .setTitle("TINK_1_1_0")
          .build();

  /**
   * The current collection merges all four configs in a fixed order: base, extended, added, then
   * supplement.
   */
  public static final Collection2 TINK_CONFIG =
      Collection2.newBuilder()
          .mergeFrom(BaseConfig.TINK_CONFIG)
          .mergeFrom(ExtendedConfig.TINK_CONFIG)
          .mergeFrom(AddedConfig.TINK_CONFIG)
          .mergeFrom(SupplementConfig.TINK_CONFIG)
          .setTitle("TINK")
          .build();

  /** Registers the added, base and extended configs. */
  public static void registerAll() throws GeneralSecurityException {
    // Registration stops at the first call that throws, so a failure leaves the configs after it
    // unregistered.
    AddedConfig.register();
    BaseConfig.register();
    ExtendedConfig.register();
  }
}
