package eu.ixtetro.NativeMedAbbrevRU;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
