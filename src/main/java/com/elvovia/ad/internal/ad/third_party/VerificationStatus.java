package com.elvovia.ad.internal.ad.third_party;

/**
 * The OMID verification event a tracking URL reports.
 */
public enum VerificationStatus {
    verificationNotExecuted,
}
