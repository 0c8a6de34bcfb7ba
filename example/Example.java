/*
 * Runs the SDK from the command line. It loads the engine library and initializes PCT from
 * PctParams, with metric and SLA callbacks that print what they get. It then sends one GET request
 * built from the first three arguments and one async DNS lookup for each further argument. A latch
 * counts these replies, and main waits on it for at most 30 seconds before returning.
 */
import com.midara.core.api.PctApi;
import com.midara.core.api.PctParams;
import com.midara.core.api.PctRequest;
import com.midara.core.task.TaskOptions;
import com.network.rdns.RdnsApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the SDK as an app would: java -cp target/classes example/Example.java HOST PORT PATH [DOMAIN...]
 */
public class Example {
    public static void main(String[] args) throws Exception {
        PctApi.loadSo(new File("target/libpct_engine.so").getAbsolutePath(), null);

        PctParams params = new PctParams.Builder()
                .appChannel("example")
                .networkType(PctApi.NetworkType.NON_MOBILE_NET)
                .seedPath("seeds")
                .bootDomains("boot.example")
                .trackerDomains("tracker.example")
                .seederProxyDomains("seeder.example")
                .build();
        // The SdkBuilder is not kept because its setters write into params, which is why it is
        // built before initialize.
        new PctParams.SdkBuilder(params)
                .workPath(Files.createTempDirectory("pct").toString())
                .asyncInitEngine(false)
                .metricCallBack((name, metric) -> System.out.println("metric " + name + " " + metric))
                .slaCallBack(sla -> System.out.println("sla " + sla));
        PctApi.initialize(params);
        System.out.println("engine " + PctApi.getVersion());

        // There is one count for the HTTP reply and one per domain: with args HOST PORT PATH
        // a.example b.example the count is 1 + 5 - 3 = 3.
        CountDownLatch done = new CountDownLatch(1 + args.length - 3);
        PctRequest request = new PctRequest()
                .option(TaskOptions.OPTION_HOST, args[0])
                .option(TaskOptions.OPTION_PORT, args[1])
                .option(TaskOptions.OPTION_CGI_PATH, args[2])
                .option(TaskOptions.OPTION_HTTP_METHOD, "GET");
        // Without a response type the reply arrives as a single piece, as PctApiTest checks, so
        // this callback counts down once.
        PctApi.httpRequest(request, (taskId, response, isEnd) -> {
            System.out.println("task " + taskId + " code " + response.getCode() + ":\n"
                    + new String(response.getData(), StandardCharsets.UTF_8));
            done.countDown();
        });
        for (int i = 3; i < args.length; i++) {
            RdnsApi.dnsGetHostByNameAsync(args[i], 5, (domain, entry) -> {
                System.out.println(entry);
                done.countDown();
            });
        }
        // Returns after 30 seconds even if some replies never arrive, since the result of await is
        // not checked.
        done.await(30, TimeUnit.SECONDS);
    }
}
