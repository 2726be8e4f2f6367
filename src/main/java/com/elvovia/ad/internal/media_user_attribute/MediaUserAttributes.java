/*
 * Wraps a list of key-value user attributes and derives two forms from it: an order-independent
 * SHA-256 hash of the normalized pairs, cached after the first success, and a UTF-8 JSON array of
 * the raw pairs.
 */
package com.elvovia.ad.internal.media_user_attribute;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.StringNormalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaUserAttributes {
    @NonNull
    public final List<MediaUserAttribute> attributes;

    // just a cache. computeHash() is expected to return the same result for every method invocation.
    @Nullable
    public byte[] cachedHash = null;

    @Nullable
    public byte[] computeHash() {
        // A failed hash leaves cachedHash null, so the next call tries again; the cache is never
        // cleared, so changes to the attributes list after a successful hash are not reflected.
        if (cachedHash != null) {
            return cachedHash;
        }

        final List<String> attributeStrs = new ArrayList<>();
        for (MediaUserAttribute mediaUserAttr : this.attributes) {
            attributeStrs.add(StringNormalizer.normalize(mediaUserAttr.key) + "-" + StringNormalizer.normalize(mediaUserAttr.value));
        }

        // Sorting makes the hash ignore list order: pairs (b,2) and (a,1), if normalization leaves
        // them as they are, both give the input "/a-1/b-2".
        Collections.sort(attributeStrs);

        final StringBuilder sb = new StringBuilder();
        for (String str : attributeStrs) {
            sb.append("/").append(str);
        }

        byte[] hashed;

        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(sb.toString().getBytes());
            hashed = digest.digest();
        } catch (NoSuchAlgorithmException | IllegalArgumentException ignored) {
            // Returning null tells the caller no hash is available; nothing is cached for it.
            hashed = null;
        }

        cachedHash = hashed;
        return cachedHash;
    }

    // the attributes as stored: UTF-8 JSON [{"key": .., "value": ..}, ..]
    @Nullable
    public byte[] toBytes() {
        final JSONArray array = new JSONArray();
        try {
            for (MediaUserAttribute mediaUserAttr : this.attributes) {
                array.put(new JSONObject().put("key", mediaUserAttr.key).put("value", mediaUserAttr.value));
            }
        } catch (JSONException ignored) {
            // One failing pair drops the whole result: the method returns null, never partial
            // JSON; an empty list gives the bytes of [].
            return null;
        }
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    public MediaUserAttributes(@NonNull List<MediaUserAttribute> attributes) {
        this.attributes = attributes;
    }
}
