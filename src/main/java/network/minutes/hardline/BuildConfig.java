package network.minutes.hardline;

public final class BuildConfig {
    public static final String APPLICATION_ID = "network.minutes.hardline";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean QA_HOOKS = false;
    public static final boolean QA_SHOTS = false;
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "0.9.39-telrpc";
}
