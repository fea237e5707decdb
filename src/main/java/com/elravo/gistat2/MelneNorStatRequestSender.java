/*
 * Drains the request storage over HTTP on a low-priority background thread, and also sends single
 * requests either on a new thread or inline. start launches a loop that keeps calling
 * sendFirstRequest. That method sends the head of the storage synchronously through sendRequest
 * and removes it only when the server answers 200. sendRequest puts a failed request back into the
 * storage when its StorageOnFail is set. The volatile mWorkingFlag, shared by start, stop and the
 * loop, is how a run is ended.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Класс реализующий отправку запросов на сервер
 *
 * @hide
 */
public final class MelneNorStatRequestSender {
    /**
     * TAG
     */
    private static final String TAG = MelneNorStatRequestSender.class.getSimpleName();

    /**
     * Максимальное число попыток отправить запрос
     */
    private static final int MAX_SEND_REQUEST_ATTEMPTS_NUMBER = 3;

    /**
     * Число попыток отправить запрос
     */
    private int mAttemptsCount = 0;

    /**
     * Хранилище запросов
     */
    private MelneNorStatRequestStorage mRequestStorage = null;

    /**
     * Поток отправки
     */
    private Thread mSendThread = null;

    /**
     * Работает ли поток. (true - да, false - нет)
     */
    private volatile boolean mWorkingFlag = false;

    /**
     * Конструктор
     * @param pRequestStorage - хранилище запросов
     */
    protected MelneNorStatRequestSender(MelneNorStatRequestStorage pRequestStorage) {
        mRequestStorage = pRequestStorage;
    }

    /**
     * Запускает поток отправки
     */
    protected synchronized boolean start() {
        // Returns true only when this call started a new thread; that needs a storage, a non-empty
        // server URL, at least one stored request and no run already going.
        boolean started = false;

        if ((mRequestStorage != null) && (!MelneNorStat.WORKER_SERVER_URL.isEmpty())) {
            if ((mRequestStorage.size() > 0) && (!mWorkingFlag)) {
                // The counter is reset per run and raised only on failure, so with the <= test
                // below a run ends after four failures in total, even if successes come between
                // them.
                mAttemptsCount = 0;
                mWorkingFlag = true;
                mSendThread = new Thread(new Runnable() {
                    public void run() {
                        while (mWorkingFlag) {
                            // A success removes the head, so the loop moves on to the next
                            // request; a failure leaves the request at the head to be retried.
                            if ((mRequestStorage.size() > 0) && (mAttemptsCount <= MAX_SEND_REQUEST_ATTEMPTS_NUMBER)) {
                                if (!sendFirstRequest()) {
                                    CustomLog.d(TAG, "Unsuccess send request, attempt number " + mAttemptsCount + " from " + MAX_SEND_REQUEST_ATTEMPTS_NUMBER);
                                    mAttemptsCount++;
                                }
                            } else {
                                break;
                            }
                        }
                        // Cleared when the loop ends by itself, so that a later start can launch a
                        // new run.
                        mWorkingFlag = false;
                    }
                });
                mSendThread.setPriority(Thread.MIN_PRIORITY);
                mSendThread.start();
                started = true;
            }
        }

        return started;
    }

    /**
     * Останавливает поток отправки
     */
    protected void stop() {
        // Only clears the flag; the loop exits after the send in progress returns.
        if (mSendThread != null) {
            // Поток не прерывается, а завершается сам после сброса флага
            mWorkingFlag = false;
        }
    }

    /**
     * Отправляет запрос
     *
     * @param pRequest         - запрос
     * @param onSuccessfull    - функция вызываемая в случае удачной отправки запроса на сервер
     * @param onFailed  - функция вызываемая в случае неудачной отправки запроса на сервер
     */
    protected void sendRequest(final MelneNorStatRequest pRequest, Runnable onSuccessfull, Runnable onFailed) {
        final Runnable onSuccessfullRunnable = onSuccessfull;
        final Runnable onFailedRunnable = onFailed;

        Runnable sendRequestRunnable = new Runnable() {
            public void run() {
                URL url;
                HttpURLConnection urlConnection = null;
                int responseCode = -1;
                try {
                    url = new URL(MelneNorStat.WORKER_SERVER_URL + pRequest.RequestString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    CustomLog.d(TAG, "URL: " + url.toString());

                    if (pRequest.Method.equals(MelneNorStatRequest.MelneNorStatRequestMethod.POST)) {
                        if (pRequest.PostData != null) {
                            urlConnection.setDoOutput(true);
                            OutputStream os = urlConnection.getOutputStream();
                            os.write(pRequest.PostData);
                            os.flush();
                        }
                    }

                    // The body is read to its end and discarded; for a status of 400 or above
                    // HttpURLConnection throws from getInputStream, so responseCode stays -1.
                    InputStream is = urlConnection.getInputStream();
                    while (is.read() >= 0) {
                    }
                    responseCode = urlConnection.getResponseCode();
                    if (is != null) is.close();
                } catch (IOException e) {
                    CustomLog.e(MelneNorStat.TAG, null, e);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                    CustomLog.d(TAG, "Request response code is " + responseCode);
                    // Only exactly 200 counts as success; any other code, or -1 after an
                    // exception, takes the failure branch, and exceptions thrown by either
                    // callback are swallowed.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        try {
                            if (onSuccessfullRunnable != null) onSuccessfullRunnable.run();
                        } catch (Exception e) {
                        }
                    } else {
                        if (pRequest.StorageOnFail) {
                            CustomLog.d(TAG, "Request added to storage");
                            // The storage rejects a request that is still queued, such as the head
                            // being drained, so that request is not queued twice.
                            mRequestStorage.add(pRequest);
                        }
                        try {
                            if (onFailedRunnable != null) onFailedRunnable.run();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        // Background requests return at once; otherwise the send and its callbacks finish before
        // this method returns.
        if (pRequest.RunInTheBackground) {
            Thread newThread = new Thread(sendRequestRunnable);
            newThread.setPriority(Thread.MIN_PRIORITY);
            newThread.start();
        } else {
            sendRequestRunnable.run();
        }
    }

    /**
     * Флаг того, удачная ли была попытка отправить первый запрос из хранилища
     */
    private boolean mSendFirstRequestResult;

    /**
     * Пытается отправить первый запрос
     * @return true - если запрос был успешно отправлен, false - если возникли ошибки при отправке запроса
     */
    private boolean sendFirstRequest() {
        final MelneNorStatRequest request = mRequestStorage.element();
        // Forces inline sending, so the success callback has already set the flag when the return
        // below reads it; the head is removed only on success.
        request.RunInTheBackground = false;
        mSendFirstRequestResult = false;
        sendRequest(request, new Runnable() {
            @Override
            public void run() {
                mRequestStorage.remove(request);
                mSendFirstRequestResult = true;
            }
        }, null);
        return mSendFirstRequestResult;
    }

}
