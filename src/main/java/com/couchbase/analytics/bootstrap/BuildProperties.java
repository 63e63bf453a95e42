/*
 * Reads a classpath JSON resource once, during class initialization, and exposes it through static
 * accessors. If the resource is absent or fails to parse, a warning is logged and the text node
 * "N/A" is stored instead, so the field is never null. getBuildVersion pulls the "build.version"
 * field from that tree and can optionally require it to parse as a product version.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.compat.ProductVersion;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildProperties {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final JsonNode properties;
    public static final String BUILD_PROPERTIES_JSON = "build-properties.json";

    static {
        JsonNode buildPropertiesTmp = null;
        try (InputStream is = BuildProperties.class.getClassLoader().getResourceAsStream(BUILD_PROPERTIES_JSON)) {
            if (is == null) {
                LOGGER.log(Level.WARN, BUILD_PROPERTIES_JSON + " not in classpath");
            } else {
                buildPropertiesTmp = new ObjectMapper().readTree(new InputStreamReader(is, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Exception loading " + BUILD_PROPERTIES_JSON, e);
        } finally {
            // Assigning in finally gives the final field one value on every path, including when
            // reading or parsing throws.
            properties = buildPropertiesTmp == null ? TextNode.valueOf("N/A") : buildPropertiesTmp;
        }
    }

    private BuildProperties() {
    }

    public static JsonNode getBuildProperties() {
        return properties;
    }

    public static Optional<String> getBuildVersion(boolean validate) {
        // When properties is the "N/A" text node, Jackson's get on a non-object node returns null,
        // so this path returns empty.
        JsonNode buildVersionNode = properties.get("build.version");
        if (buildVersionNode == null) {
            LOGGER.debug("'build.version' not present in {}!", BUILD_PROPERTIES_JSON);
            return Optional.empty();
        }
        String buildVersion = buildVersionNode.asText();
        if (!validate) {
            return Optional.of(buildVersion);
        }
        ProductVersion productVersion = null;
        try {
            // The parsed value only feeds the log; any exception from parsing marks the version
            // invalid.
            productVersion = ProductVersion.valueOf(buildVersion);
        } catch (Exception e) {
            LOGGER.debug("build version {} failed validation as product version", buildVersion, e);
            return Optional.empty();
        }
        LOGGER.debug("validated build version {} as product version {}", buildVersion, productVersion);
        // The original string is returned, not a form rebuilt from the parsed ProductVersion.
        return Optional.of(buildVersion);
    }

}
