package com.zalrivex.sandboxed.utils.text.legacy;

import com.zalrivex.sandboxed.utils.ConfigHandler;

/**
 * Gives the raw text of a message from messages.yml, '&' codes untranslated.
 */
public final class LegacyLoggingUtils {

    private LegacyLoggingUtils() {
    }

    /**
     * Puts each argument in place of {0}, {1} and so on, in order. A missing key gives the key
     * itself.
     */
    public static String getMessage(String key, Object... args) {
        String message = ConfigHandler.getMessages().getString(key, key);
        for (int i = 0; i < args.length; i++)
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        return message;
    }
}
