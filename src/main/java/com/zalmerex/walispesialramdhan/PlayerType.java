/*
 * Lists the one audio source mode the player has: streaming.
 */
package com.zalmerex.walispesialramdhan;

/**
 * How the player takes its audio; STREAM, the first, matches the PLAYER_TYPE extra 0.
 */
public enum PlayerType {
    STREAM
}
