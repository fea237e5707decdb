/*
 * Caches web resources on disk and serves them back as WebResourceResponse objects through
 * interceptRequest. Files are filled either by downloading one resource or by unpacking a bundle
 * file, which is downloaded or embedded as a Base64 zip. Each cache file holds a 16-byte MD5 of
 * the content, a one-byte encryption flag, a zero-terminated MIME type and then the content, and
 * text types are AES-encrypted under a key built from the URL. One semaphore with
 * Integer.MAX_VALUE permits coordinates everything: reads and downloads take one permit, while
 * applying a bundle or clearing the directory takes all of them, so those run only when no cached
 * stream is open. The permit for a served response is released when the returned stream is closed,
 * and that stream checks the MD5 at end of data.
 */
package com.elravo.fzmobile.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.webkit.WebResourceResponse;

import com.elravo.fzmobile.BundleAssets;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.ValueHolder;
import com.elravo.fzmobile.utils.StreamUtils;
import com.elravo.fzmobile.http.HttpException;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.net.HttpResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static-only holder; the private constructor throws, so all state lives in the static fields
 * below and is shared by every caller in the process.
 */
public class ResourceCache {

    /**
     * Size limit applied by evictOldFiles, and only to files whose name has no SEPARATOR, that is,
     * files without a version suffix.
     */
    private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024; //5 Mb
    private static final String CACHE_DIR_NAME = "fzcache";
    /**
     * Suffix of the sibling file that unpackBundle writes when the target already exists; the
     * existing copy stays readable until the temp file is renamed over it.
     */
    private static final String TEMP_SUFFIX = "~tmp";
    /**
     * Taken first by applyBundleAsync as a busy marker. After that, Integer.MAX_VALUE -
     * BUSY_PERMITS = 1073741821 permits remain, which is fewer than BUSY_PERMITS, so a second
     * applyBundleAsync fails its tryAcquire at once while single-permit readers still get through.
     */
    private static final int BUSY_PERMITS = 1073741826;
    /**
     * Joins the hex hash of the path to the version or type tag in a cache file name;
     * deleteOldVersions and evictOldFiles both split on it.
     */
    private static final String SEPARATOR = "_";

    /**
     * When false, interceptRequest returns null for every request and applyBundleAsync reports an
     * error.
     */
    private static boolean enabled = true;

    /**
     * Matches URLs under a /gic4/ segment that end in name.tag.ext, for example
     * ".../gic4/app/main.abc123.js": group 1 is ".../gic4/app/main", group 2 is "abc123", group 3
     * is ".js".
     */
    private static final Pattern GIC_URL_PATTERN =
            Pattern.compile("(.+/gic4/.+)\\.(\\w+)(\\.\\w+)$");

    private static final Logger LOG = Logger.getLogger("JSWebCacher");

    /**
     * Content of these MIME types is stored AES-encrypted; downloadToFile also encrypts
     * application/octet-stream, but unpackBundle does not.
     */
    private static final List<String> HTML_MIME_TYPES = Arrays.asList("text/html", "application/x-javascript", "text/css");

    /**
     * Request paths that getCacheFile refuses, so such requests always go to the network.
     */
    private static final List<String> EXCLUDED_PATHS = Arrays.asList("/rpc2");

    /**
     * Readers and downloads take 1 permit. Bundle application and clearDirectory take all
     * Integer.MAX_VALUE permits, so they wait until every open cached stream is closed and keep
     * new readers out while they run.
     */
    private static final Semaphore LOCK = new Semaphore(Integer.MAX_VALUE);

    private ResourceCache() {
        throw new UnsupportedOperationException("Only static class");
    }

