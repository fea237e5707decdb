/*
 * Holds the overlay's built-in assets as string constants and hands them out through static
 * getters. Nothing is computed or cached, so every caller gets the same constant.
 */
package com.elravo.fzmobile;

/**
 * Assets built into the overlay: the page's favicon, the embedded page bundle and the page shown
 * on Android versions the overlay does not support.
 */
public final class BundleAssets {

    /** 16x16 PNG */
    private static final String FAVICON =
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGNQSDhAEmIY1TCqYfhqAAB/t0AQz57WYAAAAABJRU5ErkJggg==";

    /**
     * No bundle is built into this build: the zip is empty, so ResourceCache loads the page from
     * the host.
     */
    private static final String EMBEDDED_BUNDLE = "";

    /**
     * Both buttons run the same closeOverlay command through the page's FzClient bridge. The JSON
     * is written with &quot; entities because it sits inside a double-quoted onclick attribute.
     */
    private static final String STUB_PAGE =
            "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
            + "<body style=\"background:#000;color:#fff;text-align:center\">"
            + "<p>ERROR_MESSAGE</p>"
            + "<button onclick=\"FzClient.command('{&quot;method&quot;:&quot;closeOverlay&quot;,&quot;params&quot;:[]}')\">OK_MESSAGE</button> "
            + "<button onclick=\"FzClient.command('{&quot;method&quot;:&quot;closeOverlay&quot;,&quot;params&quot;:[]}')\">BACK_TO_GAME</button>"
            + "</body></html>";

    /**
     * Private because the class has only static members and is never meant to be instantiated.
     */
    private BundleAssets() {
    }

    public static String getFaviconBase64() {
        return FAVICON;
    }

    /**
     * @return base64 of a zip whose first entry is a "bundle v1.0" stream
     */
    public static String getEmbeddedBundleBase64() {
        return EMBEDDED_BUNDLE;
    }

    /**
     * @return HTML with the placeholders BACK_TO_GAME, ERROR_MESSAGE and OK_MESSAGE
     */
    public static String getStubPage() {
        return STUB_PAGE;
    }
}
