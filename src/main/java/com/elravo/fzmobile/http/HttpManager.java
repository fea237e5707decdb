package com.elravo.fzmobile.http;

import android.text.TextUtils;

import com.elravo.fzmobile.net.HttpResult;
import com.elravo.fzmobile.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h1>
 * Sends http requests.
 * </h1>
 * Singleton class that allow to send POST and GET http requests.
 **/
public class HttpManager {
    /**
     * All async requests and execute() share these four threads. Further tasks wait in the pool's
     * queue.
     */
    private final static int THREAD_COUNT = 4;
    final private Logger logger = Logger.getLogger("HttpManager");
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private volatile static HttpManager instance = null;
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);
    private HttpManager() {}

    /**
     * Method for accessing the singleton instance.
     *
     * @return HttpManager
     */
    public static HttpManager getInstance(){
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (HttpManager.instance == null) {
            synchronized (HttpManager.class) {
                if (HttpManager.instance == null)
                    HttpManager.instance = new HttpManager();
            }
        }
        return HttpManager.instance;
    }

    /**
     * Synchronous GET that reads the whole body into a string and always disconnects before
     * returning.
     */
    private HttpResponse fetchGet(String url, List<NameValue> params, HeaderList headers) throws IOException {
        if(url == null){
            throw new NullPointerException("url must not be null");
        }

        HttpURLConnection connection = null;

        try {
            // Parameters are UTF-8 form-encoded and appended after a "?" whatever url already
            // contains. For example, ("q", "a b") becomes "q=a+b".
            if(params != null && params.size() > 0){
                StringBuilder paramString = new StringBuilder();
                for(int i = 0; i < params.size(); ++i){
                    NameValue param = params.get(i);

                    // Null entries write no pair. A null name or value makes URLEncoder.encode
                    // throw NullPointerException, which is logged as unexpected and rethrown
                    // below.
                    if(param != null){
                        paramString.append(URLEncoder.encode(param.getName(),"utf-8"))
                                .append("=")
                                .append(URLEncoder.encode(param.getValue(),"utf-8"));
                    }
                    if(i < params.size()){
                        paramString.append("&");
                    }
                }
                url = url + "?" + paramString.toString();
            }

            connection = (HttpURLConnection) (new URL(url)).openConnection();

            // Caller headers with an empty name or value are dropped. Accept-Charset is set
            // afterwards, so it replaces any caller value for that name.
            if(headers != null && headers.size() > 0)
                for(Header header : headers.toList())
                    if(header != null && !TextUtils.isEmpty(header.getName()) && !TextUtils.isEmpty(header.getValue()))
                        connection.setRequestProperty(header.getName(), header.getValue());

            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestMethod("GET");

            logger.fine(MessageFormat.format("HttpGet loading url: {0}", url));

            HttpResponse response = new HttpResponse();
            // Any 2xx counts as OK. Content type is kept only for OK responses.
            response.code = connection.getResponseCode();
            response.contentLength = connection.getContentLength();
            response.stream = null;
            if(response.code >= 200 && response.code < 300){
                response.status = HttpStatus.OK;
                response.contentType = connection.getContentType();
            } else {
                response.status = HttpStatus.HTTP_ERROR;
                response.contentType = null;
            }
            // Any 2xx reads getInputStream. Every other code reads getErrorStream, which
            // HttpURLConnection returns as null when there is no error body.
            response.body = StreamUtils.readString(response.status == HttpStatus.OK ? connection.getInputStream() : connection.getErrorStream());
            // Callers never see a null body.
            if(response.body == null){
                response.body = "";
            }

            return response;
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } finally {
            // Safe to disconnect here because the body has already been read in full.
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * Synchronous POST. The body is written as-is. With a null body no output stream is opened, so
     * nothing is sent after the headers.
     */
    private HttpResponse fetchPost(String url, byte[] body, HeaderList headers) throws IOException {
        if(url == null){
            throw new NullPointerException("url must not be null");
        }

        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called below.
            connection.setDoOutput(true);
            if(headers != null && headers.size() > 0)
                for(Header header : headers.toList())
                    if(header != null && !TextUtils.isEmpty(header.getName()) && !TextUtils.isEmpty(header.getValue()))
                        connection.setRequestProperty(header.getName(), header.getValue());

            connection.setRequestProperty("Accept-Charset", "UTF-8");
            // Set after the caller headers, so it replaces any caller Content-Type.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            logger.fine(MessageFormat.format("HttpPost loading url: {0}", url));

            if(body != null){
                os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            HttpResponse response = new HttpResponse();

            response.code = connection.getResponseCode();
            response.contentLength = connection.getContentLength();
            if(response.code >= 200 && response.code < 300){
                response.status = HttpStatus.OK;
                response.contentType = connection.getContentType();
            } else {
                response.status = HttpStatus.HTTP_ERROR;
                response.contentType = null;
            }
            response.stream = null;
            response.body = StreamUtils.readString(response.status == HttpStatus.OK ? connection.getInputStream() : connection.getErrorStream());
            if(response.body == null){
                response.body = "";
            }

            return response;
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpPost IoException {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpPost Unexpected Exception {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } finally {
            // Covers the case where write threw before the stream was closed above.
            if(os != null){
                os.close();
            }

            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on a pool thread, so the callback is invoked on that thread. If onSuccess itself throws
     * a RuntimeException, it is caught below and onFailure is called as well.
     */
    private void fetchGetCallback(String url, ResponseCallback callback, List<NameValue> params, HeaderList headers){
        HttpResponse response = new HttpResponse();
        try{
            response = fetchGet(url, params, headers);
            if(response.status == HttpStatus.OK){
                callback.onSuccess(response);
            } else {
                callback.onFailure(response);
            }
        } catch (IOException e) {
            response.status = HttpStatus.NETWORK_ERROR;
            callback.onFailure(response);
        } catch (RuntimeException e) {
            response.status = HttpStatus.UNEXPECTED_ERROR;
            callback.onFailure(response);
        }
    }

    /**
     * Same contract as fetchGetCallback, for POST.
     */
    private void fetchPostCallback(String url, ResponseCallback callback, byte[] body, HeaderList headers){
        HttpResponse response = new HttpResponse();
        try{
            response = fetchPost(url, body, headers);
            if(response.status == HttpStatus.OK){
                callback.onSuccess(response);
            } else {
                callback.onFailure(response);
            }
        } catch (IOException e) {
            response.status = HttpStatus.NETWORK_ERROR;
            callback.onFailure(response);
        } catch (RuntimeException e) {
            response.status = HttpStatus.UNEXPECTED_ERROR;
            callback.onFailure(response);
        }
    }

    /**
     * Unlike fetchGet, a 2xx response leaves the connection open. The caller owns response.stream
     * and must close it to disconnect.
     */
    private HttpResponse loadGet(String url, List<NameValue> params, HeaderList headers) throws IOException {
        if(url == null){
            throw new NullPointerException("url must not be null");
        }

        HttpURLConnection connection;
        try {
            if(params != null && params.size() > 0){
                StringBuilder paramString = new StringBuilder();
                for(int i = 0; i < params.size(); ++i){
                    NameValue param = params.get(i);

                    if(param != null){
                        paramString.append(URLEncoder.encode(param.getName(),"utf-8") + "=" + URLEncoder.encode(param.getValue(),"utf-8"));
                    }
                    if(i < params.size()){
                        paramString.append("&");
                    }
                }
                url = url + "?" + paramString.toString();
            }

            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setRequestMethod("GET");
            if(headers != null && headers.size() > 0)
                for(Header header : headers.toList())
                    if(header != null && !TextUtils.isEmpty(header.getName()) && !TextUtils.isEmpty(header.getValue()))
                        connection.setRequestProperty(header.getName(), header.getValue());
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            logger.fine(MessageFormat.format("HttpGet loading url: {0}", url));
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpLoad IoException {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpLoad Unexpected Exception {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        }

        // getResponseCode is outside the try above, so an IOException here reaches the caller
        // without being logged.
        HttpResponse response = new HttpResponse();
        response.code = connection.getResponseCode();
        if(response.code >= 200 && response.code < 300){
            response.status = HttpStatus.OK;
            response.contentType = connection.getContentType();
            response.contentLength = connection.getContentLength();
            // On success the content is only in the stream, never in body.
            response.body = "";
            // The connection stays open until the caller closes the stream
            response.stream = new BufferedInputStream(connection.getInputStream(), 5000){
                @Override
                public void close() throws IOException {
                    connection.disconnect();
                }
            };
        } else {
            response.status = HttpStatus.HTTP_ERROR;
            response.contentType = null;
            response.stream = null;
            // Error bodies are read in full, so stream is null whenever status is HTTP_ERROR.
            response.body = StreamUtils.readString(connection.getErrorStream());
            if(response.body == null){
                response.body = "";
            }
        }

        return response;
    }

    /**
     * Sends no extra headers. On success the callback receives an open stream and must close it.
     */
    private void loadGetCallback(String url, ResponseCallback callback, List<NameValue> params){
        HttpResponse response = new HttpResponse();
        try{
            response = loadGet(url, params, null);
            if(response.status == HttpStatus.OK){
                callback.onSuccess(response);
            } else {
                callback.onFailure(response);
            }
        } catch (IOException e) {
            response.status = HttpStatus.NETWORK_ERROR;
            callback.onFailure(response);
        } catch (RuntimeException e) {
            response.status = HttpStatus.UNEXPECTED_ERROR;
            callback.onFailure(response);
        }
    }

    /**
     * Initiates an HTTP GET on a URL.
     *
     * @param url the URL to fetch
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     */
    public HttpResponse get(String url) throws IOException, HttpException {
        // A non-2xx response becomes an HttpException carrying the response. Network errors arrive
        // as IOException.
        HttpResponse response = fetchGet(url, null, null);

        if(response.status == HttpStatus.HTTP_ERROR){
            throw new HttpException(response);
        }

        return response;
    }

    /**
     * Initiates an HTTP GET on a URL.
     *
     * @param url      the URL to fetch
     * @param params   Query parameters
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     */
    public HttpResponse get(String url, List<NameValue> params) throws IOException, HttpException {
        HttpResponse response = fetchGet(url, params, null);

        if(response.status == HttpStatus.HTTP_ERROR){
            throw new HttpException(response);
        }

        return response;
    }

    /**
     * Initiates an HTTP GET on a URL.
     *
     * @param url      the URL to fetch
     * @param params   Query parameters
     * @param headers Http headers
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     */
    public HttpResponse get(String url, List<NameValue> params, HeaderList headers) throws IOException, HttpException {
        HttpResponse response = fetchGet(url, params, headers);

        if(response.status == HttpStatus.HTTP_ERROR){
            throw new HttpException(response);
        }

        return response;
    }

    /**
     * Initiates an HTTP POST on a URL.
     *
     * @param url      the URL to fetch
     * @param postData Post data (Byte Representation)
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     * @throws HttpException if there is a http error
     */
    public HttpResponse post(String url, byte[] postData) throws IOException, HttpException {
        // Delegates with no extra headers.
        return post(url, postData, null);
    }

    /**
     * Initiates an HTTP POST on a URL.
     *
     * @param url      the URL to fetch
     * @param postData Post data (Byte Representation)
     * @param headers Http headers
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     * @throws HttpException if there is a http error
     */
    public HttpResponse post(String url, byte[] postData, HeaderList headers) throws IOException, HttpException {
        HttpResponse response = fetchPost(url, postData, headers);

        if(response.status == HttpStatus.HTTP_ERROR){
            throw new HttpException(response);
        }

        return response;
    }

    /**
     * Run asynchronous task
     * @param runnable Asynchronous task to run
     */
    public void execute(Runnable runnable){
        // Shares the four request threads, so a long task delays queued HTTP calls.
        executor.execute(runnable);
    }

    /**
     * Initiates an HTTP GET on a URL, asynchronous.
     *
     * @param url      the URL to fetch
     * @param callback Upon completion, method onSuccess or onFailure will be called, accordingly.
     */
    public void getAsync(final String url, final ResponseCallback callback) {
        // Returns at once. The outcome is reported only through the callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchGetCallback(url, callback, null, null);
            }
        });
    }

    /**
     * Initiates an HTTP GET on a URL, asynchronous.
     *
     * @param url      the URL to fetch
     * @param callback Upon completion, method onSuccess or onFailure will be called, accordingly.
     * @param params   Query parameters
     */
    public void getAsync(final String url, final ResponseCallback callback, final List<NameValue> params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchGetCallback(url, callback, params, null);
            }
        });
    }

    /**
     * Initiates an HTTP GET on a URL, asynchronous.
     *
     * @param url      the URL to fetch
     * @param callback Upon completion, method onSuccess or onFailure will be called, accordingly.
     * @param params   Query parameters
     * @param headers HTTP headers
     */
    public void getAsync(final String url, final ResponseCallback callback, final List<NameValue> params, final HeaderList headers) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchGetCallback(url, callback, params, headers);
            }
        });
    }

    /**
     * Initiates an HTTP POST on a URL, asynchronous.
     *
     * @param url      the URL to fetch
     * @param callback Upon completion, method onSuccess or onFailure will be called, accordingly.
     * @param postData Post data (Byte Representation)
     * @param headers Http headers
     */
    public void postAsync(final String url, final ResponseCallback callback, final byte[] postData, final HeaderList headers) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchPostCallback(url, callback, postData, headers);
            }
        });
    }

    /**
     * Initiates an HTTP GET on a URL; a successful response body is left open as a stream.
     *
     * @param url the URL to fetch
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     */
    public HttpResponse load(String url) throws IOException, HttpException {
        // The caller must close response.stream on success.
        return load(url, null);
    }

    /**
     * Initiates an HTTP GET on a URL; a successful response body is left open as a stream.
     *
     * @param url      the URL to fetch
     * @param params   Query parameters
     * @return HttpResponse object containing the response to the HTTP request
     * @throws IOException   if there is a network error
     */
    public HttpResponse load(String url, List<NameValue> params) throws IOException, HttpException {
        // Same error mapping as get, but a successful body is left as an open stream.
        HttpResponse response = loadGet(url, params, null);

        if(response.status == HttpStatus.HTTP_ERROR){
            throw new HttpException(response);
        }

        return response;
    }

    /**
     * Initiates an HTTP GET on a URL, asynchronous; a successful response body is left open as a stream.
     *
     * @param url      the URL to fetch
     * @param callback Upon completion, method onSuccess or onFailure will be called, accordingly.
     */
    public void loadAsync(final String url, final ResponseCallback callback) {
        // Returns at once. A successful callback owns the open stream.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadGetCallback(url, callback, null);
            }
        });
    }

    /**
     * Initiates an HTTP GET on a URL, asynchronous; a successful response body is left open as a stream.
     *
     * @param url      the URL to fetch
     * @param callback Upon completion, method onSuccess or onFailure will be called, accordingly.
     * @param params   Query parameters
     */
    public void loadAsync(final String url, final ResponseCallback callback, final List<NameValue> params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadGetCallback(url, callback, params);
            }
        });
    }

    /**
     * GET whose successful body is left open (see load), with the content type reduced to its
     * mime type.
     */
    public HttpResult openStream(String url) throws IOException, HttpException {
        HttpResponse response = load(url);
        HttpResult result = new HttpResult();
        result.stream = response.stream;
        result.mimeType = response.contentType == null ? "application/octet-stream" : response.contentType.split(";")[0].trim();
        result.contentLength = response.contentLength;
        return result;
    }

    /**
     * POST with no body and no extra headers.
     */
    public HttpResponse post(String url) throws IOException, HttpException {
        return post(url, null, null);
    }
}
