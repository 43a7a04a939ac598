package com.telrator.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings shipped with the library (NewConfig.properties beside this class), read by path,
 * e.g. /server/config/security/authentication/kerberos/Debug. "true" and "false" are Booleans, the rest Strings.
 */
public class NewConfig {
    private static final Properties settings = new Properties();

    static {
        try {
            InputStream in = NewConfig.class.getResourceAsStream("NewConfig.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read NewConfig.properties", e);
        }
    }

    public static Object getValue(String path) {
        String value = settings.getProperty(path);
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
