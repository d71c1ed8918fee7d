package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime's callback to JS (DCloud's SDK, not served). */
public interface UniJSCallback {
    void invoke(Object data);
}
