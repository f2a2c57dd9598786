package com.mivorio.dev702818.app762183;

/**
 * How the pages play tracks: streamed by the player service.
 */
enum PlayerType {
    STREAM
}
