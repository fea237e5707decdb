/*
 * Stand-in for the native game core (libmy_country.so), which this repository does not hold.
 * It does no game work: it implements every native method that SDLActivity and SDLMain declare,
 * prints one line "engine: NAME(arg, ...)" per call to stderr, or appends it (flushed) to the file
 * named by the environment variable ENGINE_LOG, so that a run and a test see what the game was told.
 * nativeInit blocks, as the game loop would, until nativeQuit; mcGetParam answers 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quit_cond = PTHREAD_COND_INITIALIZER;
static int quit_requested = 0;

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
    const char *path = getenv("ENGINE_LOG");
    va_list ap;
    pthread_mutex_lock(&lock);
    FILE *f = (path && *path) ? fopen(path, "a") : NULL;
    FILE *out = f ? f : stderr;
    fputs("engine: ", out);
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    fflush(out);
    if (f)
        fclose(f);
    pthread_mutex_unlock(&lock);
}

static char *get_str(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("null");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf ? utf : "");
    if (utf)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void wait_for_quit(void)
{
    pthread_mutex_lock(&lock);
    /* a quit asked for while no game loop ran is not meant for this one */
    quit_requested = 0;
    while (!quit_requested)
        pthread_cond_wait(&quit_cond, &lock);
    quit_requested = 0;
    pthread_mutex_unlock(&lock);
}

