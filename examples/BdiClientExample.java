/*
 * The library's example: posts a JSON body and a JSON file to the BDI service, reads them back and prints
 * each answer. The README says how to run it against the BDI service stand-in in stubs/.
 */
import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

import com.hp.indi.bdi.client.BdiClient;
import com.hp.indi.bdi.client.BdiClientFactory;
import com.hp.indi.bdi.client.BdiProxyConfiguration;

public class BdiClientExample {

    private static final String DATA_TYPE = "printer-usage";
    private static final String PRODUCT = "example";
    private static final long TENANT_ID = 1;
    private static final String WORKSPACE = "default";

    public static void main(String[] args) throws Exception {
        // Three arguments reach the service directly, five add a proxy host and port, and seven
        // add proxy credentials; any other count prints usage and exits with status 2.
        if (args.length != 3 && args.length != 5 && args.length != 7) {
            System.err.println("usage: BdiClientExample HOST PORT FILE [PROXY_HOST PROXY_PORT [USER PASSWORD]]");
            System.exit(2);
        }
        File file = new File(args[2]);
        String bodyId = "body";
        // The file is posted under its own name, for example usage.json, and the reads below ask
        // for these same ids.
        String fileId = file.getName();

        // With five arguments the proxy user and password stay null; a non-numeric proxy port
        // makes Integer.parseInt throw before any request is sent.
        try (BdiClient client = args.length == 3 ? BdiClientFactory.getBdiClient(args[0], args[1])
                : BdiClientFactory.getBdiClient(args[0], args[1], new BdiProxyConfiguration(args[3],
                        Integer.parseInt(args[4]), args.length == 7 ? args[5] : null, args.length == 7 ? args[6] : null))) {
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, bodyId,
                    new JSONObject().put("city", "東京").put("pages", 42));
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, fileId, file);

            // Reads the file's documents from index 0, at most 10 of them, with no search string.
            System.out.println("getData: " + client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, fileId, 0, 10, null));
            System.out.println("getResult: " + client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, bodyId));
            System.out.println("getBulkResult: " + client.getBulkResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE,
                    Arrays.asList(bodyId, fileId)));
        }
    }
}
