/*
 * Defines the form fields for each task type and the arithmetic used on their free-text values.
 * Each type maps to an ordered list of fields. A field has a storage key, a label, a placeholder
 * and optional fixed choices. of() resolves a type name, first by an exact match and then by
 * keyword. The numeric helpers strip every character except digits and dots before parsing, and
 * they return 0 on any bad input. resolveChunks, priceOf and chunkCount turn the entered values
 * into a chunk count and a total price.
 */
package com.daldavik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 按任务类型定义「结构化栏目」。 */
public final class TaskFieldDefs {
    /** 一个结构化栏目：key 存取用，label 显示，ph 占位提示，options 为可选项（无则为 null）。 */
    public static final class F {
        /**
         * options is null, never empty, when a field has no fixed choices; callers treat a
         * non-null value as a choice field.
         */
        public final String k, label, ph; public final String[] options;
        public F(String k, String label, String ph, String... options) {
            this.k = k; this.label = label; this.ph = ph;
            // A call with no trailing arguments passes an empty varargs array, which becomes null
            // here.
            this.options = (options == null || options.length == 0) ? null : options;
        }
    }

    /**
     * Insertion order is kept, so the types iterate in the order they are registered below.
     */
    private static final Map<String, List<F>> MAP = new LinkedHashMap<>();
    /**
     * One map art covers 8×8 chunks, so each art counts as 64 chunks in the totals.
     */
    public static final int CHUNKS_PER_MAPART = 64;
    static {
        // 招工类
        MAP.put("招工类", List.of(
                new F("job", "招什么工", "如：挖矿工 / 建筑小工"),
                new F("need", "需要人数", "如：3"),
                new F("hasPlace", "是否指定地点", "", "有", "无"),
                new F("place", "工作地点", "如：主城东侧矿洞"),
                new F("hasTime", "是否指定时间", "", "有", "无"),
                new F("time", "工作时间", "如：每天 20:00-22:00"),
                new F("payType", "结算方式", "", "日结", "完工结", "按件计", "面议"),
                new F("total", "工钱（云币）", "如：5000"),
                new F("mat", "材料/耗材谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // 黑奴类
        MAP.put("黑奴类", List.of(
                new F("work", "工作类型", "", "拆地图画", "挖区块", "清理建筑", "其它"),
                new F("dim", "地图画类型", "", "2D（平面）", "3D（立体）"),
                new F("maps", "地图画幅数", "如：2（1 幅 = 8×8 = 64 区块）"),
                new F("chunks", "区块数量", "如：128（1 区块 = 16×16 格）"),
                new F("price", "每区块单价", "如：200（云币/区块）"),
                new F("mat", "工具/耗材谁出", "", "发布人提供", "接取人自备"),
                new F("check", "验收标准", "如：区块内方块全部清空、地面平整"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // 跑腿/跑商（同一套）
        List<F> errands = List.of(
                new F("work", "工作类型", "", "跑腿送物", "搬运物资", "代购代买"),
                new F("item", "物品/事项", "如：送 3 组金胡萝卜"),
                new F("from", "起点", "地点或坐标"),
                new F("to", "终点", "地点或坐标"),
                new F("risk", "风险/押金", "如：押金 500 云币"),
                new F("check", "验收标准", "如：收件人确认"),
                new F("mat", "材料/耗材谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("extra", "补充说明", "没有补充就填「无」"));
        // Both errand types share this one list instance.
        MAP.put("跑腿类", errands);
        MAP.put("跑商类", errands);
        // 建造
        MAP.put("建造类", List.of(
                new F("place", "建造地点", "如：共和国之港东侧空地"),
                new F("size", "预计尺寸", "如：20×15×12"),
                new F("style", "风格", "如：中世纪石木风格"),
                new F("hasRef", "是否有参考图", "", "有", "无"),
                new F("ref", "参考图/蓝图", "链接或说明"),
                new F("mat", "材料由谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("done", "希望何时完工", "如：完成期限前 2 天"),
                new F("check", "怎样算完成", "如：外观一致、可正常使用"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // 农业
        MAP.put("农业类", List.of(
                new F("crop", "作物/动物", "如：小麦、牛"),
                new F("amount", "数量", "如：3 组"),
                new F("place", "地块位置", "坐标或描述"),
                new F("mat", "种子/工具由谁提供", "", "发布人提供", "接取人自备"),
                new F("check", "验收标准", "如：成熟收获并交付"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // 战斗
        MAP.put("战斗类", List.of(
                new F("target", "目标怪物/对手", "如：凋灵骷髅"),
                new F("amount", "数量", "如：20 只"),
                new F("gear", "装备/技能要求", "如：下界合金套"),
                new F("place", "地点", "坐标或区域"),
                new F("loot", "战利品归属", "", "归发布人", "归接取人", "各取所需"),
                new F("mat", "材料/耗材谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // 探索
        MAP.put("探索类", List.of(
                new F("target", "目标地点/遗迹", "名称"),
                new F("place", "坐标", "x, y, z"),
                new F("goal", "目的", "如：测绘/取样/截图"),
                new F("proof", "交付凭证", "如：截图 + 坐标"),
                new F("mat", "材料/耗材谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // 收集
        MAP.put("收集类", List.of(
                new F("item", "物品名称", "如：金胡萝卜"),
                new F("amount", "数量", "如：64 个"),
                new F("quality", "品质/附魔要求", "如：无要求"),
                new F("place", "交付地点", "地点或坐标"),
                new F("mat", "材料/耗材谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("extra", "补充说明", "没有补充就填「无」")));
        // RP
        MAP.put("RP类", List.of(
                new F("scene", "剧情/场景", "简述剧情"),
                new F("role", "角色要求", "如：需要 3 名玩家"),
                new F("time", "时间", "如：周末晚上"),
                new F("place", "地点", "场景地点"),
                new F("mat", "材料/耗材谁提供", "", "发布人提供", "接取人自备", "双方各半"),
                new F("extra", "补充说明", "没有补充就填「无」")));
    }

    private TaskFieldDefs() {}

    /** 依类型名取栏目（按关键字归类）。未命中回空。 */
    public static List<F> of(String type) {
        // An exact name match wins; otherwise the keyword checks below run in order, and the first
        // hit decides, so a name containing both 跑腿 and 建筑 resolves to 跑腿类.
        List<F> fs = MAP.get(type);
        if (fs == null && type != null) {
            String t = type;
            if (t.contains("招工") || t.contains("雇佣") || t.contains("打工")) fs = MAP.get("招工类");
            else if (t.contains("黑奴") || t.contains("苦力")) fs = MAP.get("黑奴类");
            else if (t.contains("跑腿") || t.contains("跑商") || t.contains("搬运")) fs = MAP.get("跑腿类");
            else if (t.contains("建造") || t.contains("建筑")) fs = MAP.get("建造类");
            else if (t.contains("农业") || t.contains("种植")) fs = MAP.get("农业类");
            else if (t.contains("战斗") || t.contains("讨伐")) fs = MAP.get("战斗类");
            else if (t.contains("探索")) fs = MAP.get("探索类");
            else if (t.contains("收集") || t.contains("采集")) fs = MAP.get("收集类");
            else if (t.contains("RP") || t.contains("扮演")) fs = MAP.get("RP类");
        }
        // A miss returns a new mutable empty list, while a hit returns the shared immutable
        // List.of, so callers must not modify the result.
        return fs == null ? new ArrayList<>() : fs;
    }

    public static boolean has(String type) { return !of(type).isEmpty(); }

    /** 是否按区块计价（黑奴/苦力类）。 */
    public static boolean perChunk(String type) {
        // This uses only a substring test, separate from of(), so it is false for an exact name
        // such as 跑腿类 even when of() returns fields.
        return type != null && (type.contains("黑奴") || type.contains("苦力"));
    }

    /** 解析 "x, y" 坐标（允许 , ， 空格、可带负号）。 */
    private static int[] pair(String s) {
        if (s == null) return null;
        // The 1–7 digit cap keeps each number inside int range; find takes the first pair, so "12,
        // -3" gives {12, -3}.
        Matcher m = Pattern.compile("(-?\\d{1,7})\\s*[,， ]\\s*(-?\\d{1,7})").matcher(s);
        if (!m.find()) return null;
        try { return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))}; }
        catch (Exception e) { return null; }
    }

    /** 地图画「几幅」→ 折算成等效区块（1 幅=8×8=64 区块）。 */
    public static int mapArtChunks(String s) {
        if (s == null) return 0;
        try {
            // "2幅" strips to "2" and gives 128, and "1.5" gives 96. A minus sign is stripped too,
            // and an empty result or one with two dots such as "3.2.1" throws and gives 0.
            double d = Double.parseDouble(s.replaceAll("[^0-9.]", ""));
            return (int) Math.round(d * CHUNKS_PER_MAPART);
        } catch (Exception e) { return 0; }
    }

    /** 区块总数：地图画按「幅数×64」折算，其它读「区块数量」栏。 */
    public static int resolveChunks(Map<String, String> vals) {
        if (vals == null) return 0;
        String work = vals.getOrDefault("work", "");
        // For map-art work with "2" in maps this returns 128; if maps yields 0 it falls back to
        // the chunks field.
        if (work.contains("地图画")) {
            int via = mapArtChunks(vals.get("maps"));
            if (via > 0) return via;
        }
        String c = vals.get("chunks");
        if (c == null) return 0;
        // The chunks text is rounded to a whole number, so "128.6" gives 129.
        try { return (int) Math.round(Double.parseDouble(c.replaceAll("[^0-9.]", ""))); }
        catch (Exception e) { return 0; }
    }

    public static double num(String s) {
        if (s == null) return 0;
        // This uses the same strip-and-parse as above, so "500 云币" gives 500.0 and unparseable
        // text gives 0.
        try { return Double.parseDouble(s.replaceAll("[^0-9.]", "")); } catch (Exception e) { return 0; }
    }

    /** 总金额 = 数量 × 单价（忽略单位，只取数字）。 */
    public static long priceOf(int amount, String price) {
        if (amount <= 0 || price == null) return 0;
        // The price is cut to a whole number before multiplying, so an amount of 3 with "199.9云币"
        // gives 3 × 199 = 597.
        try { return amount * (long) Double.parseDouble(price.replaceAll("[^0-9.]", "")); }
        catch (Exception e) { return 0; }
    }
    /** 两个区块坐标之间（含两端）的区块数。 */
    public static int chunkCount(String from, String to) {
        int[] a = pair(from), b = pair(to);
        if (a == null || b == null) return 0;
        // Both ends are counted, so (0,0) to (2,3) gives 3 × 4 = 12 chunks, and the order of the
        // two corners does not matter.
        return (Math.abs(b[0] - a[0]) + 1) * (Math.abs(b[1] - a[1]) + 1);
    }

}
