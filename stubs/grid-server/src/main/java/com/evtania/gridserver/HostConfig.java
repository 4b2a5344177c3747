// Part of a stand-in for the grid server (not the real server): the host's soss_params.txt, read as a host reads it.
package com.evtania.gridserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HostConfig {
    static final String FILE_NAME = "soss_params.txt";
    // The port a host listens on when its file names none.
    static final int DEFAULT_SERVER_PORT = 718;
    // One parameter a line: a word-character name, whitespace, then the value.
    private static final Pattern LINE = Pattern.compile("^(\\w+)\\s+(.+)$");

    private HostConfig() {
    }

    // The svr_port named in configDir/soss_params.txt; other parameters and lines that are no parameter are skipped.
    static int serverPort(File configDir) throws IOException {
        int port = DEFAULT_SERVER_PORT;
        for (String line : Files.readAllLines(new File(configDir, FILE_NAME).toPath())) {
            Matcher m = LINE.matcher(line);
            if (m.matches() && m.group(1).equals("svr_port")) {
                port = Integer.parseInt(m.group(2));
            }
        }
        return port;
    }
}
