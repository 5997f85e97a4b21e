/*
 * Stand-in for the platform host: calls a service of this module as the current user and prints
 * the result as JSON.
 *   [--data FILE] [--user ID] SERVICE METHOD 'JSON'
 *   [--data FILE] job NUMBER        (runs a stored scheduler job, as the scheduler would)
 * --data drops and recreates the tables, then runs the SQL file; --user sets the current user
 * (default 1). The database is the file target/rundb unless -Dkd.db.url says otherwise.
 */
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.context.RequestContext;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] argv) throws Exception {
        if (System.getProperty(Database.URL_PROPERTY) == null) {
            System.setProperty(Database.URL_PROPERTY, "jdbc:h2:file:./target/rundb");
        }
        long userId = 1L;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            if ("--data".equals(argv[i])) {
                Database.reset(Files.readString(Path.of(argv[++i]), StandardCharsets.UTF_8));
            } else if ("--user".equals(argv[i])) {
                userId = Long.parseLong(argv[++i]);
            } else {
                args.add(argv[i]);
            }
        }
        RequestContext.get().setCurrUserId(userId);
        ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
                .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        if (args.size() == 2 && "job".equals(args.get(0))) {
            System.out.println(JobDispatcherProxy.runJob(args.get(1)) ? "job " + args.get(1) + " ran" : "no job " + args.get(1));
            return;
        }
        if (args.size() < 2) {
            System.err.println("usage: [--data FILE] [--user ID] SERVICE METHOD 'JSON' | job NUMBER");
            System.exit(2);
        }
        Object params = args.size() > 2 ? json.readValue(args.get(2), Object.class) : new HashMap<>();
        try {
            Object result = DispatchServiceHelper.invokeBizService("mmc", "pom", args.get(0), args.get(1), params);
            System.out.println(json.writeValueAsString(result));
        } catch (KDBizException e) {
            System.out.println("KDBizException " + e.getErrorCode().getCode() + ": " + e.getMessage());
            System.exit(1);
        } catch (RuntimeException e) {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
