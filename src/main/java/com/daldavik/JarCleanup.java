package com.daldavik;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 清理 mods 目录里的旧版本 jar，只保留当前在用的这份。
 * 当前 mod 以目录方式运行（开发环境）时不清理。
 */
public final class JarCleanup {
	private JarCleanup() {}

	public static void run() {
		try {
			Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
			if (!Files.isDirectory(mods)) return;

			// 当前 mod 的来源路径：目录（开发环境）= 不清理；jar = 当前版，保留
			Path self = null;
			var mc = FabricLoader.getInstance().getModContainer("daldavik");
			if (mc.isPresent()) {
				var roots = mc.get().getOrigin().getPaths();   // 加载来源（jar 或目录），不是 jar 内部的根
				if (!roots.isEmpty()) {
					self = roots.get(0);
					// A directory origin means the mod runs unpacked, so no jar in mods is the live
					// one and nothing is deleted.
					if (Files.isDirectory(self)) return;   // 开发环境，不清理
				}
			}

			List<Path> doomed = new ArrayList<>();
			// Both sides are made absolute and normalized so a relative or dotted path still
			// equals the running jar.
			Path keep = self == null ? null : self.toAbsolutePath().normalize();
			try (var stream = Files.list(mods)) {
				for (Path p : stream.toList()) {
					// The name is lowercased, so "DaldaVik-2.JAR" matches both the prefix and
					// the suffix.
					String n = p.getFileName().toString().toLowerCase();
					boolean ours = n.startsWith("daldavik-")
							|| n.startsWith("[冒险者公会]") || n.startsWith("[冒險者公會]")
							|| n.contains("冒险者公会");
					if (!ours || !n.endsWith(".jar")) continue;
					Path abs = p.toAbsolutePath().normalize();
					if (keep != null && abs.equals(keep)) continue;   // 当前在用的这份别删
					doomed.add(p);
				}
			}
			// Deletion waits until the listing stream is closed; one failed delete does not stop
			// the rest.
			for (Path p : doomed) {
				try {
					Files.deleteIfExists(p);
					DaldaVikClient.LOGGER.info("[DaldaVik] 已清理旧版本 jar: {}", p.getFileName());
				} catch (Exception ignored) { /* 删除失败就跳过 */ }
			}
		} catch (Throwable t) {
			DaldaVikClient.LOGGER.warn("[DaldaVik] 清理旧版本失败: {}", t.toString());
		}
	}
}
