package app.eink;

import com.galviria.galviria.NativeVideoOutput;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one player and its output. equals and hashCode include the mutable positionUpdater, so the
 * hash changes once it is assigned. Keep instances out of hashed collections across that change.
 */
public final class PlayerInstance {
    public final NativeVideoOutput videoOutput;
    public final int id;
    public final ExoPlayer player;
    public final String diagnosticUrl;
    public PositionUpdater positionUpdater;

    public PlayerInstance(int i, ExoPlayer p_2Var, NativeVideoOutput nativeVideoOutput, String str) {
        this.id = i;
        this.player = p_2Var;
        this.videoOutput = nativeVideoOutput;
        this.diagnosticUrl = str;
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
        PlayerInstance playerInstance = (PlayerInstance) obj;
        // videoOutput is compared with equals directly and must be non-null. diagnosticUrl and
        // positionUpdater may be null.
        return this.id == playerInstance.id && Intrinsics.areEqual(this.player, playerInstance.player) && this.videoOutput.equals(playerInstance.videoOutput) && Intrinsics.areEqual(this.diagnosticUrl, playerInstance.diagnosticUrl) && Intrinsics.areEqual(this.positionUpdater, playerInstance.positionUpdater);
    }

    @Override
    public final int hashCode() {
        // Combines fields with multiplier 31 in the order id, player, videoOutput, diagnosticUrl,
        // positionUpdater. Null fields add 0.
        int hashCode = (this.videoOutput.hashCode() + ((this.player.hashCode() + (Integer.hashCode(this.id) * 31)) * 31)) * 31;
        String str = this.diagnosticUrl;
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        PositionUpdater positionUpdater = this.positionUpdater;
        return hashCode2 + (positionUpdater != null ? positionUpdater.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "PlayerInstance(id=" + this.id + ", player=" + this.player + ", videoOutput=" + this.videoOutput + ", diagnosticUrl=" + this.diagnosticUrl + ", positionUpdater=" + this.positionUpdater + ")";
    }
}
