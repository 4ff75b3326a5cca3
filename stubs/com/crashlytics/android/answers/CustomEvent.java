package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an Answers custom event: a name and its attributes, logged by {@link Answers}.
 */
public class CustomEvent {

    private final String mName;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        mName = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        mAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mName + " " + mAttributes;
    }
}
