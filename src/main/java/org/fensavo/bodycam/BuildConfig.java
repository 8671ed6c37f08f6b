package org.fensavo.bodycam;

/** What Android's build would generate for this debug build. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
