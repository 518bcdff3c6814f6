package ru.branora.archive;

import java.util.HashMap;
import java.util.Map;

public class Session {
    public static final String DEFAULT_KEY = StringDecoder.decode("");
    public static final String DEFAULT_VALUE = StringDecoder.decode("");

    public final Map<String, String> modules = new HashMap<>();
}
