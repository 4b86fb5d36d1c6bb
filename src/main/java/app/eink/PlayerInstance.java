/*
 * Holds one player's id, ExoPlayer, video output and diagnostic URL, plus a position updater that
 * can be set later. equals, hashCode and toString cover all five fields, the mutable updater
 * included. So the hash changes whenever the updater is assigned, and an instance should not sit
 * in a hash-based collection while that happens.
 */
package app.eink;

import com.galviria.galviria.NativeVideoOutput;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerInstance {
    public final NativeVideoOutput videoOutput;
    public final int id;
    public final ExoPlayer player;
    public final String diagnosticUrl;
    /**
     * The only mutable field. It starts null and counts toward equality and hashing.
     */
    public PositionUpdater positionUpdater;

    public PlayerInstance(int id, ExoPlayer player, NativeVideoOutput videoOutput, String diagnosticUrl) {
        this.id = id;
        this.player = player;
        this.videoOutput = videoOutput;
        this.diagnosticUrl = diagnosticUrl;
        this.positionUpdater = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlayerInstance)) {
            return false;
        }
        PlayerInstance other = (PlayerInstance) obj;
        // videoOutput is compared with its own equals without a null check, so it must never be
        // null. diagnosticUrl and positionUpdater may be null.
        return this.id == other.id && Intrinsics.areEqual(this.player, other.player) && this.videoOutput.equals(other.videoOutput) && Intrinsics.areEqual(this.diagnosticUrl, other.diagnosticUrl) && Intrinsics.areEqual(this.positionUpdater, other.positionUpdater);
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier chain in field order: id, player, videoOutput,
        // diagnosticUrl, positionUpdater. A null URL or updater adds 0.
        int hashCode = (this.videoOutput.hashCode() + ((this.player.hashCode() + (Integer.hashCode(this.id) * 31)) * 31)) * 31;
        String url = this.diagnosticUrl;
        int hashCode2 = (hashCode + (url == null ? 0 : url.hashCode())) * 31;
        PositionUpdater positionUpdater = this.positionUpdater;
        return hashCode2 + (positionUpdater != null ? positionUpdater.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "PlayerInstance(id=" + this.id + ", player=" + this.player + ", videoOutput=" + this.videoOutput + ", diagnosticUrl=" + this.diagnosticUrl + ", positionUpdater=" + this.positionUpdater + ")";
    }
}
