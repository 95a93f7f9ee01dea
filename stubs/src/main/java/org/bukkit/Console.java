// Stand-in for the Bukkit server API, which no registry here serves: the console, the start. It runs the stand-in
// server with the plug-in in the folder given (run/ by default) and turns each line of standard
// input into a host call; between lines it ticks 20 times a second. End of input or "stop" stops it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {
    private static final String USAGE = "Commands: join NAME [IP], quit NAME, chat NAME TEXT, cmd NAME /LINE, tab NAME /LINE, "
        + "move NAME X Y Z, interact NAME, click NAME SLOT, open NAME, respawn NAME, tp NAME WORLD, show NAME, wait SECONDS, stop";

    private Console() {
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        server.loadPlugin();
        server.print(USAGE);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    lines.add(line);
            } catch (IOException e) {
                server.print("Cannot read standard input: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null)
                server.tick(1);
            else if (line.trim().equals("stop"))
                break;
            else if (!line.isBlank())
                run(server, line);
        }
        server.stop();
        // OkHttp's threads would keep the process alive for a minute.
        System.exit(0);
    }

    private static void run(Server server, String line) {
        String[] words = line.trim().split(" +");
        String rest = words.length > 2 ? line.substring(line.indexOf(words[1], line.indexOf(words[0]) + words[0].length()) + words[1].length() + 1) : "";
        try {
            switch (words[0]) {
                case "join" -> server.join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "quit" -> server.quit(words[1]);
                case "chat" -> server.chat(words[1], rest);
                case "cmd" -> server.command(words[1], rest);
                case "tab" -> server.tab(words[1], rest);
                case "move" -> server.move(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "interact" -> server.interact(words[1]);
                case "click" -> server.click(words[1], Integer.parseInt(words[2]));
                case "open" -> server.open(words[1]);
                case "respawn" -> server.respawn(words[1]);
                case "tp" -> server.tp(words[1], words[2]);
                case "show" -> server.show(words[1]);
                case "wait" -> server.tick((int) (Double.parseDouble(words[1]) * 20));
                default -> server.print(USAGE);
            }
        } catch (RuntimeException e) {
            server.print("Bad line: " + line + " (" + e + ")");
            server.print(USAGE);
        }
    }
}