 /**
  * Returns a cached response for the URI, or null to let the WebView load it itself. Null is
  * returned when the cache is disabled, below API 11, when the lock is busy, for excluded paths
  * and when a download fails. On a miss for the index URL, the embedded bundle is unpacked first.
  * Any other miss is downloaded into the cache before it is served.
  */
 @TargetApi(11)
    public static WebResourceResponse interceptRequest(Context context, Uri uri, final CompletionCallback callback) {
        WebResourceResponse resourceResponse = null;

        if (!enabled || Build.VERSION.SDK_INT < 11) {
            return null;
        }

        // The favicon is always answered from the Base64 asset and never touches the cache or the
        // lock.
        if ("/favicon.ico".equals(uri.getPath())) {
            return new WebResourceResponse("image/png", "UTF-8",
                    new Base64InputStream(
                            new ByteArrayInputStream(
                                    BundleAssets.getFaviconBase64().getBytes()),
                            Base64.DEFAULT));
        }

        // Fails when a bundle is being applied or the directory is being cleared, because those
        // hold every permit.
        if (!LOCK.tryAcquire()) {
            return null;
        }

        File cacheFile = getCacheFile(context, uri);

        if (cacheFile == null) {
            LOCK.release();
            return null;
        }

        if (!cacheFile.exists() || !cacheFile.canRead()) {
            // The index page is served from the embedded bundle on first run before any download
            // is tried.
            if (Constants.INIT_INDEX_URL.equals(uri.getPath())) {

               // The single permit held here must be given back first, because applyEmbeddedBundle
               // waits for all permits and would otherwise wait on this thread forever.
               LOCK.release();

                try {
                    applyEmbeddedBundle(context, uri);

                    if (!cacheFile.exists() || !cacheFile.canRead()) {
                        throw new IOException("Built-in bundle does not contain index file");
                    }

                    // A permit is needed again before reading; if another writer got in meanwhile,
                    // null is returned and the WebView loads the page itself.
                    if (LOCK.tryAcquire()) {
                        resourceResponse = readCachedResponse(cacheFile, uri, callback);
                    }

                    return resourceResponse;
                } catch (IOException e) {
                    LOG.log(Level.SEVERE, "Failed to unpack built-in bundle. Load from server", e);
                    // The download below runs with one permit held, so the permit has to be taken
                    // again after the failed unpack.
                    if (!LOCK.tryAcquire()) {
                        return resourceResponse;
                    }
                }
            }
            try {
                downloadToFile(cacheFile, uri, null);
            } catch (HttpException | IOException e) {
                LOG.log(Level.SEVERE, "Failed to load resource " + uri + " due to error", e);
                LOCK.release();
                return resourceResponse;
            }

            // A freshly downloaded versioned file makes its older siblings with the same hash
            // prefix obsolete.
            deleteOldVersions(cacheFile);
        }

        resourceResponse = readCachedResponse(cacheFile, uri, callback);

        // A file that exists but cannot be opened as a response is treated as corruption, and the
        // whole directory is wiped in the background.
        if (resourceResponse == null && cacheFile.exists()) {
            clearDirectory(cacheFile.getParentFile(), callback);
        }

        return resourceResponse;
    }

    /**
     * Opens a cache file and wraps it in a stream that checks the MD5 when the data runs out. On
     * success the caller's permit passes to the returned stream and is released on its first
     * close. On every failure the permit is released here and null is returned.
     */
    @TargetApi(11)
    private static WebResourceResponse readCachedResponse(final File cacheFile, Uri uri, final CompletionCallback callback) {
        ByteArrayOutputStream mimeBuilder = new ByteArrayOutputStream();
        InputStream inputStream;
        WebResourceResponse resourceResponse = null;
        byte []header = new byte[16];
        try {
            // Touching the file makes evictOldFiles treat it as recently used, since eviction
            // deletes the oldest lastModified first.
            cacheFile.setLastModified(System.currentTimeMillis());
            inputStream = new FileInputStream(cacheFile);

            // File layout: 16-byte MD5 of the content, encryption flag, mime type ending with 0, content
            inputStream.read(header, 0, 16);

            // The flag byte is stored in the clear; the MIME type and the content that follow are
            // read through the cipher when the flag is set.
            if (inputStream.read() != 0) {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(uri), "AES"));
                inputStream = new CipherInputStream(inputStream, cipher);
            }

            int b;
            // Stops at the zero terminator or at end of stream; the terminator itself is consumed.
            while ((b = inputStream.read()) > 0) {
                mimeBuilder.write(b);
            }

            String mimeType = mimeBuilder.toString("UTF-8");

