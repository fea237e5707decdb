package com.elravo.gistat2.log;

/**
 * Receives the library's log messages instead of android.util.Log (MelneNorStat.setLogListener).
 */
public interface CustomLogListener {
	/**
	 * @param pPriority android.util.Log priority (Log.DEBUG or Log.ERROR)
	 * @param pThrowable may be null
	 */
	public void onLog(int pPriority, String pTag, String pMessage, Throwable pThrowable);
}
