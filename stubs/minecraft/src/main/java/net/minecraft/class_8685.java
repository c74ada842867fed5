// Stand-in for Minecraft's SkinTextures (class_8685): names whose skin it is; there is no image, nothing is drawn.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_8685(GameProfile profile) {
}
