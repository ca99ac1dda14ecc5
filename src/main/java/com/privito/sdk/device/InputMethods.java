/*
 * Turns the enabled subtypes of one input method into a list of small JSON objects, each holding
 * the subtype's mode under "method" and its language under "language". A lister is chosen once at
 * class load: API 24 and up prefers the subtype's language tag, API 11 to 23 uses the locale
 * string, and older releases get an empty list. Both subtype listers share one loop and differ
 * only in how getLanguage picks the language, so a change to the loop affects both.
 */
package com.privito.sdk.device;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMethods {

    interface InputMethodLister {
        @NonNull
        List<JSONObject> getInputMethods(InputMethodInfo imi, InputMethodManager manager);
    }

    @NonNull
    private static InputMethodLister impl;

    static {
        if (Build.VERSION.SDK_INT >= 24) {
            impl = new SubtypeLanguageTagInputMethods();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new SubtypeInputMethods();
        } else {
            impl = new NoInputMethods();
        }
    }

    /**
     * Returns either a fresh ArrayList or the shared immutable empty list, so callers should not
     * add to the result.
     */
    @NonNull
    public static List<JSONObject> getInputMethods(@NonNull InputMethodInfo imi, @NonNull InputMethodManager manager) {
        return impl.getInputMethods(imi, manager);
    }

    @NonNull
    private static JSONObject createInputMethodJson(@NonNull String method, @NonNull String language) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("method", method);
        object.put("language", language);
        return object;
    }

    @RequiresApi(11)
    static class SubtypeInputMethods implements InputMethodLister {
        private SubtypeInputMethods() {}

        @Override
        @NonNull
        public List<JSONObject> getInputMethods(@NonNull InputMethodInfo imi, @NonNull InputMethodManager manager) {
            // Passing true includes subtypes the system selected implicitly, not only those the
            // user enabled explicitly.
            final List<InputMethodSubtype> subtypes = manager.getEnabledInputMethodSubtypeList(imi, true);
            if (subtypes == null) {
                return Collections.emptyList();
            }
            final List<JSONObject> objects = new ArrayList<>();
            for (InputMethodSubtype subtype : subtypes) {
                String method = subtype.getMode();
                String language = getLanguage(subtype);
                // A JSONException drops only this subtype; the rest of the list is still built.
                try {
                    objects.add(createInputMethodJson(method, language));
                } catch (JSONException ignored) {
                }
            }
            return objects;
        }

        @NonNull
        public String getLanguage(@NonNull InputMethodSubtype subtype) {
            return subtype.getLocale();
        }
    }

    @RequiresApi(24)
    static final class SubtypeLanguageTagInputMethods extends SubtypeInputMethods {
        private SubtypeLanguageTagInputMethods() {
            super();
        }

        @NonNull
        @Override
        public String getLanguage(@NonNull InputMethodSubtype subtype) {
            // Falls back to the locale string when the tag is null or empty. For example, a
            // subtype with no tag but locale "en_US" yields "en_US".
            return TextUtils.isEmpty(subtype.getLanguageTag()) ? subtype.getLocale() : subtype.getLanguageTag();
        }
    }

    static final class NoInputMethods implements InputMethodLister {
        private NoInputMethods() {}

        @Override
        @NonNull
        public List<JSONObject> getInputMethods(InputMethodInfo imi, InputMethodManager manager) {
            return Collections.emptyList();
        }
    }
}
