package com.mivorio.dev661033.app997082;

/**
 * Marks a component that the player screens keep a reference to while it works on their
 * playlist (AudioCacheService implements it); the screens drop the reference when it goes away.
 */
public interface PlaylistLoadTask {
}
