/*
 * Activates the OM SDK once from media configuration pushed to it, and reports failed
 * verifications to their tracking URLs. Each onMediaConfig call is re-posted to the main looper,
 * where it keeps the latest OmsdkFeature. If the JS library URL changed and storage lacks that
 * URL, it schedules a background download of the library. If the feature is enabled and state is
 * INACTIVE, it calls activate and then createPartner. Success stores the partner in omidSdk and
 * sets ACTIVE; either failure sets ERROR and logs it. state is read and written under lock.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdLoader;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdVerification;
import com.elvovia.ad.internal.ad.third_party.OMTracking;
import com.elvovia.ad.internal.ad.third_party.VerificationStatus;
import com.elvovia.ad.internal.bgtask.OmidJsLibTask;
import com.elvovia.ad.internal.cache.MediaConfigListener;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.storage.Storage;
import com.elvovia.ad.internal.util.HttpResult;

/** OMID 認証機能を制御するクラスです。 */
public class OmidManager implements MediaConfigListener, OmidAdSession.OmidListener {
    @NonNull
    public final Context context;
    @NonNull
    public final Storage storage;
    @NonNull
    public final AdLoader taskManager;
    @NonNull
    public final AdLogger logger;
    @NonNull
    public final Object lock = new Object();
    @NonNull
    public final Handler handler;

    @Nullable
    public OmsdkFeature config;

    /**
     * Partner object returned by createPartner; null until activation succeeds.
     */
    @Nullable
    public Object omidSdk;
    /** OMID SDK の状態です。{@link #lock} で保護されます。 */
    @NonNull
    public OmidState state;

    public OmidManager(
            @NonNull Context context, @NonNull Storage storage,
            @NonNull AdLoader taskManager, @NonNull AdLogger logger) {
        this.context = context;
        this.storage = storage;
        this.taskManager = taskManager;
        this.logger = logger;
        this.handler = new Handler(Looper.getMainLooper());

        this.config = null;
        this.omidSdk = null;
        // Without the SDK the state starts as NO_SDK, so onMediaConfig never attempts activation,
        // though it can still download the JS library.
        this.state = OmidApi.available ? OmidState.INACTIVE : OmidState.NO_SDK;
    }

    /**
     * 最新のOmsdkFeature設定をセットし、リフレクションを用いたOmidApi呼び出しを行います。
     */
    @Override
    public void onMediaConfig(@NonNull final MediaConfig mediaConfig) {
        // Posting to the main looper lets callers deliver config from any thread; the work runs
        // later, in the order the calls were posted.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // この実装はメインスレッドで実行されることが期待されています。
                if (mediaConfig.thirdPartyMediaFeature == null) {
                    // サードパーティー機能が無効なら何もしない
                    return;
                }
                final OmsdkFeature omsdkFeature = mediaConfig.thirdPartyMediaFeature.omsdkFeature;
                if (omsdkFeature == null) {
                    // OMSDK機能を持っていなければ何もしない
                    return;
                }
                final OmsdkFeature prevConfig = OmidManager.this.config;
                // 最新のOmsdk機能を保持
                OmidManager.this.config = omsdkFeature;

                // jsLibリソースの更新が必要か判定
                if ((prevConfig == null || !prevConfig.omidJsLibUrl.equals(omsdkFeature.omidJsLibUrl))
                        && OmidManager.this.storage.get(OmidManager.this.config.omidJsLibUrl) == null) {
                    // 最新のjsLibをダウンロード
                    OmidManager.this.taskManager.backgroundTaskQueue.enqueue(
                            new OmidJsLibTask(
                                    OmidManager.this.config.omidJsLibUrl, OmidManager.this.taskManager.httpClient,
                                    OmidManager.this.taskManager.storage, OmidManager.this.taskManager.logger));
                }
                if (!OmidManager.this.config.enableOmsdk) {
                    // OMSDK機能を無効化中ならば何もしない
                    return;
                }
                // Only INACTIVE goes on, so ACTIVE, ERROR and NO_SDK all stop here; a later config
                // does not retry after ERROR.
                synchronized (OmidManager.this.lock) {
                    // INACTIVE の場合のみ初期化を行う
                    if (OmidManager.this.state != OmidState.INACTIVE) {
                        return;
                    }
                }
                Context context = OmidManager.this.context;
                // OMID SDK を初期化
                HttpResult<?> res = OmidApi.invokeOmidMethod(OmidApi.activateMethod, void.class, null, context);
                if (!res.isSuccess) {
                    synchronized (OmidManager.this.lock) {
                        OmidManager.this.state = OmidState.ERROR;
                    }
                } else {
                    // パートナー情報を生成
                    final String partnerName = "ExamplePartner1";
                    final String omsdkVersion = "2.3.20210511";
                    res = OmidApi.invokeOmidMethod(OmidApi.createPartnerMethod, OmidApi.partnerClass, null, partnerName, omsdkVersion);
                    if (res.isSuccess) {
                        // 初期化成功
                        OmidManager.this.omidSdk = res.value;
                        synchronized (OmidManager.this.lock) {
                            OmidManager.this.state = OmidState.ACTIVE;
                        }
                        return;
                    } else {
                        // パートナー情報の生成に失敗
                        synchronized (OmidManager.this.lock) {
                            OmidManager.this.state = OmidState.ERROR;
                        }
                    }
                }
                // 初期化に失敗したので、エラーを出力
                OmidManager.this.logger.logError(res.error.describe());
            }
        });
    }

    /**
     * The code is substituted for the [REASON] placeholder in verificationNotExecuted tracking
     * URLs.
     */
    public enum VerificationFailureReason {
        VERIFICATION_RESOURCE_REJECTED(1),
        VERIFICATION_NOT_SUPPORTED(2),
        ERROR_DURING_RESOURCE_LOAD(3),
        ;
        public final int code;

        VerificationFailureReason(int code) {
            this.code = code;
        }
    }

    /**
     * Logs the error, then sends one tracking request for each verificationNotExecuted event
     * across all verifications. For example, ERROR_DURING_RESOURCE_LOAD turns [REASON] into 3.
     * Other event types are skipped, and nothing is sent if none match.
     */
    public final void reportVerificationFailure(@NonNull VerificationFailureReason reason, @NonNull OMAdConfig verification, @NonNull AdError error) {
        this.logger.logError(error.describe());
        for (final OMAdVerification omAdVerification: verification.verifications) {
            for (final OMTracking omTracking: omAdVerification.events) {
                if (omTracking.eventType == VerificationStatus.verificationNotExecuted) {
                    final String url = omTracking.trackingUrl.replace("[REASON]", Integer.toString(reason.code));
                    taskManager.sendTracking(url);
                }
            }
        }
    }

}
