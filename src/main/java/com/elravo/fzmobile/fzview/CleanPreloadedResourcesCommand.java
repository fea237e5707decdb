/*
 * Lists the top-level entries of the ResourceCache directory, deletes each one and answers an
 * optional callback.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.cache.ResourceCache;

import java.io.File;

/**
 * cleanPreloaded [callback?]: deletes the overlay's cached files; the callback gets whether all
 * were deleted.
 */
public final class CleanPreloadedResourcesCommand extends JsCommand {

	@Override
	protected void executeCommand() {
		boolean result = true;
		File cacheDir = ResourceCache.getCacheFile(getContext(), null);
		File[] files = cacheDir == null ? null : cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// &= does not short-circuit, so every file is still tried after one fails. With no
				// directory or no files the result stays true.
				result &= file.delete();
			}
		}
		if (getArgCount() > 0) {
			callbackBoolean(result, 0);
		}
	}
}
