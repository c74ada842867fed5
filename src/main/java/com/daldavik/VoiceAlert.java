/*
 * Plays short WAV clips bundled with the mod for chat and task events, each gated by a master
 * voice switch plus a per-event config flag. Clips are loaded on first use, or up front through
 * preload, and cached by name, so each sound keeps one Clip that play rewinds and restarts.
 * Whisper and mention share the lastWhisper timestamp as their cooldown, newTask has its own, and
 * friend requests have none. Missing resources and audio errors are swallowed, so the event simply
 * stays silent.
 */
package com.daldavik;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * 提示音：悄悄话 / 好友申请 / 群聊 @ / 新任务时播放内置的 wav。
 * 直接用 javax.sound.sampled 播 wav。
 */
public final class VoiceAlert {
    /** 已加载的音效缓存（资源在 /assets/daldavik/voice/） */
    private static final Map<String, Clip> CLIPS = new ConcurrentHashMap<>();
    /**
     * Shared by whisper and mention, so either one also delays the other.
     */
    private static long lastWhisper = 0;
    private static long lastNewTask = 0;
    private VoiceAlert() {}

    /** 有人对主玩家说悄悄话：3 秒内不重复 */
    public static void whisper() {
        if (!GuildConfig.get().voiceAlert || !GuildConfig.get().voiceWhisper) return;
        long now = System.currentTimeMillis();
        // Example: a whisper at 0 ms plays, one at 2000 ms is skipped, one at 3000 ms plays.
        if (now - lastWhisper < 3000L) return;
        lastWhisper = now;
        play("whisper");
    }

    /** 收到好友申请：播 friend 提示音，无冷却 */
    public static void friendRequest() {
        if (GuildConfig.get().voiceAlert && GuildConfig.get().voiceFriend) play("friend");
    }

    /** 有人在群聊 @主玩家：复用悄悄话那段声音，2.5 秒冷却防连响 */
    public static void mention() {
        if (!GuildConfig.get().voiceAlert || !GuildConfig.get().voiceMention) return;
        long now = System.currentTimeMillis();
        // A mention 1000 ms after a whisper stays silent; one 2500 ms after it plays and resets
        // the shared timer.
        if (now - lastWhisper < 2500L) return; // 与悄悄话共用冷却，避免叠太密
        lastWhisper = now;
        play("whisper");
    }

    /** 之前没有的新任务出现：10 秒内不重复 */
    public static void newTask() {
        if (!GuildConfig.get().voiceAlert || !GuildConfig.get().voiceTask) return;
        long now = System.currentTimeMillis();
        if (now - lastNewTask < 10000L) return;
        lastNewTask = now;
        play("newtask");
    }

    public static void preload() { load("whisper"); load("newtask"); load("friend"); }

    private static Clip load(String base) {
        Clip c = CLIPS.get(base);
        if (c != null) return c;
        try {
            InputStream is = VoiceAlert.class.getResourceAsStream("/assets/daldavik/voice/" + base + ".wav");
            // A missing file returns null without caching, so each later play tries the lookup
            // again.
            if (is == null) return null;
            try (BufferedInputStream bis = new BufferedInputStream(is)) {
                AudioInputStream ais = AudioSystem.getAudioInputStream(bis);
                Clip clip = AudioSystem.getClip();
                clip.open(ais);
                if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    // Lowers the volume by 6 dB; clips without a gain control play at their
                    // default level.
                    try { ((FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN)).setValue(-6f); }
                    catch (Throwable ignored) {}
                }
                CLIPS.put(base, clip);
                return clip;
            }
        } catch (Throwable t) { return null; }
    }

    private static void play(String base) {
        try {
            Clip c = load(base);
            if (c == null) return;
            // Stopping and rewinding makes a repeated sound start again from the beginning instead
            // of being ignored while it is still playing.
            c.stop();
            c.setFramePosition(0);
            c.start();
        } catch (Throwable ignored) {}
    }
}
