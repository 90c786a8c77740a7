/*
 * Names the video events, from preload and loading through show, close, click, revenue and reward.
 */
package com.britezo.sdk.business.ad

enum class VideoEvent {
    VideoPreload,
    VideoPlatformLoadError,
    VideoPlatformLoad,
    VideoShow,
    VideoPlatformShowError,
    VideoPlatformShow,
    VideoPlatformClose,
    VideoPlatformClick,
    VideoPlatformRevenue,
    VideoPlatformReward;
}