            // The digest starts after the MIME type, matching the writers, which attach their
            // DigestOutputStream only after writing the type and its terminator.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            if (messageDigest == null) {
                inputStream.close();
                throw new NoSuchAlgorithmException();
            }

            DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest){
                private boolean closed = false;
                private CompletionCallback completionCallback = callback;

                // Runs once, on the first end-of-stream: it finalizes the digest, turns digesting
                // off and drops the digest so later reads skip the check. A mismatch with the
                // stored header wipes the cache directory; the bytes already read are still
                // delivered.
                private int verifyChecksum(int readBytes) throws IOException {

                    if (readBytes < 0 && getMessageDigest() != null) {
                        byte [] result = getMessageDigest().digest();
                        on(false);
                        setMessageDigest(null);
                        if (!Arrays.equals(header, result)) {
                            LOG.log(Level.SEVERE, "MD5 sym is wrong for file " + cacheFile.getAbsolutePath());
                            clearDirectory(cacheFile.getParentFile(), completionCallback);
                        }
                    }

                    return readBytes;
                }

                @Override
                public void close() throws IOException {
                    if (!closed) {
                        LOCK.release();
                        closed = true;
                    }

                    super.close();
                }

                @Override
                public int read() throws IOException {
                    int ret = -1;
                    try {
                        // A cipher or I/O failure is reported as end of stream (-1), so the
                        // consumer sees a short body, and the directory is wiped.
                        ret = super.read();
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "Cipher exception for file " + cacheFile.getAbsolutePath(), e);
                        clearDirectory(cacheFile.getParentFile(), completionCallback);
                    }
                    return verifyChecksum(ret);
                }

                @Override
                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                    int ret = -1;

                    try {
                        ret = super.read(buffer, byteOffset, byteCount);
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "Cipher exception for file " + cacheFile.getAbsolutePath(), e);
                        clearDirectory(cacheFile.getParentFile(), completionCallback);
                    }

                    return verifyChecksum(ret);
                }
            };

            resourceResponse = new WebResourceResponse(mimeType, "UTF-8", digestInputStream);

            return resourceResponse;
        } catch (NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, "AES not available for this device", e);
        } catch (NoSuchPaddingException e) {
            LOG.log(Level.SEVERE, "Cache file is wrong " + cacheFile.getAbsolutePath(), e);
        } catch (InvalidKeyException e) {
            LOG.log(Level.SEVERE, "Key is wrong for uri " + uri, e);
        } catch (FileNotFoundException e) {
            LOG.log(Level.SEVERE, "Cache file not found " + cacheFile.getAbsolutePath(), e);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Cache file I/O error " + cacheFile.getAbsolutePath(), e);
        } finally {
            try {
                mimeBuilder.close();
            } catch (IOException e) { /* Ignore */ }
        }

        LOCK.release();

        return null;
    }

    /**
     * Maps a URI to its cache file, or returns the cache directory itself when uri is null. Query
     * and fragment are dropped, and the file name is the hex hashCode of the remaining URL, plus
     * "_" and a tag taken from a /gic4/ versioned name or "idx" for the index page. For example,
     * ".../gic4/app/main.abc123.js" becomes hash(".../gic4/app/main.js") + "_abc123", so every
     * version of one resource shares a name prefix. Returns null for excluded paths, for a null
     * context or when the directory cannot be made.
     */
    public static File getCacheFile(Context context, Uri uri) {
        String path = null;
        String type = null;

        if (uri != null) {
            if (EXCLUDED_PATHS.contains(uri.getPath())) {
                return null;
            }

            path = uri.toString().split("[#?]")[0];

            Matcher m = GIC_URL_PATTERN.matcher(path);

            if (m.matches()) {
                path = m.group(1) + m.group(3);
                type = m.group(2);
            }
            if (Constants.INIT_INDEX_URL.equals(uri.getPath())) {
                type = "idx";
            }
        }

        String extStorage = Environment.getExternalStorageState();
        File cacheRoot = null;
        if (context != null) {
            // Prefers external cache storage when it is mounted and falls back to internal cache
            // storage otherwise.
            if (extStorage.equals(Environment.MEDIA_MOUNTED))
                cacheRoot = context.getExternalCacheDir();
            else
                cacheRoot = context.getCacheDir();

            File cacheDir = new File(cacheRoot, CACHE_DIR_NAME);

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            if (cacheDir.isDirectory()) {
                if (uri == null) {
                    return cacheDir;
                } else  {
                    // String.hashCode collisions are possible, so two different URLs can map to
                    // the same file.
                    String fileName = Integer.toHexString(path.hashCode());

                    if (!TextUtils.isEmpty(type)) {
                        fileName += SEPARATOR + type;
                    }

                    return new File(cacheDir, fileName);
                }
            }
        }

        return null;
    }

    /**
     * Reads bytes up to a zero byte or end of stream and decodes them as UTF-8. It returns null
     * when nothing was read, which callers use to detect the end of a bundle.
     */
    private static String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int b;

        do {
            b = inputStream.read();
            if (b > 0) {
                byteArrayOutputStream.write(b);
            }
        } while (b > 0);

        return byteArrayOutputStream.size() > 0 ? byteArrayOutputStream.toString("UTF-8") : null;
    }

    /**
     * Deletes files without a version tag, oldest lastModified first, until their total size is at
     * most MAX_CACHE_SIZE. Example: 6 MiB of such files with a 1.5 MiB oldest file leaves 4.5 MiB
     * after one deletion, and the loop stops. Files with a tag are not counted and are never
     * deleted here.
     */
    static void evictOldFiles(Context context) {
        File cacheDir = getCacheFile(context, null);

        if (cacheDir != null && cacheDir.isDirectory()) {
            final ValueHolder<Long> size = new ValueHolder<>((long) 0);
            try {
                File[] cacheFileList = cacheDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // The filter sums the sizes as a side effect while listing, so size holds
                        // the total of exactly the returned files.
                        if (!filename.contains(SEPARATOR)) {
                            size.set(size.get() + new File(dir, filename).length());
                            return true;
                        }

                        return false;
                    }
                });

                if (cacheFileList != null && size.get() > MAX_CACHE_SIZE) {
                    Arrays.sort(cacheFileList, new Comparator<File>() {
                        public int compareByModified(File o1, File o2) {
                            long m1 = o1.lastModified();
                            long m2 = o2.lastModified();

                            return (m1 == m2) ? 0 : (m1 > m2) ? 1 : -1;
                        }

                        @Override
                        public int compare(File f1, File f2) {
                            return compareByModified(f1, f2);
                        }
                    });

                   for (File file : cacheFileList) {
                        size.set(size.get() - file.length());
                        file.delete();
                        if (size.get() <= MAX_CACHE_SIZE) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to delete old cache due to exception " + e.getMessage(), e);
            }
        }
    }

    /**
     * Receives the result of applyBundleAsync; onSuccess is called on the worker thread.
     */
    public interface BundleCallback {
        void onSuccess();
        void onError(IOException e);
    }

    /**
     * Unpacks a downloaded bundle file, found at the cache file of uri, on a new single-thread
     * executor. The busy permits are taken here, synchronously, so a concurrent second call fails
     * at once. The worker waits for the remaining permits and therefore for all open cached
     * streams. The bundle file is deleted afterwards, whether unpacking succeeded or failed.
     */
    public static void applyBundleAsync(final Context context,
                                               final Uri uri,
                                               final BundleCallback callback) {
        if (!enabled) {
            if (callback != null) {
                callback.onError(new IOException("Cache is disabled"));
            }
            return;
        }

        if (uri == null) {
            if (callback != null) {
                callback.onError(new IOException("Uri is empty"));
            }
            return;
        }

        if (!LOCK.tryAcquire(BUSY_PERMITS)) {
            if (callback != null) {
                callback.onError(new IOException("Other bundle is already applying"));
            }
            return;
        }

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    applyBundle();
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            public void applyBundle() throws IOException{
                ArrayList<File> cachedFiles = new ArrayList<>();

                try {
                    // Blocks until every reader has closed its stream. Together with BUSY_PERMITS
                    // this holds all Integer.MAX_VALUE permits.
                    LOCK.acquire(Integer.MAX_VALUE - BUSY_PERMITS);
                } catch (InterruptedException e) {
                    LOCK.release(BUSY_PERMITS);
                    throw new IOException("Can't lock semaphore for aplying bundle", e);                }

                LOG.log(Level.FINE, "Apply new bundle");

                // The whole semaphore is held until the unpacked files are in place
                int permitsToRelease = Integer.MAX_VALUE;

                InputStream inputStream = null;

                File cacheFile = getCacheFile(context, uri);

                if (cacheFile == null) {
                    // These early exits come before the try block, so each must release all
                    // permits itself.
                    LOCK.release(Integer.MAX_VALUE);
                    throw new IOException("Cache file can't be created for this type of uri");
                }

                if (!cacheFile.exists()) {
                    LOCK.release(Integer.MAX_VALUE);
                    throw new IOException("Bundle file doesn't exists for this uri");
                }

                if (!cacheFile.canRead()) {
                    LOCK.release(Integer.MAX_VALUE);
                    throw new IOException("Bundle file can't read");
                }

                cacheFile.setLastModified(System.currentTimeMillis());

                byte [] header = new byte[16];

                ArrayList<File> oldVersionFiles;

                try {
                    inputStream = new FileInputStream(cacheFile);

                    inputStream.read(header,0, 16);

                    // The bundle file uses the same layout as a cached resource: MD5 header, flag,
                    // MIME type, then the content read through the cipher when the flag is set.
                    if (inputStream.read() != 0) {
                        Cipher cipher = Cipher.getInstance("AES");
                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(uri), "AES"));
                        inputStream = new CipherInputStream(inputStream, cipher);
                    }

                    // Skips the stored MIME type; only the bytes after its terminator are the
                    // bundle data.
                    while (inputStream.read() > 0) {
                    }

                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                    if (messageDigest != null && header.length > 0) {
                        inputStream = new DigestInputStream(inputStream, messageDigest);
                    }

                    // unpackBundle reads through the digest stream, so after it returns the digest
                    // covers exactly the bundle bytes it consumed.
                    cachedFiles = unpackBundle(context, inputStream, uri);

                    if (inputStream instanceof DigestInputStream) {
                        // On a checksum mismatch every unpacked file is deleted before failing, so
                        // no unverified data stays in the cache.
                        if (!Arrays.equals(header, ((DigestInputStream) inputStream).getMessageDigest().digest())) {
                            for (File file : cachedFiles) {
                                file.delete();
                            }
                            cachedFiles.clear();
                            throw new IOException("MD5 sym is wrong for bundle " + cacheFile.getAbsolutePath());
                        }
                    }

                    oldVersionFiles = new ArrayList<>();

                    // Files written as "~tmp" siblings replace their originals only now, after the
                    // checksum has passed.
                    for (File file : cachedFiles) {
                        if (file.getName().endsWith(TEMP_SUFFIX)) {
                            File originalFile = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - TEMP_SUFFIX.length()));
                            originalFile.delete();
                            file.renameTo(originalFile);
                            oldVersionFiles.add(originalFile);
                        } else {
                            oldVersionFiles.add(file);
                        }
                    }

                    cachedFiles.clear();

                    oldVersionFiles.clear();

                    // Readers may resume as soon as the files are in place, while the busy permits
                    // stay held until the bundle file is removed in finally.
                    LOCK.release(Integer.MAX_VALUE - BUSY_PERMITS);
                    permitsToRelease = BUSY_PERMITS;

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException("AES not available for this device");
                } catch (NoSuchPaddingException e) {
                    throw new IOException("Padding is wrong in file " + cacheFile.getAbsolutePath());
                } catch (InvalidKeyException e) {
                    throw new IOException("Key is wrong for path " + uri.getPath());
                } catch (IOException e) {
                    LOG.log(Level.SEVERE, "Error on parsing bundle: " + e.getMessage(), e);
                    throw e;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            LOG.log(Level.SEVERE, "Failed to close stream on apply bundle", e);
                        } finally {
                            // The bundle file is removed on every path once it has been opened.
                            cacheFile.delete();
                            LOCK.release(permitsToRelease);
                        }
                    } else {
                        cacheFile.delete();
                        LOCK.release(permitsToRelease);
                    }
                }

                for (File file : oldVersionFiles) {
                    deleteOldVersions(file);
                }
            }
        });
    }

    /**
     * Makes sure the resource for uri is in the cache, downloading it with progress reports when
     * missing. It then removes older versions. Throws immediately instead of waiting when a bundle
     * or a clear holds the lock. The permit is always released.
     */
    public static void fetchToCache(final Context context, Uri uri, ProgressCallback progressCallback) throws IOException, HttpException {
        if (!LOCK.tryAcquire()) {
            throw new IOException("Bundle is aplying at this moment");
        }

        try {
            File cacheFile = getCacheFile(context, uri);

            if (cacheFile == null) {
                throw new IOException("Can't create cache file or URI not supported");
            }

            if (!cacheFile.exists() || !cacheFile.canRead()) {
                downloadToFile(cacheFile, uri, progressCallback);
            }

            deleteOldVersions(cacheFile);
        } catch (Exception e) {
            throw e;
        } finally {
            LOCK.release();
        }
    }

    public interface ProgressCallback {
        void onProgress(int percent);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Streams the HTTP response into cacheFile in the cache layout. A 16-byte zero placeholder is
     * written first and overwritten with the MD5 once the file is closed. The stream chain is
     * file, then cipher when encrypting, then the progress wrapper, then the digest. The digest
     * therefore hashes the plain content only, never the flag or the MIME type. An I/O failure
     * deletes the partial file and is rethrown; crypto setup errors are only logged.
     */
    @SuppressLint("TrulyRandom")
    @TargetApi(11)
    private static void downloadToFile(final File cacheFile, Uri uri, final ProgressCallback progressCallback) throws IOException, HttpException {
        String mimeType;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        byte [] header = new byte[16];

        try {
            HttpResult response = HttpManager.getInstance().openStream(uri.toString());

            inputStream = response.stream;
            mimeType = response.mimeType;

            outputStream = new FileOutputStream(cacheFile);

            outputStream.write(header);

            // The flag goes out before the cipher is attached, so it stays readable, while the
            // MIME type written next is encrypted.
            if (HTML_MIME_TYPES.contains(mimeType) || mimeType.equals("application/octet-stream")) {
                outputStream.write(1);

                SecretKeySpec key = new SecretKeySpec(deriveKey(uri), "AES");

                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                outputStream = new CipherOutputStream(outputStream, cipher);
            } else {
                outputStream.write(0);
            }

            outputStream.write(mimeType.getBytes(Charset.forName("UTF-8")));
            outputStream.write(0);

            // Progress is reported only when the server gave a positive content length, since the
            // percentage is based on it.
            if (progressCallback != null && response.contentLength > 0) {
                outputStream = new StreamUtils.ProgressOutputStream(outputStream, response.contentLength) {
                    @Override
                    public void onProgress(int progress) {
                        progressCallback.onProgress(progress);
                    }
                };
            }

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (messageDigest != null) {
                outputStream = new DigestOutputStream(outputStream, messageDigest);
            }

            StreamUtils.copy(inputStream, outputStream);

            outputStream.flush();
        } catch (NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, "AES not available for this device", e);
        } catch (NoSuchPaddingException e) {
            LOG.log(Level.SEVERE, "Padding is wrong in file " + cacheFile.getAbsolutePath(), e);
        } catch (InvalidKeyException e) {
            LOG.log(Level.SEVERE, "Key is wrong for uri " + uri, e);
        } catch (IOException e) {
            // A partly written file would be served as the cached resource next time
            cacheFile.delete();
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { /* Ignore */ }
            }


            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { /* Ignore */ }
            }
        }

        // The MD5 of the content goes into the 16-byte header
        if (outputStream != null && outputStream instanceof DigestOutputStream) {
            try {
                RandomAccessFile accessFile = new RandomAccessFile(cacheFile, "rw");
                accessFile.write(((DigestOutputStream) outputStream).getMessageDigest().digest());
                accessFile.close();
            } catch (FileNotFoundException e) {
                LOG.log(Level.SEVERE, "Cache file not found " + cacheFile.getAbsolutePath(), e);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Cache file I/O error " + cacheFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Takes effect for later calls to interceptRequest and applyBundleAsync; operations already
     * running are not affected.
     */
    public static void setEnabled(boolean enabled) {
        ResourceCache.enabled = enabled;
    }

    /**
     * Parses the bundle format: the ASCII prefix "bundle v", a zero-terminated version that must
     * parse as 1.0, then entries until an empty path. Each entry is path\0, mime\0, a 4-byte
     * big-endian size (00 00 04 10 gives 1040), then that many bytes. Every entry is written as
     * its own cache file under the URL made by swapping the bundle's path for the entry path. Any
     * IOException deletes all files written so far before it is rethrown.
     */
    @SuppressLint("TrulyRandom")
    private static ArrayList<File> unpackBundle(Context context, InputStream stream, Uri bundleUri) throws IOException {
        ArrayList<File> cachedFiles = new ArrayList<>();

        String strPrefix = "bundle v";
        byte [] prefix = strPrefix.getBytes(Charset.forName("UTF-8"));

        for (byte b : prefix) {
            int bt = stream.read();
            if (b != bt) {
                throw new IOException("Bundle format not supported");
            }
        }

        String version = readString(stream);

        // Both a missing version and any other number are rejected; a version string that is not a
        // number throws NumberFormatException.
        if (version == null || Float.parseFloat(version) != (float) 1.0) {
            throw new IOException("Bundle version " + version + " not supported");
        }

        while(true) {
            try {
                String path = readString(stream);

                if (path == null) {
                    break;
                }

                String mimeType = readString(stream);

                if (TextUtils.isEmpty(mimeType)) {
                    throw new IOException("Bad format: mime type is empty");
                }

                int fileSize = 0;

                for (int i = 0; i < 4; ++i) {
                    int b = stream.read();
                    if (b < 0) {
                        throw new IOException("Bad format: element filesize is wrong");
                    }
                    fileSize <<= 8;
                    fileSize += b;
                }

                Uri uri = Uri.parse(bundleUri.toString().split("[#?]")[0].replaceFirst(bundleUri.getPath(), path));

                File cacheFile = getCacheFile(context, uri);

                if (cacheFile == null) {
                    throw new IOException("Can't create cache file or URI not supported");
                }

                OutputStream outputStream = null;

                try {
                    // An existing file might be open in a reader, so the new content goes to a
                    // "~tmp" sibling, which the caller renames after verification.
                    if (cacheFile.exists()){
                        File tempFile = new File(cacheFile.getPath() + TEMP_SUFFIX);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        cacheFile = tempFile;
                    }

                    cacheFile.createNewFile();

                    outputStream = new FileOutputStream(cacheFile);

                    byte [] header = new byte[16];

                    outputStream.write(header);
                    // Only HTML_MIME_TYPES are encrypted here; application/octet-stream entries
                    // are stored in the clear, and readers handle both through the flag byte.
                    if (HTML_MIME_TYPES.contains(mimeType)) {
                        outputStream.write(1);
                        SecretKeySpec key = new SecretKeySpec(deriveKey(uri), "AES");
                        Cipher cipher = Cipher.getInstance("AES");
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        outputStream = new CipherOutputStream(outputStream, cipher);
                    } else {
                        outputStream.write(0);
                    }

                    outputStream.write(mimeType.getBytes(Charset.forName("UTF-8")));
                    outputStream.write(0);

                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    if (messageDigest != null) {
                        outputStream = new DigestOutputStream(outputStream, messageDigest);
                    }

                    byte [] buffer = new byte[1024];
                    int read;

                    // Copies at most fileSize bytes, so the next entry header starts right after
                    // this entry. A truncated stream ends the copy early without an error.
                    while (fileSize > 0) {
                        read = stream.read(buffer, 0, Math.min(fileSize, 1024));
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                        fileSize -= read;
                    }

                    outputStream.flush();
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException("AES not available for this device");
                } catch (NoSuchPaddingException e) {
                    throw new IOException("Padding is wrong in file " + cacheFile == null ? "[null]" : cacheFile.getAbsolutePath());
                } catch (InvalidKeyException e) {
                    throw new IOException("Key is wrong for path " + path);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) { }
                    }
                }

                if (outputStream != null && outputStream instanceof DigestOutputStream) {
                    try {
                        // The MD5 goes into the header of the file actually written, which is the
                        // "~tmp" sibling when one was used.
                        RandomAccessFile accessFile = new RandomAccessFile(cacheFile, "rw");
                        accessFile.write(((DigestOutputStream) outputStream).getMessageDigest().digest());
                        accessFile.close();
                    } catch (FileNotFoundException e) {
                        LOG.log(Level.SEVERE, "Cache file not found " + cacheFile.getAbsolutePath(), e);
                    } catch (IOException e) {
                        LOG.log(Level.SEVERE, "Cache file I/O error " + cacheFile.getAbsolutePath(), e);
                        throw e;
                    }
                }

                cachedFiles.add(cacheFile);
            } catch (IOException e) {
                for (File file : cachedFiles) {
                    file.delete();
                }

                throw e;
            }
        }

        return cachedFiles;
    }

    /**
     * Unpacks the bundle stored as Base64 zip in BundleAssets, taking every permit first, so no
     * other lock holder may be held by the calling thread. Only the first zip entry is read. After
     * the temp files are renamed, "currentBundle" is saved as "embedded". On failure the written
     * files are deleted and the exception is rethrown; the permits are always released.
     */
    private static void applyEmbeddedBundle(Context context, Uri bundleUri) throws IOException {
        ZipInputStream zipInputStream = null;
        ArrayList<File> cachedFiles = new ArrayList<>();
        ArrayList<File> oldVersionFiles;

        try {
            LOCK.acquire(Integer.MAX_VALUE);
        } catch (InterruptedException e) {
            throw new IOException("Can't lock semaphore for aplying bundle", e);
        }

        LOG.log(Level.FINE, "Apply embedded bundle");

        try {
            zipInputStream = new ZipInputStream(
                    new Base64InputStream(
                        new ByteArrayInputStream(
                                BundleAssets.getEmbeddedBundleBase64().getBytes()),
                    Base64.DEFAULT));

            ZipEntry entry = zipInputStream.getNextEntry();

            if (entry == null) {
                throw new IOException("Built-in bundle not found in archive");
            }

            cachedFiles = unpackBundle(context, zipInputStream, bundleUri);

            oldVersionFiles = new ArrayList<>();

            for (File file : cachedFiles) {
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    File originalFile = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - TEMP_SUFFIX.length()));
                    originalFile.delete();
                    file.renameTo(originalFile);
                    oldVersionFiles.add(originalFile);
                } else {
                    oldVersionFiles.add(file);
                }
            }

            cachedFiles.clear();

            oldVersionFiles.clear();

            StreamUtils.savePreference(context, "currentBundle", "embedded");

        } catch (IOException e) {
            for (File file : cachedFiles) {
                file.delete();
            }
            throw e;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                } finally {
                    LOCK.release(Integer.MAX_VALUE);
                }
            } else {
                LOCK.release(Integer.MAX_VALUE);
            }
        }

        for (File file : oldVersionFiles) {
            deleteOldVersions(file);
        }
    }

    /**
     * Deletes siblings whose name shares the prefix up to the last "_". For example,
     * "1a2b3c_abc123" removes "1a2b3c_def456" and keeps itself. Names without "_" are left alone
     * because they carry no version.
     */
    private static void deleteOldVersions(final File cacheFile) {
        File parent = cacheFile.getParentFile();
        String fileName = cacheFile.getName();

        if (!fileName.contains(SEPARATOR)) {
            return;
        }

        final String prefix = fileName.substring(0, fileName.lastIndexOf(SEPARATOR) + 1);

        if (parent != null && parent.isDirectory()) {
            try {
               File[] files = parent.listFiles(new FilenameFilter() {
                   @Override
                   public boolean accept(File dir, String filename) {
                       return  filename.startsWith(prefix) && !filename.equals(cacheFile.getName());
                   }
               });

                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to delete old versions of cache due to exception " + e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes every file in cacheDir and then the directory, on a new thread that first waits for
     * all permits. It is called from inside a reading stream that still holds a permit, so doing
     * this on the calling thread would wait on itself. getCacheFile recreates the directory on
     * next use. callback, if given, runs after the permits are released.
     */
    private static void clearDirectory(final File cacheDir, final CompletionCallback callback) {
        if (!cacheDir.isDirectory()) {
            LOG.log(Level.SEVERE, "Try to fallback storage with folder, that doesn't exists");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOCK.acquire(Integer.MAX_VALUE);
                } catch (InterruptedException e) {
                    LOG.log(Level.SEVERE, "Can't lock semaphore for fallback storage");
                    return;
                }

                LOG.log(Level.INFO, "Fallback IC storage due to currupted files");

                if (cacheDir.isDirectory()) {
                    try {
                        File[] files = cacheDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                file.delete();
                            }
                        }

                        cacheDir.delete();
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Failed to fallback storage due to exception " + e.getMessage(), e);
                    }
                }

                LOCK.release(Integer.MAX_VALUE);

                if (callback != null) {
                    callback.onComplete();
                }
            }
        });

        thread.start();
    }

    private static byte [] deriveKey(Uri uri) {
        String key = uri.toString().split("[#?]")[0];
        byte [] data = new byte[16];
        Arrays.fill(data, (byte) 0 );
        byte[] bytes = (key.length() > 16 ? key.substring(key.length() - 16) : key).getBytes(Charset.forName("UTF-8"));
        System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, 16));

        SecretKeySpec secretKeySpec = new SecretKeySpec(data, "AES");

        return secretKeySpec.getEncoded();
    }
}
