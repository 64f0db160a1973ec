/*
 * Holds the process settings as one Jackson ObjectNode tree, created on first use by a
 * synchronized singleton that loads config.json from the working directory. Keys with slashes walk
 * or build nested objects. setString changes only the tree in memory, and getString sees the
 * change at once. Nothing reaches disk until Save is called.
 */
package elbelor.cmn;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the process, kept in config.json of the working directory. Keys are slash paths such
 * as "modernizer/geometry/position", stored as nested JSON objects.
 */
public class Config {
    protected static Logger log = LoggerFactory.getLogger(Config.class);

    public static final String CONFIG_FILE = "config.json";

    private static Config instance = null;

    private final ObjectMapper mapper = new ObjectMapper();
    private ObjectNode root;

    /**
     * Synchronized so that two threads making the first call cannot build two instances with
     * separate trees.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    private Config() {
        root = mapper.createObjectNode();
        File file = defaultFile();
        // A missing file, a read error, or JSON whose top is not an object leaves the empty tree,
        // so every read then returns its default.
        if (file.exists()) {
            try {
                JsonNode node = mapper.readTree(file);
                if (node instanceof ObjectNode) {
                    root = (ObjectNode) node;
                }
            } catch (IOException e) {
                log.warn("Config read failed : " + file, e);
            }
        }
    }

    private static File defaultFile() {
        return new File(System.getProperty("user.dir"), CONFIG_FILE);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public synchronized String getString(String key, String def) {
        JsonNode node = root;
        // path never returns null, so a missing step gives a missing node. For example, "a/b/c" on
        // {"a":1} ends on a missing node and returns def.
        for (String name : key.split("/")) {
            node = node.path(name);
        }
        // Objects, arrays, missing nodes and JSON null give def. A number or boolean comes back as
        // text, so 12 gives "12".
        return (node.isValueNode() && !node.isNull()) ? node.asText() : def;
    }

    public synchronized void setString(String key, String value) {
        String[] names = key.split("/");
        ObjectNode node = root;
        for (int i = 0; i < names.length - 1; i++) {
            JsonNode child = node.get(names[i]);
            // A missing step, or one that holds a non-object value, is replaced by a new empty
            // object. Setting "a/b" when "a" is 5 therefore discards the 5.
            node = (child instanceof ObjectNode) ? (ObjectNode) child : node.putObject(names[i]);
        }
        node.put(names[names.length - 1], value);
    }

    /**
     * Writes the settings to path, or back to config.json of the working directory when it is null.
     */
    public synchronized void Save(String path) {
        File file = (path == null) ? defaultFile() : new File(path);
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, root);
        } catch (IOException e) {
            log.warn("Config save failed : " + file, e);
        }
    }
}
