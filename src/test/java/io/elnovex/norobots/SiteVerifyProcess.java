/*
 * Launches SiteVerifyServer.java as a source file with the running JVM's java command, passing
 * port 0, the secret and the tokens. It then blocks until the server's first output line names the
 * port it chose.
 */
package io.elnovex.norobots;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/SiteVerifyServer.java as a child process on any free loopback port.
 */
class SiteVerifyProcess implements AutoCloseable {

    final Process process;
    final BufferedReader output;
    final int port;

    SiteVerifyProcess(String secret, String... tokens) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/SiteVerifyServer.java", "0", secret));
        command.addAll(Arrays.asList(tokens));
        // Stderr goes to the test's own console, and stdout is kept for the port line and for the
        // later request lines.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String first = output.readLine();
        // The port is the last word of the first line: "listening on port 51234" gives 51234.
        port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
    }

    String endpoint(String path) {
        return "http://localhost:" + port + path;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
