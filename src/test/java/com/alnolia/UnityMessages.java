package com.alnolia;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the plug-ins sent to Unity, as the UnityPlayer stand-in logs it: "object.method(text)". */
public final class UnityMessages {
    /**
     * Messages come back in send order; the list is empty when nothing was sent since the log was
     * reset.
     */
    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
