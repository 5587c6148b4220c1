/*
 * The sound a writing-audio target plays: an id, the sample (null for none, asset://name for a
 * module asset, or a content:// URI) and a volume scale from 0 to 1.
 */
package com.bratevo.enhance.v2;

record WritingAudioProfile(String id, String sampleUri, float systemScale) {
    WritingAudioProfile {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Profile id required");
        if (sampleUri != null && !(sampleUri.startsWith("asset://") && sampleUri.length() > 8
                && !sampleUri.contains("..") || sampleUri.startsWith("content://")))
            throw new IllegalArgumentException("Unsupported sample " + sampleUri);
        if (!(systemScale >= 0f && systemScale <= 1f))
            throw new IllegalArgumentException("Scale must be within 0..1");
    }

    static WritingAudioProfile oplusDefault() {
        return new WritingAudioProfile("default", "asset://writing_pen.ogg", 1f);
    }
}
