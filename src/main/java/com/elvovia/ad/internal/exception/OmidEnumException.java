/*
 * A checked exception carrying an AdErrorType for when an OM SDK enum has no constant with the
 * requested name; the message joins both, e.g. a type T and the name "foo" give "T: foo".
 */
package com.elvovia.ad.internal.exception;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdErrorType;

// OM SDK の enum に求める名前の定数がない
public class OmidEnumException extends Exception {
    @NonNull public final AdErrorType type;

    public OmidEnumException(@NonNull AdErrorType type, @NonNull String name) {
        super(type.name() + ": " + name);
        this.type = type;
    }
}
