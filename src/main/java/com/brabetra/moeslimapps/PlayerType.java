package com.brabetra.moeslimapps;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
