package com.elvovia.ad.internal.storage;

import java.util.regex.Pattern;

public class StorageUtils {
    // names of the files Storage writes: "mua-<version>" (group 1) and "omidjs-<normalized url>" (group 2)
    public static final Pattern FILE_NAME_PATTERN = Pattern.compile("^(?:mua-(\\d+)|omidjs-([A-Za-z0-9%]+))$");
}
