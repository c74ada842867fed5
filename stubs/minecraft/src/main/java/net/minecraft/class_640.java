// Stand-in for Minecraft's PlayerListEntry (class_640): one tab-list row (profile, latency, skin).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private final int latency;

    public class_640(GameProfile profile, int latency) { this.profile = profile; this.latency = latency; }

    public GameProfile method_2966() { return profile; }
    public int method_2959() { return latency; }
    public class_8685 method_52810() { return new class_8685(profile); }
}
