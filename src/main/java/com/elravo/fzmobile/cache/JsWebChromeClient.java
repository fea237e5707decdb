/*
 * Writes each JavaScript console message to a logger at FINE level as source, line and text, and
 * on API levels below 19 answers app-cache quota requests by granting twice the space needed.
 */
package com.elravo.fzmobile.cache;

import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
class JsWebChromeClient extends WebChromeClient
{
    private final Logger logger;

    public JsWebChromeClient(WebViewAdapter webView)
    {
        logger = Logger.getLogger("JSWebChromeClient");

        // The adapter is only checked for null and is not kept.
        if (null == webView)
        {
            throw new NullPointerException("webView must not be null");
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        String message =
                MessageFormat.format("[WebChromeMessage] {0}:{1} {2}", consoleMessage.sourceId(),
                        consoleMessage.lineNumber(), consoleMessage.message());

        logger.log(Level.FINE, message);

        // Returns whatever the default implementation gives, so logging does not change how the
        // message is handled.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater)
    {
        // On API 19 and above the quota updater is never called. Below that, a request needing
        // 5000 bytes is granted a quota of 10000.
        if (Build.VERSION.SDK_INT < 19)
        {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
    }
}
