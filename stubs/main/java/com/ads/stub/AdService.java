package com.ads.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad service: it serves no ad and only records which ads were requested.
 */
public class AdService {
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static void load(String format) {
        requests.add(format);
    }
}
