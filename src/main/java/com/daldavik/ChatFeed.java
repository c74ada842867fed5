/*
 * Keeps a newest-first, file-backed list of chat lines parsed from raw server chat, capped at 2000
 * entries. onMessage strips colour codes and time prefixes and drops filtered lines. It then tries
 * system prefixes, bracketed channel tags, a nation "|" form and a land-role "|" form in turn to
 * fill the channel, sender, place and text. A repeat of a recent line is skipped, and a mention of
 * Session.name triggers a voice alert and a toast. Every stateful operation is synchronized on the
 * class, loads the file lazily once, bumps version on each change and writes through Store. When
 * testFile, testToast or testVoice is set, it replaces the config path or the side effect.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatFeed {
    private ChatFeed() {
    }

    public static final String CH_WORLD = "世界";
    public static final String CH_TRADE = "交易";
    public static final String CH_NATION = "国家";
    public static final String CH_TERR = "领土";
    public static final String CH_LAND = "领地";
    public static final String CH_OTHER = "其它";
    public static final String CH_SYS = "系统";

    public static final String[] CHANNELS = {CH_WORLD, CH_TRADE, CH_LAND, CH_NATION, CH_OTHER, CH_SYS};

    @SuppressWarnings("unused")
    public static final class Entry {
        /**
         * Gson builds entries through the implicit no-arg constructor, so a field missing from the
         * saved JSON keeps the default shown here.
         */
        public long time;
        public String channel = CH_OTHER;
        public String from = "";
        public String text = "";
        /**
         * Set when the text names the current player, but never for the player's own messages.
         */
        public boolean mentioned;
        public String place = "";
    }

    private static final Logger LOG = LoggerFactory.getLogger("DaldaVik/ChatFeed");
    private static final Gson GSON = Store.GSON;

    /**
     * When non-null, this path replaces the Fabric config directory file for both reading and
     * writing.
     */
    public static Path testFile;

    private static long lastFlushAt;

    public static Consumer<String> testToast;

    public static Runnable testVoice;

    private static void toast(String msg) {
        if (testToast != null) testToast.accept(msg);
        else Toasts.push(msg);
    }

    private static void voice() {
        if (testVoice != null) testVoice.run();
        else try { VoiceAlert.mention(); } catch (Throwable ignored) {}
    }
    private static final String FILE = "daldavik-chatfeed.json";

    /**
     * Entries are inserted at index 0, so trimming to MAX drops the oldest entries from the tail.
     */
    private static final int MAX = 2000;

    private static final List<Entry> LIST = new ArrayList<>();

    /**
     * Increases on every add, remove and clear but not on load or reload. Readers compare it with
     * a cached value to know when to refetch all().
     */
    private static int version;
    /**
     * The flag is set before reading, so a failed read is not retried until reload. Later saves
     * then write only what is in memory.
     */
    private static boolean loaded;

    private static Path file() {
        if (testFile != null) return testFile;
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }

    public static synchronized void reload() {
        // Drops the in-memory entries and rereads the file. version does not change here.
        LIST.clear();
        loaded = false;
        load();
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path path = file();
            if (Files.exists(path)) {
                List<Entry> saved = GSON.fromJson(Store.readOrRecover(path),
                        new TypeToken<List<Entry>>() {
                        }.getType());
                if (saved != null) {
                    LIST.addAll(saved);
                }
            }
        } catch (Exception e) {
            LOG.warn("[DaldaVik] 读取聊天记录失败: {}", e.toString());
        }
    }

    /**
     * Writes and flushes at once, ignoring the 800 ms throttle, and swallows every error.
     */
    public static synchronized void flushNow() {
        try {
            Store.save(file(), GSON.toJson(LIST));
            Store.flush(file());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every change is written through Store.save, but only the flush is throttled. For example,
     * saves at t, t+300 and t+900 ms flush at t and t+900.
     */
    private static synchronized void save() {
        try {
            Store.save(file(), GSON.toJson(LIST));
            long now = System.currentTimeMillis();
            // Flush to disk at most every 800 ms
            if (now - lastFlushAt > 800) {
                lastFlushAt = now;
                Store.flush(file());
            }
        } catch (Exception e) {
            LOG.warn("[DaldaVik] 保存聊天记录失败: {}", e.toString());
        }
    }


    public static synchronized void remove(Entry target) {
        load();
        // An entry matches by identity or by equal time, text and sender, so an entry taken from
        // an older all() copy or from a reload still matches. Every equal duplicate is removed,
        // and nothing is saved when nothing matched.
        if (LIST.removeIf(e -> e == target
                || (e.time == target.time && Objects.equals(e.text, target.text)
                && Objects.equals(e.from, target.from)))) {
            version++;
            save();
        }
    }

    public static synchronized int version() {
        return version;
    }

    public static synchronized List<Entry> all() {
        load();
        // A new list is returned, but it holds the same Entry objects, so changing an entry's
        // fields changes the stored entry.
        return new ArrayList<>(LIST);
    }

    /**
     * The groups are: a prefix of up to 24 characters, an ASCII or full-width bar, a token of up
     * to 8 non-space characters, a name of up to 20 characters, then a separator and the message.
     */
    private static final Pattern LAND =
            Pattern.compile("^(.{1,24}?)[ ]*[|｜][ ]*([^ ]{1,8})[ ]*([^ >»》：:]{1,20})[ ]*[>»》：:](.*)$");


    private static final Pattern TAG =
            Pattern.compile(
                    "^(?:[\\\\[【(]\\s*)?(世界|交易|国家|领地|公会|系统|公告)(?:\\s*[\\\\]】)]\\s*)?"
                            + "([A-Za-z0-9_\\u4e00-\\u9fa5]{1,16})?\\s*[:：]?\\s*(.*)$");

    /**
     * Example: "[12:34:56] hi" and "9:05 hi" both reduce to "hi".
     */
    private static final Pattern TIME_PREFIX = Pattern.compile("^\\[?\\d{1,2}:\\d{2}(?::\\d{2})?\\]?[ \\t]*");


    /**
     * Matches lines made only of four or more rule characters such as "-----" or "====", which are
     * dropped.
     */
    private static final Pattern SEP_LINE = Pattern.compile("^[-=~_─━═+*·。．.、\\s]{4,}$");

    private static final String[] EXCLUDE_TAGS = {
            "[故事]", "[剧情]", "【故事】",
            "[抽奖]", "【抽奖】"
    };


    private static final String[] ROLES = {"副领主", "领主", "管理员", "成员", "国民", "租户", "访客"};

    /**
     * U+FFFC, the object replacement character, which stands in chat text for an inline icon.
     */
    private static final String ICON = "\uFFFC";

    // Strips leading icons and bracketed decorations
    private static String skipDecor(String s) {
        // A bracket group is removed only if its closer lies within the first 80 characters for
        // "[" or 40 for the other brackets. Otherwise the loop stops. Example: "[VIP] 【x】 Bob: hi"
        // becomes "Bob: hi".
        String t = s;
        while (!t.isEmpty()) {
            if (t.startsWith(ICON)) {
                t = t.substring(1).trim();
                continue;
            }
            if (t.startsWith("[")) {
                int e = t.indexOf(']');
                if (e > 0 && e < 80) {
                    t = t.substring(e + 1).trim();
                    continue;
                }
            }
            if (t.startsWith("【")) {
                int e = t.indexOf('】');
                if (e > 0 && e < 40) {
                    t = t.substring(e + 1).trim();
                    continue;
                }
            }
            if (t.startsWith("\u3014")) {
                int e = t.indexOf('\u3015');
                if (e > 0 && e < 40) {
                    t = t.substring(e + 1).trim();
                    continue;
                }
            }
            break;
        }
        return t;
    }


    /**
     * Returns the longest prefix of Unicode letters, digits and underscores, so CJK names count.
     * "Bob_1: hi" gives "Bob_1", and a leading space gives "".
     */
    private static String readName(String s) {
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '_') {
                i++;
            } else {
                break;
            }
        }
        return s.substring(0, i);
    }

    /**
     * Returns true when the line was stored or consumed as a block notice. Returns false for null,
     * filtered, empty or repeated lines.
     */
    public static synchronized boolean onMessage(String raw) {
        if (raw == null) return false;
        // Removes each "§" together with the character after it, which is Minecraft's
        // formatting-code syntax.
        String line = raw.replaceAll("§.", "").trim();

        if (line.contains("悄悄")) return false;
        if (line.isEmpty()) return false;

        line = TIME_PREFIX.matcher(line).replaceFirst("").trim();
        if (line.isEmpty()) return false;
        if (SEP_LINE.matcher(line).matches()) return false;
        for (String tag : EXCLUDE_TAGS) {
            if (line.startsWith(tag)) return false;
        }

        if (line.startsWith("你屏蔽了")
                || line.startsWith("你已不再屏蔽")
                || line.startsWith("你已屏蔽")) {
            // Block and unblock notices are consumed and reported as handled, but they are not
            // stored.
            return true;
        }

        String channel = CH_OTHER;
        String fromFull = "";
        String text = line;
        String place = "";

        for (String sys : new String[]{"隐秘的声音", "隐秘的时间", "服务器公告", "系统公告", "公告"}) {
            // System entries skip both the repeat check and mention detection. Leading separator
            // characters after the prefix are stripped, and the text is cut to 300 characters.
            if (line.startsWith(sys)) {
                String t = line.substring(sys.length()).trim();
                while (!t.isEmpty() && "»>＞:：".indexOf(t.charAt(0)) >= 0) {
                    t = t.substring(1).trim();
                }
                Entry se = new Entry();
                se.time = System.currentTimeMillis();
                se.channel = CH_SYS;
                se.from = sys;
                se.text = t.length() > 300 ? t.substring(0, 300) : t;
                load();
                LIST.add(0, se);
                while (LIST.size() > MAX) LIST.remove(LIST.size() - 1);
                version++;
                save();
                return true;
            }
        }

        int tagPos = -1;
        String tagHit = null;
        // The tag appearing earliest in the line wins. For example, "[G]" at index 0 beats "[交易]"
        // at index 5 and gives the world channel. Only the trade, nation and land tags have their
        // own channels; all others map to world.
        for (String tag : new String[]{"[G]", "[世界]", "[交易]", "[末地]", "[地狱]", "[领地]", "[国家]"}) {
            int idx = line.indexOf(tag);
            if (idx >= 0 && (tagPos < 0 || idx < tagPos)) {
                tagPos = idx;
                tagHit = tag;
            }
        }
        if (tagPos >= 0) {
            channel = "[交易]".equals(tagHit) ? CH_TRADE
                    : "[国家]".equals(tagHit) ? CH_NATION
                    : "[领地]".equals(tagHit) ? CH_LAND : CH_WORLD;
            String rest = line.substring(tagPos + tagHit.length()).trim();
            rest = skipDecor(rest);
            rest = skipDecor(rest);
            // The ASCII colon is tried before the full-width one. The sender is readName of the
            // last space-separated token before the colon, so "Lord Bob: hi" gives "Bob" with text
            // "hi". A colon at index 0 leaves no sender. Setting line to "" stops the later forms
            // from running.
            int colon = rest.indexOf(':');
            if (colon < 0) colon = rest.indexOf('：');
            if (colon > 0) {
                String namePart = rest.substring(0, colon).trim();
                String[] toks = namePart.split("[ ]+");
                fromFull = toks.length > 0 ? readName(toks[toks.length - 1]) : namePart;
                text = rest.substring(colon + 1).trim();
            } else {
                text = rest;
            }
            line = "";
        }

        // Nation form: the place is the part before the bar without the leading "国家". The name
        // comes after the bar and any decorations, and then leading symbols are stripped from the
        // message. If no name is found, line stays non-empty and the land form is tried next.
        if (!line.isEmpty() && line.startsWith("国家")) {
            int sep = line.indexOf('|');
            if (sep < 0) sep = line.indexOf('｜');
            if (sep > 0) {
                String tail = skipDecor(line.substring(sep + 1).trim());
                String name = readName(tail);
                if (!name.isEmpty()) {
                    channel = CH_NATION;
                    place = line.substring(0, sep).replaceFirst("^国家[ ]*", "").trim();
                    fromFull = name;
                    String rem = tail.substring(name.length()).trim();
                    while (!rem.isEmpty()
                            && !Character.isLetterOrDigit(rem.charAt(0))
                            && !Character.isIdeographic(rem.charAt(0))) {
                        rem = rem.substring(1);
                    }
                    text = rem.trim();
                    line = "";
                }
            }
        }

        if (!line.isEmpty()) {
            // Land form: it applies only when a known role from ROLES follows the bar. The role
            // itself is discarded, and the place is everything before the bar.
            int sep = line.indexOf('|') > 0 ? line.indexOf('|') : line.indexOf('｜');
            if (sep > 0) {
                String tail = line.substring(sep + 1).trim();
                String role = null;
                for (String r : ROLES) {
                    if (tail.startsWith(r)) {
                        role = r;
                        break;
                    }
                }
                if (role != null) {
                    String after = skipDecor(tail.substring(role.length()).trim());
                    String name = readName(after);
                    if (!name.isEmpty()) {
                        channel = CH_LAND;
                        place = line.substring(0, sep).trim();
                        fromFull = name;
                        String rem = after.substring(name.length()).trim();
                        while (!rem.isEmpty()
                                && !Character.isLetterOrDigit(rem.charAt(0))
                                && !Character.isIdeographic(rem.charAt(0))) {
                            rem = rem.substring(1);
                        }
                        text = rem.trim();
                        line = "";
                    }
                }
            }
        }

        if (text.isEmpty()) text = line;

        load();
        long nowCheck = System.currentTimeMillis();
        // Stored text is cut to 300 characters; the repeat check compares it in that form.
        String stored = text.length() > 300 ? text.substring(0, 300) : text;
        // Skip a repeat of one of the last three messages within 20 seconds
        for (int i = 0; i < Math.min(3, LIST.size()); i++) {
            // Only the three newest entries are checked, and they are compared by text alone, not
            // by channel or sender.
            Entry z = LIST.get(i);
            if (Objects.equals(z.text, stored) && nowCheck - z.time < 20000) {
                return false;
            }
        }

        Entry e = new Entry();
        e.time = nowCheck;
        e.channel = channel;
        // The stored sender has its titles stripped, but the own-message check below uses the raw
        // fromFull.
        e.from = stripTitles(fromFull);
        e.place = place;
        e.text = stored;
        String me = Session.name == null ? "" : Session.name;
        if (!me.isEmpty() && text != null && !text.isEmpty()
                && (fromFull == null || !fromFull.equalsIgnoreCase(me))) {
            // Matching is a case-insensitive substring test on the untruncated text, so the name
            // "Bob" also matches "bobby". Errors from the voice alert or the toast are swallowed
            // so the entry is still stored.
            if (text.contains("@" + me) || text.toLowerCase().contains(me.toLowerCase())) {
                e.mentioned = true;
                try {
                    voice();
                    toast("有人在「" + channel + "」提到了你");
                } catch (Throwable ignored) {
                }
            }
        }
        LIST.add(0, e);
        while (LIST.size() > MAX) LIST.remove(LIST.size() - 1);
        version++;
        save();
        return true;
    }

    /**
     * Returns the distinct non-empty places in newest-first order of their first appearance.
     */
    public static synchronized List<String> places() {
        load();
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Entry e : LIST) {
            if (e.place != null && !e.place.isEmpty()) set.add(e.place);
        }
        return new ArrayList<>(set);
    }

    public static synchronized void clear() {
        load();
        // The empty list is saved, so the file is emptied as well.
        LIST.clear();
        version++;
        save();
    }

    // Removes up to 8 leading bracketed titles that are short or consist only of numbers and punctuation
    public static String stripTitles(String from) {
        // Example: "【1】[VIP] Bob" becomes "Bob", because "1" is all digits and "VIP" is only 3
        // characters. "[Admin] Bob" stays as it is. An unclosed bracket stops the loop, and if
        // everything would be stripped the trimmed original is returned.
        if (from == null || from.isEmpty()) return "";
        String s = from.trim();
        for (int i = 0; i < 8; i++) {
            if (!(s.startsWith("【") || s.startsWith("[") || s.startsWith("〔"))) break;
            int e;
            if (s.charAt(0) == '【') e = s.indexOf('】');
            else if (s.charAt(0) == '〔') e = s.indexOf('〕');
            else e = s.indexOf(']');
            if (e <= 0) break;
            String inside = s.substring(1, e).trim();
            String letters = inside.replaceAll("[①-⑳⓪0-9０-９\\s\\p{Punct}]", "");
            if (inside.length() > 3 && !letters.isEmpty()) break;
            s = s.substring(e + 1).trim();
        }
        return s.isEmpty() ? from.trim() : s;
    }
}
