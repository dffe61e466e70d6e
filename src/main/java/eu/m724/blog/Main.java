/*
 * Command-line entry point that parses options with Apache Commons CLI and configures a
 * BlogBuilder for the working directory given as the first positional argument. It then prepares
 * the output directory, builds the site and reports the elapsed time. With --server it serves the
 * output over HTTP and, unless --no-browser is given, opens a browser on it.
 */
package eu.m724.blog;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
    public static void main(String[] args) throws IOException {
        System.out.println("Hello world!");
        CommandLine commandLine = getCommandLine(args);
        if (commandLine == null) {
            // help was shown, exit (code 2 indicates input error, 1 code is
            // generic error and code 0 indicates success)
            System.exit(2);
        }

        // Leaves only the positional arguments. getCommandLine has already ensured there is at
        // least one, so args[0] is the working directory and any further ones are ignored.
        args = commandLine.getArgs(); // remove parsed args

        // get options
        Path workingDirectory = Path.of(args[0]);
        // These defaults match the ones set by the BlogBuilder constructor, both relative to the
        // working directory.
        Path templateDirectory = Path.of(commandLine.getOptionValue("template-dir", workingDirectory.resolve("template").toString()));
        Path outputDirectory = Path.of(commandLine.getOptionValue("output-dir", workingDirectory.resolve("generated_out").toString()));
        boolean force = commandLine.hasOption("force");
        boolean startServer = commandLine.hasOption("server");
        boolean openBrowser = !commandLine.hasOption("no-browser");
        // Serving always renders drafts, even without --draft.
        boolean renderDrafts = commandLine.hasOption("draft") || startServer;

        // build blog
        long start = System.nanoTime();
        BlogBuilder builder = BlogBuilder.fromPath(workingDirectory)
                .templateDirectory(templateDirectory)
                .outputDirectory(outputDirectory)
                .renderDrafts(renderDrafts);
        builder.mkdirs(force);
        builder.build();
        long end = System.nanoTime();
        // Nanoseconds are divided by one million to give milliseconds, so 12,345,678 ns prints as
        // 12.35 ms.
        System.out.printf("Exported to %s (%.2f ms)\n", outputDirectory, (end-start)/1_000_000.0);

        if (startServer) {
            Server server = new Server(outputDirectory);
            server.start();
            if (openBrowser) {
                server.openBrowser();
            }
        }
    }

    /**
     * Parses command line arguments into CommandLine object.
     *
     * @param args System command line arguments
     *
     * @return Parsed command line, or null if help was shown
     */
    private static CommandLine getCommandLine(String[] args) {
        Options options = new Options()
                .addOption("h", "help",         false, "Show help")
                .addOption("f", "force",        false, "Overwrite current build")
                .addOption("t", "template-dir",  true, "Template directory. Default: working directory/template")
                .addOption("o", "output-dir",    true, "Output directory. Default: working directory/generated_out")
                .addOption("s", "server",       false, "Run webserver. Default: no")
                .addOption(    "no-browser",    false, "Do NOT open browser on server start")
                .addOption("d", "draft",        false, "Render drafts. Default: only with server");

        try {
            // Asking for help and omitting the working directory are both turned into a
            // ParseException, so all three cases share the catch block. That block prints the
            // message followed by the usage text and returns null.
            CommandLine commandLine = new DefaultParser().parse(options, args);

            if (commandLine.hasOption("help")) {
                throw new ParseException("Showing help");
            }

            if (commandLine.getArgs().length == 0) {
                throw new ParseException("Missing required argument: WORKDIR");
            }

            return commandLine;
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp("blog-software-java [OPTION]... [WORKDIR]", options);
            return null;
        }
    }
}
