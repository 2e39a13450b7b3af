package modules.base.lib.core.http;

/**
 * The business API's environment: the base URL every app request is built on. It starts from the
 * setting {@code mh.api.baseUrl} (a system property; by default this machine) and is replaced when
 * the splash picks the fastest line.
 */
public final class ApiEnvironment {
    public static final String BASE_URL_SETTING = "mh.api.baseUrl";

    public volatile String baseUrl = System.getProperty(BASE_URL_SETTING, "http://127.0.0.1:8090");

    private ApiEnvironment() {
    }

    /** The base URL, as request URLs start with it. */
    public String describe() {
        return baseUrl;
    }

    public static final class Holder {
        public static final ApiEnvironment INSTANCE = new ApiEnvironment();

        private Holder() {
        }
    }
}
