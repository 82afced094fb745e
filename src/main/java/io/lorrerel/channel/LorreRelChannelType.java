package io.lorrerel.channel;

/**
 * Sign-in channels. The order is part of the API: login request codes are
 * LorreRelChannel.REQUESTCODE_BASE + ordinal, and providers are the lowercase names.
 */
public enum LorreRelChannelType {
    NONE,
    GUEST,
    GOOGLE,
    GOOGLEPLAY,
    NAVER,
    THIRDPARTYSDK
}
