package com.hp.indi.bdi.client;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The interface provides access to the BDI REST service.<br/>
 * For creating the BdiClient use the {@link BdiClientFactory#getBdiClient(String, String)} or
 *  {@link BdiClientFactory#getBdiClient(String, String, BdiProxyConfiguration)} methods
 */
public interface BdiClient extends Closeable {

    /**
     * Returns the BDI REST service result - Get report result.
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataId The unique data identifier for post.
     * @return The result documents.
     */
    String getResult(String dataType, String product, long tenantId, String workspace, String dataId);

    /**
     * Returns the BDI REST service result - Get bulk report result.
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataIdList List of posted data identifiers.
     * @return The result documents.
     */
    String getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> dataIdList);

    /**
     * Returns the BDI REST service result - Get BDI data (Raw data from the data-streams).
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataId The unique data identifier for post.
     * @param from From index to start the search from.
     * @param size Return only the size request documents.
     * @param searchString An optional string to search, in case that search by json and not query search.
     * @return The result documents.
     */
    String getData(String dataType, String product, long tenantId, String workspace, String dataId,
                   long from, long size, String searchString);

    /**
     * The BDI REST service data-in - posting JSON body (Send raw data to the BDI).
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataId The unique data identifier for post.
     * @param body The value to post.
     */
    void  post(String dataType, String product, long tenantId, String workspace,
               String dataId, JSONObject body);

    /**
     * The BDI REST service data-in - posting JSON body (Send raw data to the BDI).
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataId The unique data identifier for post.
     * @param body The value to post.
     * @param additionalQueryParams Additional parameters to be send in the request.
     */
    void post(String dataType, String product, long tenantId, String workspace,
              String dataId, JSONObject body, Map<String, String> additionalQueryParams);

    /**
     * The BDI REST service data-in - posting JSON file (Send raw data to the BDI).
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataId The unique data identifier for post.
     * @param file The file contains the content to post.
     */
    void post(String dataType, String product, long tenantId, String workspace,
              String dataId, File file);

    /**
     * The BDI REST service data-in - posting JSON file body (Send raw data to the BDI).
     * @param dataType The data type.
     * @param product The product name.
     * @param tenantId The unique tenant identifier.
     * @param workspace The workspace name.
     * @param dataId The unique data identifier for post.
     * @param file The file contains the content to post.
     * @param additionalQueryParams Additional parameters to be send in the request.
     */
    void post(String dataType, String product, long tenantId, String workspace,
              String dataId, File file, Map<String, String> additionalQueryParams);

}
