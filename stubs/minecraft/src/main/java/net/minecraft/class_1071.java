// Stand-in for Minecraft's PlayerSkinProvider (class_1071): supplies a profile's skin without fetching anything.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;

public class class_1071 {
    public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
        return () -> new class_8685(profile);
    }
}
