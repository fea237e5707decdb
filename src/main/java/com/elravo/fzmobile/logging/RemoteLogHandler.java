/*
 * A java.util.logging handler that copies each loggable record to Android's log. When remote is
 * true, it also posts the record form-encoded to the log endpoint of the production host. SEVERE
 * and above map to error, WARNING to warn, INFO to info, and everything finer to debug. Remote
 * failures go straight to Android's log rather than through java.util.logging, so a failed post
 * cannot create another record for this handler.
 */
package com.elravo.fzmobile.logging;

import android.content.Context;
import android.util.Log;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResponse;
import com.elravo.fzmobile.http.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Log handler of the overlay's debug mode (TestConfig): writes every record to the system log
 * and, when remote logging is enabled, also sends it to the overlay host's log endpoint.
 */
public class RemoteLogHandler extends Handler {

	static final String LOG_PATH = "/v2/log";

	/**
	 * Fixed at construction; when false, records go only to the system log.
	 */
	private final boolean remote;
	private final String packageName;

	public RemoteLogHandler(boolean remote, Context context) {
		this.remote = remote;
		this.packageName = context.getPackageName();
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		// isLoggable applies this handler's level and filter.
		if (!isLoggable(record)) {
			return;
		}
		String message = getFormatter().formatMessage(record);
		String tag = record.getLoggerName() == null ? "FUNZAY" : record.getLoggerName();
		// For example, CONFIG (700) is below INFO (800) and prints as debug.
		int priority = record.getLevel().intValue() >= Level.SEVERE.intValue() ? Log.ERROR
				: record.getLevel().intValue() >= Level.WARNING.intValue() ? Log.WARN
				: record.getLevel().intValue() >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
		Log.println(priority, tag, record.getThrown() == null ? message : message + '\n' + Log.getStackTraceString(record.getThrown()));
		// HttpManager's own records are not sent: sending them would log again
		if (remote && !"HttpManager".equals(tag)) {
			try {
				String body = "app=" + URLEncoder.encode(packageName, "utf-8")
						+ "&level=" + record.getLevel().getName()
						+ "&logger=" + URLEncoder.encode(tag, "utf-8")
						+ "&message=" + URLEncoder.encode(message == null ? "" : message, "utf-8");
				// The endpoint is always on the production host, whatever host the game uses; a
				// successful post is ignored.
				HttpManager.getInstance().postAsync(Constants.HOST_URI_PRODUCTION.resolve(LOG_PATH).toString(), new ResponseCallback() {
					@Override
					public void onSuccess(HttpResponse response) {
					}

					@Override
					public void onFailure(HttpResponse response) {
						Log.w("JSLOGGER", "Remote log failed: " + response.status);
					}
				}, body.getBytes("utf-8"), null);
			} catch (UnsupportedEncodingException e) {
				Log.w("JSLOGGER", "Remote log failed", e);
			}
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	/**
	 * TestConfig keeps a handler with this name when it installs a new one.
	 */
	@Override
	public String toString() {
		return "JSLOGGER";
	}
}
