/*
 * The two-way outcome of a login: a token string, or a plain error.
 */
package com.elravo.fzmobile.facebook;

/**
 * Result of a Facebook authorization: the access token, or an error (also a cancel).
 */
public interface FacebookCallback {

    void onSuccess(String token);

    void onError();
}
