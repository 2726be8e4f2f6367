/*
 * Describes a loadable asset by its url, an optional local path and its pixel size. equals and
 * hashCode are value-based over the same five fields, so equal resources hash alike.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Resource {
    @NonNull
    public final String url;
    @Nullable
    public final String localPath;
    public final int width;
    public final int height;
    /**
     * True if a local path is set.
     */
    public final boolean isPermanent;

    public Resource(@NonNull String url, @Nullable String localPath, int width, int height) {
        this.url = url;
        this.localPath = localPath;
        // This is derived, not passed in, so isPermanent always matches whether localPath is
        // non-null.
        this.isPermanent = localPath != null;
        this.width = width;
        this.height = height;
    }

    /**
     * Create a resource from the url alone.
     */
    public static Resource fromUrl(String url) {
        // Sets width and height to 0 with no local path, so isPermanent is false.
        return new Resource(url, null, 0, 0);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the standard 31-based combination. A null localPath contributes 0, which matches
        // equals, where two null paths count as equal.
        result = prime * result + url.hashCode();
        result = prime * result + (localPath ==  null ? 0 : localPath.hashCode());
        result = prime * result + (isPermanent ? 1 : 0);
        result = prime * result + width;
        result = prime * result + height;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Resource)) {
            return false;
        }
        Resource r = (Resource)o;
        // All five fields must agree. Since isPermanent follows localPath, comparing it never
        // decides the result on its own.
        return this.url.equals(r.url) &&
                (this.localPath == null && r.localPath == null ||
                    this.localPath != null && r.localPath != null && this.localPath.equals(r.localPath)) &&
                this.isPermanent == r.isPermanent &&
                this.width == r.width &&
                this.height == r.height;
    }

    @Override
    public String toString() {
        // localPath is left out of the text, so two resources that differ only in path print the
        // same.
        return "Resource{" +
                ", url='" + url + '\'' +
                ", isPermanent=" + isPermanent +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
