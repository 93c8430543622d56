/*
 * Supported UI languages, each with a stable numeric code that AppContext reads from cur_language.
 * fromCode maps a stored code back, getLanguageCode turns the current language into a short tag,
 * and toString gives a display name from string resources.
 */
package club.cynotor.app.core.config;

import club.cynotor.app.core.R;
import club.cynotor.base.AppContext;

/**
 * 支持的语言种类
 */

public enum Language {

    kChinese(0), kEnglish(1);

    private int code;

    Language(int code) {

        this.code = code;

    }

    public static Language fromCode(int code) {

        for (Language lan : values()) {

            if (lan.code == code) return lan;

        }

        // Any unmatched code ends here, such as the -1 AppContext reads when no language is saved.
        return kChinese;

    }

    public static String getLanguageCode() {

        String result = "zh";

        Language language = club.cynotor.app.core.runtime.AppContext.getLanguage();

        // The default branch is never reached with these two constants, so the result is either zh
        // or en.
        switch (language) {
            case kChinese: result = "zh"; break;
            case kEnglish: result = "en"; break;
            default: break;
        }

        return result;

    }

    @Override
    public String toString() {

        String result = "UN KNOW";

        switch (this) {

            case kChinese: result = AppContext.getContext().getString(R.string.language_chinese); break;
            case kEnglish: result = AppContext.getContext().getString(R.string.language_english); break;
            default: break;

        }

        return result;

    }

}
