package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * How AudioService plays a track. The activities send it as the PLAYER_TYPE extra by ordinal, always 0,
 * so STREAM stays first.
 */
public enum PlayerType {
    STREAM
}