static void signal_quit(void)
{
    pthread_mutex_lock(&lock);
    quit_requested = 1;
    pthread_cond_broadcast(&quit_cond);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elravo_mycountry2020_SDLActivity_nativeInit(JNIEnv *env, jclass cls)
{
    engine_log(env, "nativeInit()");
    wait_for_quit();
    return 0;
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_nativeQuit(JNIEnv *env, jclass cls)
{
    engine_log(env, "nativeQuit()");
    signal_quit();
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_nativeRunAudioThread(JNIEnv *env, jclass cls)
{
    engine_log(env, "nativeRunAudioThread()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_nativeExit(JNIEnv *env, jclass cls, jint code)
{
    engine_log(env, "nativeExit(%d)", (int)code);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_onNativeResize(JNIEnv *env, jclass cls, jint x, jint y, jint format)
{
    engine_log(env, "onNativeResize(%d, %d, %d)", (int)x, (int)y, (int)format);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode)
{
    engine_log(env, "onNativeKeyDown(%d)", (int)keycode);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode)
{
    engine_log(env, "onNativeKeyUp(%d)", (int)keycode);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_onNativeTouch(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jfloat p, jint pid)
{
    engine_log(env, "onNativeTouch(%d, %g, %g, %g, %d)", (int)action, (double)x, (double)y, (double)p, (int)pid);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLActivity_onNativeAccel(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    engine_log(env, "onNativeAccel(%g, %g, %g)", (double)x, (double)y, (double)z);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_SetSettingCacheBool(JNIEnv *env, jclass cls, jstring key, jboolean value)
{
    char *s[1] = {0};
    s[0] = get_str(env, key);
    engine_log(env, "SetSettingCacheBool(%s, %d)", s[0], (int)value);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_SetSettingCacheString(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    char *s[2] = {0};
    s[0] = get_str(env, key);
    s[1] = get_str(env, value);
    engine_log(env, "SetSettingCacheString(%s, %s)", s[0], s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_SetSettingCacheInt(JNIEnv *env, jclass cls, jstring key, jint value)
{
    char *s[1] = {0};
    s[0] = get_str(env, key);
    engine_log(env, "SetSettingCacheInt(%s, %d)", s[0], (int)value);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_GotFlagFromServer(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    char *s[2] = {0};
    s[0] = get_str(env, key);
    s[1] = get_str(env, value);
    engine_log(env, "GotFlagFromServer(%s, %s)", s[0], s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_GotUserAndToken(JNIEnv *env, jclass cls, jstring user, jstring token)
{
    char *s[2] = {0};
    s[0] = get_str(env, user);
    s[1] = get_str(env, token);
    engine_log(env, "GotUserAndToken(%s, %s)", s[0], s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_lastSave(JNIEnv *env, jclass cls, jstring name)
{
    char *s[1] = {0};
    s[0] = get_str(env, name);
    engine_log(env, "lastSave(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_applyDesc(JNIEnv *env, jclass cls, jbyteArray data)
{
    engine_log(env, "applyDesc(byte[%d])", (int)(data ? (*env)->GetArrayLength(env, data) : -1));
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_fetchFile(JNIEnv *env, jclass cls, jbyteArray data)
{
    engine_log(env, "fetchFile(byte[%d])", (int)(data ? (*env)->GetArrayLength(env, data) : -1));
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_registerDesc(JNIEnv *env, jclass cls, jbyteArray data)
{
    engine_log(env, "registerDesc(byte[%d])", (int)(data ? (*env)->GetArrayLength(env, data) : -1));
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_startTest(JNIEnv *env, jclass cls, jint testID)
{
    engine_log(env, "startTest(%d)", (int)testID);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcResize(JNIEnv *env, jclass cls, jint width, jint height)
{
    engine_log(env, "mcResize(%d, %d)", (int)width, (int)height);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcLoadedDataOrImage(JNIEnv *env, jclass cls, jint flag_id)
{
    engine_log(env, "mcLoadedDataOrImage(%d)", (int)flag_id);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcClosedPost(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcClosedPost()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcFBGotURL(JNIEnv *env, jclass cls, jstring url)
{
    char *s[1] = {0};
    s[0] = get_str(env, url);
    engine_log(env, "mcFBGotURL(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_FBReauthWithPermissionFinished(JNIEnv *env, jclass cls, jstring nothing, jint result_code)
{
    char *s[1] = {0};
    s[0] = get_str(env, nothing);
    engine_log(env, "FBReauthWithPermissionFinished(%s, %d)", s[0], (int)result_code);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_FBMakeRequestFinished(JNIEnv *env, jclass cls, jstring jsonstring, jint flag_id, jint result_code)
{
    char *s[1] = {0};
    s[0] = get_str(env, jsonstring);
    engine_log(env, "FBMakeRequestFinished(%s, %d, %d)", s[0], (int)flag_id, (int)result_code);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_FBDidSignIn(JNIEnv *env, jclass cls, jint result_code)
{
    engine_log(env, "FBDidSignIn(%d)", (int)result_code);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_FBIntentData(JNIEnv *env, jclass cls, jstring msg)
{
    char *s[1] = {0};
    s[0] = get_str(env, msg);
    engine_log(env, "FBIntentData(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_KakaoResult(JNIEnv *env, jclass cls, jint what, jint retCode, jstring resStr, jstring token)
{
    char *s[2] = {0};
    s[0] = get_str(env, resStr);
    s[1] = get_str(env, token);
    engine_log(env, "KakaoResult(%d, %d, %s, %s)", (int)what, (int)retCode, s[0], s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT jint JNICALL Java_com_elravo_mycountry2020_SDLMain_mcGetParam(JNIEnv *env, jclass cls, jint id)
{
    engine_log(env, "mcGetParam(%d)", (int)id);
    return 0;
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_SetCurrentLoggedUser(JNIEnv *env, jclass cls, jstring user, jint isMain)
{
    char *s[1] = {0};
    s[0] = get_str(env, user);
    engine_log(env, "SetCurrentLoggedUser(%s, %d)", s[0], (int)isMain);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_TWOnResponse(JNIEnv *env, jclass cls, jint rID, jstring response, jint requestStatus)
{
    char *s[1] = {0};
    s[0] = get_str(env, response);
    engine_log(env, "TWOnResponse(%d, %s, %d)", (int)rID, s[0], (int)requestStatus);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_TWDidSignIn(JNIEnv *env, jclass cls, jint result)
{
    engine_log(env, "TWDidSignIn(%d)", (int)result);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_PayedForItem(JNIEnv *env, jclass cls, jstring item, jint session_id, jint val, jstring order_info)
{
    char *s[2] = {0};
    s[0] = get_str(env, item);
    s[1] = get_str(env, order_info);
    engine_log(env, "PayedForItem(%s, %d, %d, %s)", s[0], (int)session_id, (int)val, s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_PayedForItemServerOK(JNIEnv *env, jclass cls, jstring item, jint session_id, jint val, jstring order_info)
{
    char *s[2] = {0};
    s[0] = get_str(env, item);
    s[1] = get_str(env, order_info);
    engine_log(env, "PayedForItemServerOK(%s, %d, %d, %s)", s[0], (int)session_id, (int)val, s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_PayedForItemCancel(JNIEnv *env, jclass cls, jstring item, jint session_id, jint val)
{
    char *s[1] = {0};
    s[0] = get_str(env, item);
    engine_log(env, "PayedForItemCancel(%s, %d, %d)", s[0], (int)session_id, (int)val);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetFriendCount(JNIEnv *env, jclass cls, jint val)
{
    engine_log(env, "mcSetFriendCount(%d)", (int)val);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetFriendStatus(JNIEnv *env, jclass cls, jint cityID, jint userID, jint val)
{
    engine_log(env, "mcSetFriendStatus(%d, %d, %d)", (int)cityID, (int)userID, (int)val);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcLineFriends(JNIEnv *env, jclass cls, jstring friends)
{
    char *s[1] = {0};
    s[0] = get_str(env, friends);
    engine_log(env, "mcLineFriends(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcGotoFriend(JNIEnv *env, jclass cls, jlong UID, jint AID)
{
    engine_log(env, "mcGotoFriend(%lld, %d)", (long long)UID, (int)AID);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcServerValidateRes(JNIEnv *env, jclass cls, jint val, jint buildGUID, jint buildID, jint promoCount, jint currTS)
{
    engine_log(env, "mcServerValidateRes(%d, %d, %d, %d, %d)", (int)val, (int)buildGUID, (int)buildID, (int)promoCount, (int)currTS);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcAddPresent(JNIEnv *env, jclass cls, jint type, jint time)
{
    engine_log(env, "mcAddPresent(%d, %d)", (int)type, (int)time);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetUpgradeState(JNIEnv *env, jclass cls, jint type)
{
    engine_log(env, "mcSetUpgradeState(%d)", (int)type);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcAddAction(JNIEnv *env, jclass cls, jint action, jint value, jstring data)
{
    char *s[1] = {0};
    s[0] = get_str(env, data);
    engine_log(env, "mcAddAction(%d, %d, %s)", (int)action, (int)value, s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcAddAttr(JNIEnv *env, jclass cls, jint type, jint id, jint value, jstring key, jstring data)
{
    char *s[2] = {0};
    s[0] = get_str(env, key);
    s[1] = get_str(env, data);
    engine_log(env, "mcAddAttr(%d, %d, %d, %s, %s)", (int)type, (int)id, (int)value, s[0], s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcAskToSaveOnline(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcAskToSaveOnline()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcBlessesSetBless(JNIEnv *env, jclass cls, jint cityID, jint buildID, jint low, jint high)
{
    engine_log(env, "mcBlessesSetBless(%d, %d, %d, %d)", (int)cityID, (int)buildID, (int)low, (int)high);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcBlessesSetCount(JNIEnv *env, jclass cls, jint count)
{
    engine_log(env, "mcBlessesSetCount(%d)", (int)count);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcFyberVideoAward(JNIEnv *env, jclass cls, jint amount)
{
    engine_log(env, "mcFyberVideoAward(%d)", (int)amount);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcMapLoaded(JNIEnv *env, jclass cls, jbyteArray data, jstring name, jint value1, jint value2, jint value3, jint value4)
{
    char *s[1] = {0};
    s[0] = get_str(env, name);
    engine_log(env, "mcMapLoaded(byte[%d], %s, %d, %d, %d, %d)", (int)(data ? (*env)->GetArrayLength(env, data) : -1), s[0], (int)value1, (int)value2, (int)value3, (int)value4);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcNativeBiling(JNIEnv *env, jclass cls, jint status, jint value1, jint value2, jint value3, jint value4)
{
    engine_log(env, "mcNativeBiling(%d, %d, %d, %d, %d)", (int)status, (int)value1, (int)value2, (int)value3, (int)value4);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcNativeCloseWindow(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcNativeCloseWindow()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcNativeSetServerTime(JNIEnv *env, jclass cls, jint ts)
{
    engine_log(env, "mcNativeSetServerTime(%d)", (int)ts);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcNativeTouch(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jfloat pressure, jint pointerID)
{
    engine_log(env, "mcNativeTouch(%d, %g, %g, %g, %d)", (int)action, (double)x, (double)y, (double)pressure, (int)pointerID);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcOnTextInput(JNIEnv *env, jclass cls, jstring text)
{
    char *s[1] = {0};
    s[0] = get_str(env, text);
    engine_log(env, "mcOnTextInput(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcPauseEvent(JNIEnv *env, jclass cls, jint paused)
{
    engine_log(env, "mcPauseEvent(%d)", (int)paused);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcPauseSounds(JNIEnv *env, jclass cls, jint paused)
{
    engine_log(env, "mcPauseSounds(%d)", (int)paused);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcPushCar(JNIEnv *env, jclass cls, jint counter, jint count)
{
    engine_log(env, "mcPushCar(%d, %d)", (int)counter, (int)count);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcPushGot(JNIEnv *env, jclass cls, jint aid, jint atype, jstring afb, jstring cid)
{
    char *s[2] = {0};
    s[0] = get_str(env, afb);
    s[1] = get_str(env, cid);
    engine_log(env, "mcPushGot(%d, %d, %s, %s)", (int)aid, (int)atype, s[0], s[1]);
    free(s[0]);
    free(s[1]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcPushHollidayBless(JNIEnv *env, jclass cls, jint cityID, jint buildID, jint value)
{
    engine_log(env, "mcPushHollidayBless(%d, %d, %d)", (int)cityID, (int)buildID, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcRenderRestore(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcRenderRestore()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcRenderSuspend(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcRenderSuspend()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSendGemStepMessage(JNIEnv *env, jclass cls, jstring message)
{
    char *s[1] = {0};
    s[0] = get_str(env, message);
    engine_log(env, "mcSendGemStepMessage(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSendMessageToClient(JNIEnv *env, jclass cls, jstring message)
{
    char *s[1] = {0};
    s[0] = get_str(env, message);
    engine_log(env, "mcSendMessageToClient(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcServerSendMelneNorAnticheats(JNIEnv *env, jclass cls, jstring data)
{
    char *s[1] = {0};
    s[0] = get_str(env, data);
    engine_log(env, "mcServerSendMelneNorAnticheats(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSet91Notif(JNIEnv *env, jclass cls, jint value)
{
    engine_log(env, "mcSet91Notif(%d)", (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetBillingDisabled(JNIEnv *env, jclass cls, jint disabled)
{
    engine_log(env, "mcSetBillingDisabled(%d)", (int)disabled);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetBless(JNIEnv *env, jclass cls, jint cityID, jint buildID, jint type, jint value, jstring name)
{
    char *s[1] = {0};
    s[0] = get_str(env, name);
    engine_log(env, "mcSetBless(%d, %d, %d, %d, %s)", (int)cityID, (int)buildID, (int)type, (int)value, s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetBonus(JNIEnv *env, jclass cls, jint type, jint value)
{
    engine_log(env, "mcSetBonus(%d, %d)", (int)type, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetFlags(JNIEnv *env, jclass cls, jint flag, jint value)
{
    engine_log(env, "mcSetFlags(%d, %d)", (int)flag, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetGUID(JNIEnv *env, jclass cls, jint low, jint high)
{
    engine_log(env, "mcSetGUID(%d, %d)", (int)low, (int)high);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetHollidayLikes(JNIEnv *env, jclass cls, jint holiday, jint likes, jint value)
{
    engine_log(env, "mcSetHollidayLikes(%d, %d, %d)", (int)holiday, (int)likes, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetLanguage(JNIEnv *env, jclass cls, jint lang)
{
    engine_log(env, "mcSetLanguage(%d)", (int)lang);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetMutedState(JNIEnv *env, jclass cls, jint muted)
{
    engine_log(env, "mcSetMutedState(%d)", (int)muted);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetNotificationsEnabled(JNIEnv *env, jclass cls, jint enabled)
{
    engine_log(env, "mcSetNotificationsEnabled(%d)", (int)enabled);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetThousandsDelimeter(JNIEnv *env, jclass cls, jint delimiter)
{
    engine_log(env, "mcSetThousandsDelimeter(%d)", (int)delimiter);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetUpdateProgress(JNIEnv *env, jclass cls, jint progress)
{
    engine_log(env, "mcSetUpdateProgress(%d)", (int)progress);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSetVisitingName(JNIEnv *env, jclass cls, jstring name)
{
    char *s[1] = {0};
    s[0] = get_str(env, name);
    engine_log(env, "mcSetVisitingName(%s)", s[0]);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcShareCoupon(JNIEnv *env, jclass cls, jint id, jint value)
{
    engine_log(env, "mcShareCoupon(%d, %d)", (int)id, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcTwitterEvent(JNIEnv *env, jclass cls, jint event, jint value)
{
    engine_log(env, "mcTwitterEvent(%d, %d)", (int)event, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcUpdateCalendar(JNIEnv *env, jclass cls, jint day, jint type, jint value)
{
    engine_log(env, "mcUpdateCalendar(%d, %d, %d)", (int)day, (int)type, (int)value);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcVideoLoad(JNIEnv *env, jclass cls, jstring placeID, jint width, jint height)
{
    char *s[1] = {0};
    s[0] = get_str(env, placeID);
    engine_log(env, "mcVideoLoad(%s, %d, %d)", s[0], (int)width, (int)height);
    free(s[0]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcVideoLoadExtended(JNIEnv *env, jclass cls, jstring placeID, jint width, jint height, jstring title, jstring text, jstring iconURL, jstring imageURL, jstring buttonText, jstring clickURL, jstring extra, jfloat rating, jfloat scale)
{
    char *s[8] = {0};
    s[0] = get_str(env, placeID);
    s[1] = get_str(env, title);
    s[2] = get_str(env, text);
    s[3] = get_str(env, iconURL);
    s[4] = get_str(env, imageURL);
    s[5] = get_str(env, buttonText);
    s[6] = get_str(env, clickURL);
    s[7] = get_str(env, extra);
    engine_log(env, "mcVideoLoadExtended(%s, %d, %d, %s, %s, %s, %s, %s, %s, %s, %g, %g)", s[0], (int)width, (int)height, s[1], s[2], s[3], s[4], s[5], s[6], s[7], (double)rating, (double)scale);
    free(s[0]);
    free(s[1]);
    free(s[2]);
    free(s[3]);
    free(s[4]);
    free(s[5]);
    free(s[6]);
    free(s[7]);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcScreenEvent(JNIEnv *env, jclass cls, jint iEvent)
{
    engine_log(env, "mcScreenEvent(%d)", (int)iEvent);
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcSaveReplacedExit(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcSaveReplacedExit()");
}

JNIEXPORT void JNICALL Java_com_elravo_mycountry2020_SDLMain_mcRender(JNIEnv *env, jclass cls)
{
    engine_log(env, "mcRender()");
}
