/*
 * Callback interface whose single method receives a non-null MediaConfig.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.media_config.MediaConfig;

// 最新の MediaConfig を受け取る
public interface MediaConfigListener {
    void onMediaConfig(@NonNull MediaConfig mediaConfig);
}
