package com.fenretro.sholawatupinipinoffline;

/**
 * How tracks are played; streaming from their source is the only kind.
 */
public enum PlayerType {
    /**
     * Its ordinal is 0, the same value as AudioService's default PLAYER_TYPE.
     */
    STREAM
}
