/*
 * Resolves user-facing text for a fixed set of keys. getString first looks for an Android string
 * resource named after the key in lower case. If there is none, it tries the built-in table for
 * the device language, then the built-in English table through getDefaultString, and finally the
 * key's own name. The tables are filled once in the static initializer and only read afterwards.
 */
package com.elravo.fzmobile;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public final class LocalizedStrings {
    /**
     * The private constructor blocks instantiation; all access is static.
     */
    private LocalizedStrings() {}

    /**
     * The outer key is a language code in the form Locale.getLanguage() returns, for example "en".
     * Each inner map may hold any subset of the keys.
     */
    private static HashMap<String, HashMap<UiStringKey, String>> messagesByLanguage;
    // Built-in texts, keyed by language code
    static {
        messagesByLanguage = new HashMap<String, HashMap<UiStringKey, String>>();

        HashMap<UiStringKey, String> englishStrings = new HashMap<UiStringKey, String>();
        englishStrings.put(UiStringKey.FUNZAY_UNSUPPORTED_ERROR, "This version of Android doesn't supported. Please, update your Android and try again.");
        englishStrings.put(UiStringKey.FUNZAY_HTTP_ERROR, "The page is inaccessible. Please, check your internet connection or try again later.");
        englishStrings.put(UiStringKey.FUNZAY_RETRY_BUTTON, "retry");
        englishStrings.put(UiStringKey.FUNZAY_OK_BUTTON, "OK");
        // The text contains the HTML entity &nbsp;. It shows as a non-breaking space only where
        // the text is rendered as HTML.
        englishStrings.put(UiStringKey.FUNZAY_BACKTOGAME_BUTTON, "back to&nbsp;game");
        englishStrings.put(UiStringKey.FUNZAY_SHARE_TITLE, "Share to…");
        englishStrings.put(UiStringKey.FUNZAY_FB_LOADING_TITLE, "Loading…");
        // getDefaultString looks up the same Locale.ENGLISH.getLanguage() key, so this entry is
        // the last table consulted.
        messagesByLanguage.put(Locale.ENGLISH.getLanguage(), englishStrings);

        HashMap<UiStringKey, String> russianStrings = new HashMap<UiStringKey, String>();
        russianStrings.put(UiStringKey.FUNZAY_UNSUPPORTED_ERROR, "Эта версия Android не поддерживается. Пожалуйста, обновите Android и попытайтесь снова.");
        russianStrings.put(UiStringKey.FUNZAY_HTTP_ERROR, "Страница недоступна. Пожалуйста, проверьте Ваше интернет соединение или повторите запрос позднее.");
        russianStrings.put(UiStringKey.FUNZAY_RETRY_BUTTON, "повторить");
        russianStrings.put(UiStringKey.FUNZAY_OK_BUTTON, "ОК");
        russianStrings.put(UiStringKey.FUNZAY_BACKTOGAME_BUTTON, "назад в&nbsp;игру");
        russianStrings.put(UiStringKey.FUNZAY_SHARE_TITLE, "Отправить в…");
        russianStrings.put(UiStringKey.FUNZAY_FB_LOADING_TITLE, "Загрузка…");
        // Keyed by the literal "ru". It is used only when the device language code is exactly
        // "ru".
        messagesByLanguage.put("ru", russianStrings);

    }

    /**
     * Each constant name, lower-cased, doubles as the name of an overriding string resource.
     */
    public enum UiStringKey {
        FUNZAY_UNSUPPORTED_ERROR,
        FUNZAY_HTTP_ERROR,
        FUNZAY_RETRY_BUTTON,
        FUNZAY_OK_BUTTON,
        FUNZAY_BACKTOGAME_BUTTON,
        FUNZAY_SHARE_TITLE,
        FUNZAY_FB_LOADING_TITLE,
    }


    // A string resource named after the lower-cased key takes precedence over the built-in texts
    public static String getString(Context context, final UiStringKey key) {
        String message;

        // Lower-casing uses Locale.ENGLISH so the result does not depend on the device locale; a
        // Turkish locale, for example, would change the letter I. FUNZAY_HTTP_ERROR becomes
        // "funzay_http_error".
        String resourceKey = key.toString().toLowerCase(Locale.ENGLISH);
        // getIdentifier returns 0 when no string resource has that name, which selects the
        // built-in tables.
        int resourceId = context.getResources().getIdentifier(resourceKey, "string", context.getPackageName());
        if (resourceId != 0) {
            message = context.getResources().getString(resourceId);
        } else {
            // The default locale is read on every call, so a language change takes effect on the
            // next lookup. A device set to "de" has no table here and falls through to English.
            String deviceLanguage = Locale.getDefault().getLanguage();
            if (messagesByLanguage.containsKey(deviceLanguage)) {
                HashMap<UiStringKey, String> strings = messagesByLanguage.get(deviceLanguage);
                if (strings.containsKey(key)) {
                    message = strings.get(key);
                } else {
                    message = getDefaultString(context, key);
                }
            } else {
                message = getDefaultString(context, key);
            }
        }
        return message;
    }

    /**
     * Reads the English table and ignores context. If the key is missing it returns the key name
     * itself, for example "FUNZAY_OK_BUTTON".
     */
    public static String getDefaultString(Context context, final UiStringKey key) {
        HashMap<UiStringKey, String> defaultStrings = messagesByLanguage.get(Locale.ENGLISH.getLanguage());
        if (defaultStrings != null && defaultStrings.containsKey(key)) {
            return defaultStrings.get(key);
        }
        // Every current key has English text, so this line is reached only for a key added to the
        // enum without an English entry.
        return key.toString();
    }

}
