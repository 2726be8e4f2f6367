/*
 * Carries one instruction for a cached ad: an operation type, the target campaign id and an
 * optional timestamp, with toString listing all three.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An operation on a cached ad, identified by its creative campaign id.
 */
public class CachedAdOperation {
    @NonNull
    public final OperationType operationType;
    @Nullable
    public final Long nextPlayableTimestampMs;
    @NonNull
    public final CreativeCampaignId ccId;

    public enum OperationType {
        NONE(0), SET_NEXT_PLAYABLE_TIMESTAMP_MS(1), DELETE(2);

        /**
         * Each type keeps a fixed integer code, 0, 1 and 2 in declaration order, so the codes stay
         * the same even if the constants are reordered.
         */
        OperationType(final int code) {
            this.code = code;
        }

        public final int code;
    }

    /**
     * Any type may be paired with any timestamp or null; nothing ties nextPlayableTimestampMs to
     * SET_NEXT_PLAYABLE_TIMESTAMP_MS. The argument order differs from the field order.
     */
    public CachedAdOperation(@NonNull OperationType operationType, @NonNull CreativeCampaignId ccId, @Nullable Long nextPlayableTimestampMs) {
        this.operationType = operationType;
        this.ccId = ccId;
        this.nextPlayableTimestampMs = nextPlayableTimestampMs;
    }

    @Override
    public String toString() {
        return "CachedAdOperation{" +
                "operationType=" + operationType +
                ", nextPlayableTimestampMs=" + nextPlayableTimestampMs +
                ", ccId=" + ccId +
                '}';
    }
}
