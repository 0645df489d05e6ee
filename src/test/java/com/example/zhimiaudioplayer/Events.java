package com.example.zhimiaudioplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mivitec.app.host.ExampleHost;

import java.util.ArrayList;
import java.util.List;

/** The data of the JSON events of one type that the host has printed. */
final class Events {
    private Events() {
    }

    static List<Object> of(ExampleHost host, String type) {
        List<Object> data = new ArrayList<>();
        synchronized (host.printed) {
            for (String line : host.printed) {
                int at = line.indexOf(" -> {");
                if (at > 0 && type.equals(JSON.parseObject(line.substring(at + 4)).getString("type"))) {
                    data.add(JSON.parseObject(line.substring(at + 4)).get("data"));
                }
            }
        }
        return data;
    }
}
