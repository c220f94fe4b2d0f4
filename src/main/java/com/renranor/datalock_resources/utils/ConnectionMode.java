package com.renranor.datalock_resources.utils;

public enum ConnectionMode {
    NORMAL
}
