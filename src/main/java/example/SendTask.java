package example;

import com.si.celery.Celery;
import com.si.celery.conf.Config;
import com.si.celery.task.result.AsyncResult;
import org.json.simple.JSONObject;

import java.util.HashMap;

/**
 * Sends one task by name to a Celery worker and prints its status and result, e.g.
 * {@code SendTask tasks.add 2 3} prints {@code SUCCESS 5}. The broker is the BROKER_URI
 * environment variable, amqp://guest:guest@localhost:5672 by default.
 */
public class SendTask {
    public static void main(String[] args) throws Exception {
        String brokerURI = System.getenv().getOrDefault("BROKER_URI", "amqp://guest:guest@localhost:5672");
        Object[] taskArgs = new Object[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            taskArgs[i - 1] = args[i].matches("-?\\d+") ? (Object) Long.valueOf(args[i]) : args[i];
        }
        Config config = Config.builder().broker(brokerURI).build();
        try (Celery celery = Celery.builder().conf(config).build()) {
            AsyncResult result = celery.sendTask(args[0], taskArgs, new HashMap<>()).get();
            JSONObject json = result.parsePayloadJson();
            System.out.println(json.get("status") + " " + result.getResult());
        }
        // The task's AMQP connection stays open, so end the program here.
        System.exit(0);
    }
}
