package io.lorlato.engine;

/** Engine identification. */
public final class EngineInfo {
    private EngineInfo() {}

    /** Engine version from the package's implementation version, with a fixed fallback. */
    public static String version() {
        String v = EngineInfo.class.getPackage().getImplementationVersion();
        // Used when the package carries no implementation version, for example when run from
        // unpacked classes.
        return v != null ? v : "0.1.8";
    }

    /** Protocol version reported by the engine. */
    public static String protocolVersion() {
        return "1.0";
    }
}
