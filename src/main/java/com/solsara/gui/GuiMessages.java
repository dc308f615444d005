/*
 * Resolves UI text for one language chosen at run time. The current code and its bundle live in
 * two volatile static fields, seeded from GuiPrefs when the class loads and replaced by
 * applyLanguage. t looks a key up in that bundle, then in the root bundle, then falls back to the
 * key itself, and formats only when arguments are given. Codes are normalized to system, en, zh,
 * ja or es before toLocale maps them, with system read from the JVM default locale.
 */
package com.solsara.gui;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/// GUI 文本资源管理。
///
/// 根据用户设置动态选择语言包，支持中文、英文、日文和西班牙文。
/// 当特定语言文件中不存在某个键时，会回退到根语言包。
public final class GuiMessages {

    /// 控制器：禁用 Locale 回退以避免意外的语言切换。
    private static final ResourceBundle.Control fallbackControl = new ResourceBundle.Control() {
        // This control sits above languageCode and bundle because static fields initialize in text
        // order and loadBundle needs it already set.
        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            // Returning null stops getBundle from retrying with the JVM default locale, so a
            // language without its own file falls to the base Messages bundle.
            return null;
        }
    };

    /// 当前语言代码。
    private static volatile String languageCode = normalizeLanguageCode(GuiPrefs.languageCode());

    /// 当前语言包。
    private static volatile ResourceBundle bundle = loadBundle(languageCode);

    /// 根语言包，用于查找未在特定语言中定义的键。
    private static final ResourceBundle rootBundle = ResourceBundle.getBundle(
            "com.solsara.gui.messages.Messages",
            Locale.ROOT,
            fallbackControl
    );

    private GuiMessages() {
    }

    /// 语言选择项（用于语言选择下拉框）。
    public record LanguageChoice(String code, String label) {
        @Override
        public String toString() {
            // Returning only the label lets components that render items through toString show the
            // localized name.
            return label;
        }
    }

    /// 获取所有支持的语言选择项。
    ///
    /// @return 语言选择项列表
    public static List<LanguageChoice> languageChoices() {
        // Labels go through t on each call, so the list reflects the language active now and must
        // be rebuilt after a switch.
        return List.of(
                new LanguageChoice("system", t("language.system")),
                new LanguageChoice("en", t("language.english")),
                new LanguageChoice("zh", t("language.chinese")),
                new LanguageChoice("ja", t("language.japanese")),
                new LanguageChoice("es", t("language.spanish"))
        );
    }

    /// 获取当前语言代码。
    ///
    /// @return 语言代码
    public static String currentLanguageCode() {
        return languageCode;
    }

    /// 设置并持久化语言代码。
    ///
    /// @param code 语言代码
    public static void setLanguageCode(String code) {
        applyLanguage(code, true);
    }

    /// 设置运行时语言代码（不持久化到 preferences）。
    ///
    /// @param code 语言代码
    public static void setRuntimeLanguageCode(String code) {
        applyLanguage(code, false);
    }

    /// 应用语言设置。
    ///
    /// @param code 语言代码
    /// @param persist 是否持久化到 preferences
    private static void applyLanguage(String code, boolean persist) {
        String normalized = normalizeLanguageCode(code);
        languageCode = normalized;
        bundle = loadBundle(normalized);
        if (persist) {
            // Only the normalized code is stored, so setLanguageCode("ZH-tw") saves "zh".
            GuiPrefs.setLanguageCode(normalized);
        }
    }

    /// 获取当前 Locale。
    ///
    /// @return 当前语言对应的 Locale
    public static Locale currentLocale() {
        return toLocale(languageCode);
    }

    /// 翻译指定的文本键。
    ///
    /// 如果键不存在，返回键本身。支持参数替换。
    ///
    /// @param key 文本键
    /// @param args 文本参数
    /// @return 翻译后的文本
    public static String t(String key, Object... args) {
        String message = lookup(key);
        // Without arguments the text comes back raw, braces and apostrophes as written; with
        // arguments MessageFormat parses it and a literal single quote must be doubled.
        if (args == null || args.length == 0) {
            return message;
        }
        // The static format uses the JVM default format locale for numbers and dates, not
        // currentLocale().
        return MessageFormat.format(message, args);
    }

    /// 查找指定键的翻译文本。
    ///
    /// 先在特定语言包中查找，若不存在则回退到根语言包，若仍不存在则返回键本身。
    ///
    /// @param key 文本键
    /// @return 文本值
    private static String lookup(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ignored) {
            try {
                return rootBundle.getString(key);
            } catch (MissingResourceException ignored2) {
                // A missing key shows as itself, e.g. "language.english", instead of failing.
                return key;
            }
        }
    }

    /// 加载指定语言的语言包。
    ///
    /// @param languageCode 语言代码
    /// @return 语言包
    private static ResourceBundle loadBundle(String languageCode) {
        return ResourceBundle.getBundle(
                "com.solsara.gui.messages.Messages",
                toLocale(languageCode),
                fallbackControl
        );
    }

    /// 将语言代码标准化为内部代码。
    ///
    /// 支持普通代码（en/zh/ja/es）和特殊值（system）。
    ///
    /// @param code 语言代码
    /// @return 标准化的语言代码
    private static String normalizeLanguageCode(String code) {
        // Null, blank and "system" in any case all map to "system".
        if (code == null || code.isBlank() || "system".equalsIgnoreCase(code)) {
            return "system";
        }
        // Prefix matching after lowercasing: "zh_TW" and "ZH-Hant" give "zh", "es-MX" gives "es",
        // while "fr" or "de" end up as "en".
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        // 标准化不同地区变体到统一代码
        if (normalized.startsWith("zh")) {
            return "zh";
        }
        if (normalized.startsWith("ja")) {
            return "ja";
        }
        if (normalized.startsWith("es")) {
            return "es";
        }
        // 默认回退到英文
        return "en";
    }

    /// 将语言代码转换为 Locale 对象。
    ///
    /// 对于 system 值，根据系统 Locale 返回对应语言。
    ///
    /// @param code 语言代码
    /// @return 对应的 Locale
    private static Locale toLocale(String code) {
        if ("system".equals(code)) {
            // System is resolved on each call from the current JVM default, so the stored code
            // stays "system" while the locale it yields can change.
            String language = Locale.getDefault().getLanguage();
            if (Locale.CHINESE.getLanguage().equals(language)) {
                // Every Chinese default, Taiwan or Hong Kong included, maps to simplified Chinese.
                return Locale.SIMPLIFIED_CHINESE;
            }
            if (Locale.JAPANESE.getLanguage().equals(language)) {
                return Locale.JAPANESE;
            }
            if ("es".equals(language)) {
                return Locale.forLanguageTag("es");
            }
            return Locale.ENGLISH;
        }
        // Codes arriving here are already normalized, so default covers "en".
        return switch (code) {
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            case "ja" -> Locale.JAPANESE;
            case "es" -> Locale.forLanguageTag("es");
            default -> Locale.ENGLISH;
        };
    }
}
