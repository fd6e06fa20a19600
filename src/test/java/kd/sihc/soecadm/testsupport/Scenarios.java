/*
 * Turns scenario files into JSONObject values that tests may edit, then serializes them back to
 * text for Host.run.
 */
package kd.sihc.soecadm.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Loads the scenarios under scenarios/ and runs them through the stand-in host. */
public final class Scenarios {
    private Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            // Paths resolve against the working directory, and each call parses a new object. A
            // missing or unreadable file becomes an IllegalStateException, so tests need no
            // checked exceptions.
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios", name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Host run(String name) {
        return run(load(name));
    }

    public static Host run(JSONObject scenario) {
        return Host.run(scenario.toJSONString());
    }
}
