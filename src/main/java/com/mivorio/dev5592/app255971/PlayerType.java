package com.mivorio.dev5592.app255971;

/**
 * How an episode is played by default (the DEFAULT_PLAY_MODE preference stores the name): STREAM
 * plays it from its URL at once, DOWNLOAD downloads it first and plays the downloaded copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
