package security.config;

import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.crypto.tink.proto.RegistryConfig;
import com.google.crypto.tink.signature.SignatureConfig;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;

import java.security.GeneralSecurityException;

/** Convenience methods for Tink configs. */
public final class TinkConfigs {
  /**
   * Merges the hybrid and signature 1.0.0 configs into one collection titled "TINK_1_0_0", so callers
   * can take both through a single value.
   */
  @Deprecated public static final RegistryConfig V1_0_0_CONFIG =
      RegistryConfig.newBuilder()
          .mergeFrom(HybridConfig.TINK_1_0_0)
          .mergeFrom(SignatureConfig.TINK_1_0_0)
          .setConfigName("TINK_1_0_0")
          .build();

  @Deprecated public static final RegistryConfig V1_1_0_CONFIG =
      RegistryConfig.newBuilder()
          .mergeFrom(HybridConfig.TINK_1_1_0)
          .mergeFrom(SignatureConfig.TINK_1_1_0)
          .mergeFrom(DeterministicAeadConfig.TINK_1_1_0)
          .mergeFrom(StreamingAeadConfig.TINK_1_1_0)
          .setConfigName("TINK_1_1_0")
          .build();

  /**
   * The current collection merges all four configs in a fixed order: hybrid, signature,
   * deterministic AEAD, then streaming AEAD.
   */
  public static final RegistryConfig TINK_CONFIG =
      RegistryConfig.newBuilder()
          .mergeFrom(HybridConfig.LATEST)
          .mergeFrom(SignatureConfig.LATEST)
          .mergeFrom(DeterministicAeadConfig.LATEST)
          .mergeFrom(StreamingAeadConfig.LATEST)
          .setConfigName("TINK")
          .build();

  /** Registers the deterministic AEAD, hybrid and signature configs. */
  public static void registerAll() throws GeneralSecurityException {
    // Registration stops at the first call that throws, so a failure leaves the configs after it
    // unregistered.
    DeterministicAeadConfig.register();
    HybridConfig.register();
    SignatureConfig.register();
  }
}
