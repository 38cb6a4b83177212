package com.mivorio.dev661033.app997082;

/**
 * The kind of player the screens ask for. STREAM (ordinal 0) is the directly accessed player that
 * the screens send as PLAYER_TYPE 0.
 */
public enum PlayerType {
    STREAM
}
