/*
 * Small working replacement of PatternLockView (com.andrognito.patternlockview), which is not served here:
 * the listener a PatternLockView reports the drawing of a pattern to.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {

    /** A new pattern was started: the finger reached its first dot. */
    void onStarted();

    /** A dot was added to the pattern being drawn; the list holds every dot so far, in order. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger was lifted; the list holds the whole pattern, in order (never empty). */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** The pattern being drawn was abandoned by the user (touch cancelled, or a touch that hit no dot). */
    void onCleared();
}
