/*
 * Checks that ScaleoutServerParameters reads soss_params.txt from the directory named by the
 * SOSS_HOME system property, reports each bad line as path, line number and reason, and keeps
 * defaults for settings it rejects. The property is cleared after each test so no later test sees
 * it.
 */
package com.evtania.client.messaging;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScaleoutServerParametersTest {

    @TempDir
    Path sossHome;

    @AfterEach
    void clearSossHome() {
        System.clearProperty("SOSS_HOME");
    }

    @Test
    void malformedLinesAreReportedAndKeepTheDefaults() throws Exception {
        Path params = Files.write(sossHome.resolve("soss_params.txt"), List.of("svr_port 7000", "svr_port", "mgt_port 70000"));
        System.setProperty("SOSS_HOME", sossHome.toString());

        ScaleoutServerParameters parameters = new ScaleoutServerParameters();

        String file = params.toFile().getAbsolutePath();
        assertEquals(file + "(2): Syntax: svr_port" + System.lineSeparator()
                + file + "(3): mgt_port - Invalid port value: 70000" + System.lineSeparator(), parameters.getErrors());
        assertEquals(7000, parameters.serverPort);
        // The rejected management port leaves the default 717 in place.
        assertEquals(717, parameters.managementPort);
    }
}
