// Stand-in server: a plug-in's logger, printing `[<name>] LEVEL: message` through the server's sink.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Not registered with the LogManager, so a second server in the same JVM gets a fresh one. */
final class PluginLogger extends Logger {
    PluginLogger(String name, Output out) {
        super(name, null);
        setUseParentHandlers(false);
        setLevel(Level.ALL);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String text = r.getMessage();
                if (r.getParameters() != null && text != null && text.contains("{0")) {
                    text = java.text.MessageFormat.format(text, r.getParameters());
                }
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    text = text + "\n" + trace.toString().stripTrailing();
                }
                out.print("[" + name + "] " + r.getLevel().getName() + ": ", text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
