/*
 * Holds one request for the stats worker: the signed query from MelneNorStatRequestBuilder, GET or
 * POST, an optional body and two flags. Being Serializable with a fixed serialVersionUID lets a
 * failed request be stored and read back later.
 */
package com.elravo.gistat2;

import java.io.IOException;
import java.io.Serializable;

/**
 * One request to the worker server: the signed path and query, the method and, for POST, the body.
 * Kept in MelneNorStatRequestStorage when sending fails; requests compare by identity.
 */
public final class MelneNorStatRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum MelneNorStatRequestMethod {GET, POST}

	public String RequestString;
	public MelneNorStatRequestMethod Method;
	public byte[] PostData = null;
	public boolean StorageOnFail;
	public boolean RunInTheBackground;

	public MelneNorStatRequest(String pRequestString, boolean pStorageOnFail, boolean pRunInTheBackground) {
		// The three-argument form always makes a GET with no body.
		this(MelneNorStatRequestMethod.GET, pRequestString, pStorageOnFail, pRunInTheBackground);
	}

	public MelneNorStatRequest(MelneNorStatRequestMethod pMethod, String pRequestString, boolean pStorageOnFail, boolean pRunInTheBackground) {
		Method = pMethod;
		RequestString = pRequestString;
		StorageOnFail = pStorageOnFail;
		RunInTheBackground = pRunInTheBackground;
	}

	public void setPostData(byte[] pPostData) throws IOException {
		PostData = pPostData;
	}

	public void setPostData(String pPostData) throws IOException {
		// A string body is encoded as UTF-8, and null clears the body.
		setPostData(pPostData == null ? null : pPostData.getBytes("UTF-8"));
	}
}
