package com.elvovia.ad.internal.storage;

// Where Storage keeps its files (FileStorage)
public interface Storage2 {
}
