/*
 * Static wrappers for Android S (API 31) calls: hiding overlay windows, reading the top rounded
 * corners from window insets, and building a ContentInfo step by step. Callers must check the SDK
 * level first, and each method forwards directly to the platform. The ContentInfo helpers share
 * one Builder: makeContentInfoBuilder creates it, the setters change it in place, and the caller
 * builds it afterwards.
 */
package com.bradeno.exambrowser;

/**
 * Static helpers that keep API-level-specific calls in a separate class.
 */
public abstract class ApiCompatUtils {

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static void hideOverlayWindows(android.view.Window window) {
        // Applies only to this window: while it is visible, non-system overlay windows are hidden.
        window.setHideOverlayWindows(true);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static android.view.RoundedCorner getTopLeftCorner(android.view.WindowInsets insets) {
        // getRoundedCorner returns null when the display reports no rounded corner at that
        // position, so callers must handle null.
        return insets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_LEFT);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static android.view.RoundedCorner getTopRightCorner(android.view.WindowInsets insets) {
        return insets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_RIGHT);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static android.view.ContentInfo.Builder makeContentInfoBuilder(android.content.ClipData clip, int source) {
        // Source is one of the ContentInfo source constants, and the clip must not be null.
        return new android.view.ContentInfo.Builder(clip, source);
    }
    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static void setContentFlags(android.view.ContentInfo.Builder b, int flags) {
        b.setFlags(flags);
    }
    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static void setContentLinkUri(android.view.ContentInfo.Builder b, android.net.Uri uri) {
        b.setLinkUri(uri);
    }
    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.S)
    public static void setContentExtras(android.view.ContentInfo.Builder b, android.os.Bundle extras) {
        b.setExtras(extras);
    }
}
