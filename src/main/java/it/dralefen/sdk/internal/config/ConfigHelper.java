package it.dralefen.sdk.internal.config;

import android.text.TextUtils;

import it.dralefen.sdk.internal.MappingSpec;
import it.dralefen.sdk.internal.Workflow;

import java.util.Map;

/**
 * Retrieves information from the client's Config object
 */
public class ConfigHelper {

    /**
     * Required collaborator. The assert only runs when assertions are enabled.
     */
    private final ConfigManager configManager;

    public ConfigHelper(ConfigManager configManager) {
        assert configManager != null;
        this.configManager = configManager;
    }

    /**
     * Gets the MappingSpec associated with the mappingId
     *
     * @param mappingId The id to query
     * @return The MappingSpec associated with the mappingId or null
     */
    public MappingSpec getMappingSpecFromMappingId(String mappingId) {
        if (TextUtils.isEmpty(mappingId)) {
            return null;
        }

        MappingSpec mappingSpec = null;
        // The config is read on every call, so results follow whatever config the manager holds at
        // call time. A missing config or mapping map gives null rather than an exception.
        Config config = configManager.getConfig();
        if (config != null) {
            Map<String, MappingSpec> mappingSpecsMap = config.getMappingSpecs();
            if (mappingSpecsMap != null) {
                mappingSpec = mappingSpecsMap.get(mappingId);
            }
        }

        return mappingSpec;
    }

    /**
     * Gets the websocket endpoint of a workflow via its workflowId.
     *
     * @param workflowId The workflowId to query
     * @return The websocket endpoint associated with the workflow or null
     * @see Workflow#getEndpoints()
     */
    public String getWorkflowEndpointFromWorkflowId(String workflowId) {
        String endpoint = null;
        Workflow workflow;

        // An empty id, or a missing config, workflow map, workflow or endpoints map, each yields
        // null.
        if (!TextUtils.isEmpty(workflowId) && configManager != null) {
            Config config = configManager.getConfig();
            if (config != null) {
                Map<String, Workflow> workflowMap = config.getWorkflows();
                if (workflowMap != null) {
                    workflow = workflowMap.get(workflowId);
                    if (workflow != null) {
                        Map<String, String> endpoints = workflow.getEndpoints();
                        if (endpoints != null) {
                            // Only the "ws" entry is read. Other endpoint kinds stored on the
                            // workflow are ignored here.
                            endpoint = endpoints.get("ws");
                        }
                    }
                }
            }
        }
        return endpoint;
    }

    /**
     * Gets the workflowId associated with the lens.
     *
     * @param lensId The lensId to query
     * @return The workflow associated with the lensId
     */
    public String getWorkflowIdFromLensId(String lensId) {
        String workflowId = null;

        if (!TextUtils.isEmpty(lensId) && configManager != null) {
            Config config = configManager.getConfig();
            if (config != null) {
                Map<String, LensSpec> lensSpecMap = config.getLensSpecs();
                if (lensSpecMap != null) {
                    LensSpec lensSpec = lensSpecMap.get(lensId);
                    if (lensSpec != null) {
                        // The returned id can be passed to getWorkflowEndpointFromWorkflowId.
                        workflowId = lensSpec.getWorkflow();
                    }
                }
            }
        }

        return workflowId;
    }

    /**
     * Gets the workflowId associated with the workflow name.
     *
     * @param workflowName The workflow name to query
     * @return The workflowId associated with the name
     */
    public String getWorkflowIdFromName(String workflowName) {
        String workflowId = null;

        if (!TextUtils.isEmpty(workflowName) && configManager != null) {
            Config config = configManager.getConfig();
            if (config != null) {
                Map<String, Workflow> workflowMap = config.getWorkflows();
                if (workflowMap != null) {
                    // Linear scan over all workflows. The match is exact and case-sensitive, and
                    // the first match wins, so with duplicate names the result depends on the
                    // map's iteration order.
                    for (Workflow workflow : workflowMap.values()) {
                        if (workflow.getName().equals(workflowName)) {
                            // Returns the id held by the workflow itself, not the map key it was
                            // found under.
                            workflowId = workflow.getId();
                            break;
                        }
                    }
                }
            }
        }

        return workflowId;
    }

    /**
     * Checks if a lensId is valid.
     *
     * @param lensId The lensId to query
     * @return True if the lensId is registered in {@link #configManager}
     */
    public boolean isValidLensId(String lensId) {
        // Starts true. Each missing link in the chain turns it false: empty id, no config, no lens
        // map, or no entry. Only an id present in the lens spec map stays true.
        boolean isValid = true;

        if (TextUtils.isEmpty(lensId) || configManager == null) {
            isValid = false;
        }
        else {
            Config config = configManager.getConfig();
            if (config == null) {
                isValid = false;
            }
            else {
                Map<String, LensSpec> lensSpecMap = config.getLensSpecs();
                if (lensSpecMap == null) {
                    isValid = false;
                }
                else {
                    LensSpec lensSpec = lensSpecMap.get(lensId);
                    if (lensSpec == null) {
                        isValid = false;
                    }
                }
            }
        }

        return isValid;
    }
}
