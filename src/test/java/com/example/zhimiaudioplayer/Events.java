package com.example.zhimiaudioplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mivitec.app.host.ExampleHost;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

/** The JSON events that the host has printed: their types, or the data of one type. */
final class Events {
    private Events() {
    }

    static List<Object> of(ExampleHost host, String type) {
        List<Object> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, since timers may print meanwhile.
        synchronized (host.printed) {
            for (String line : host.printed) {
                // Only lines whose data is a JSON object count; the +4 skips " -> ".
                int at = line.indexOf(" -> {");
                JSONObject event = at > 0 ? JSON.parseObject(line.substring(at + 4)) : null;
                if (event != null && (type == null || type.equals(event.getString("type")))) {
                    // With no type this collects each event's type; with a type it collects each
                    // event's "data" as a Double.
                    found.add(type == null ? event.getString("type") : event.getDouble("data"));
                }
            }
        }
        return found;
    }

    /**
     * The types of the events other than the timers' ticks: a tick under way when playback ends
     * may print after finish, since Timer.cancel does not wait for it; assertSilent shows that no
     * tick follows.
     */
    static List<Object> withoutTicks(ExampleHost host) {
        List<Object> types = of(host, null);
        // removeAll drops every occurrence, not just the first.
        types.removeAll(List.of("currentTime", "recorderPower", "playerPower"));
        return types;
    }

    /** Lets a timer tick that is under way end, then checks that nothing more is printed for a while. */
    static void assertSilent(ExampleHost host, double seconds) throws Exception {
        host.exec("wait 0.1");
        int printed = host.printed.size();
        host.exec("wait " + seconds);
        assertEquals(printed, host.printed.size());
    }
}
