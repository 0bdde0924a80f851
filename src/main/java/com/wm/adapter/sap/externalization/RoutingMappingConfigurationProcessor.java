/*
 * Exposes the inbound routing and outbound mapping entries of the WmSAP package's cbr.cnf file as
 * dynamic-variable properties, and applies changed values back into that file's IData.
 * getTemplateProperties decodes the file and flattens each IDoc type's user exit services into
 * keys of the form direction.idocType.service and direction.idocType.active. process checks that
 * the file exists and passes it to the inherited processIDataXML. The processVariables override
 * groups incoming properties by direction and then by IDoc type, and updates the UserExitService
 * vectors, deactivating the other services of a type whenever one is set to yes.
 */
package com.wm.adapter.sap.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariable;
import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.softwareag.is.dynamicvariables.resources.DynamicVariablesMsgBundle;
import com.wm.adapter.sap.mapping.UserExitService;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.pkg.art.externalization.AdapterConfigurationProcessor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class RoutingMappingConfigurationProcessor extends AdapterConfigurationProcessor {

    private static final String WMSAP_PACKAGE_NAME = "WmSAP";
    private static final String ROUTING_MAPPING_CONFIG_FILE_PATH = "/config/cbr.cnf";
    private static final String DOT = ".";
    private static final String ROUTING_MAPPING_CONFIG_TYPE = "RoutingMapping";
    private static final String ROUTING_MAPPING_INBOUND = "inbound";
    private static final String ROUTING_MAPPING_OUTBOUND = "outbound";
    private static final String ROUTING_MAPPING_SERVICE = "service";
    private static final String ROUTING_MAPPING_ACTIVE = "active";
    private static final String ACTIVE_YES = "yes";
    private static final String ACTIVE_NO = "no";
    private static final String ROUTING_MAPPING_CONFIG_FILE_MISSING_ERROR_MESSAGE = "Please make sure that cbr.cnf is present in WmSAP/config directory.";
    private static final String ROUTING_MAPPING_SERVICE_EMPTY_ERROR_MESSAGE = "Service Name cannot be empty for IDoc type: ";
    private static final String ROUTING_MAPPING_ACTIVE_EMPTY_ERROR_MESSAGE = "Active value cannot be empty for IDoc type: ";

    /**
     * Method returns configuration type that needs to be processed by configurator.
     */
    @Override
    public String getType() {
        return ROUTING_MAPPING_CONFIG_TYPE;
    }

    /**
     * Method returns all the configuration properties that needs to be parameterized with values
     * from variable substitution.
     */
    @Override
    public Properties getTemplateProperties() {
        Properties p = new Properties();

        try {
            // The file is resolved under the WmSAP package directory; if it is absent, no
            // exception is raised and an empty Properties object is returned.
            File configFile = new File(Server.getResources().getPackageDir(WMSAP_PACKAGE_NAME), ROUTING_MAPPING_CONFIG_FILE_PATH);

            if (configFile.exists()) {
                IData configIData = IDataFactory.create();
                IDataXMLCoder coder = new IDataXMLCoder();
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    configIData = coder.decode(fis);
                }

                IDataCursor cursor = configIData.getCursor();
                // If either lookup yields null, populateRoutingMappingProperties throws on
                // getCursor and the catch below ends the scan.
                IData inboundRouting = IDataUtil.getIData(cursor, ROUTING_MAPPING_INBOUND);

                populateRoutingMappingProperties(ROUTING_MAPPING_INBOUND, inboundRouting, p);

                IData outboundMapping = IDataUtil.getIData(cursor, ROUTING_MAPPING_OUTBOUND);

                populateRoutingMappingProperties(ROUTING_MAPPING_OUTBOUND, outboundMapping, p);

                cursor.destroy();
            }
        } catch (Exception e) {
            // Any failure, including decoding or casting errors, is only logged; properties
            // already collected are still returned, for example the inbound ones when the outbound
            // scan fails.
            DynamicVariablesLogger.logError(DynamicVariablesMsgBundle.DEBUG_MSG, e.getMessage());
        }

        return p;
    }

    /**
     * Populates the properties with the service and active values of every IDoc type
     * in the given routing or mapping IData.
     */
    private void populateRoutingMappingProperties(String type, IData routingMapping, Properties p) {
        // The cursor is walked with first, then next while hasMoreData is true, so every key is
        // visited once; an empty IData returns at once with no properties added.
        IDataCursor cursor = routingMapping.getCursor();
        if (!cursor.first()) {
            cursor.destroy();
            return;
        }

        while (true) {
            String iDocType = cursor.getKey();
            // Each value must be a Vector of UserExitService; any other type raises
            // ClassCastException, which reaches the catch in getTemplateProperties.
            Vector<UserExitService> userExitServices = (Vector<UserExitService>) cursor.getValue();

            for (UserExitService service : userExitServices) {
                // For type inbound and IDoc type T1 this sets inbound.T1.service and
                // inbound.T1.active to yes or no. When a vector holds several services, each pass
                // overwrites the same two keys, so the last service in the vector supplies the
                // values.
                p.setProperty(type + DOT + iDocType + DOT + ROUTING_MAPPING_SERVICE, service.getService());
                p.setProperty(type + DOT + iDocType + DOT + ROUTING_MAPPING_ACTIVE, service.isActive() ? ACTIVE_YES : ACTIVE_NO);
            }

            if (!cursor.hasMoreData()) {
                cursor.destroy();
                break;
            }

            cursor.next();
        }
    }

    /**
     * Method processes the configuration from the create asset and environment attributes and configures those into registered components.
     */
    @Override
    public void process(Properties p) throws DynamicVariablesException {
        // A missing file is both logged and thrown as a DynamicVariablesException carrying its
        // absolute path, unlike getTemplateProperties, which returns empty properties.
        File f = new File(Server.getResources().getPackageDir(WMSAP_PACKAGE_NAME), ROUTING_MAPPING_CONFIG_FILE_PATH);

        if (!f.exists()) {
            DynamicVariablesLogger.logError(DynamicVariablesMsgBundle.DEBUG_MSG, ROUTING_MAPPING_CONFIG_FILE_MISSING_ERROR_MESSAGE);
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(DynamicVariablesMsgBundle.CFG_FILE_NOT_FOUND, new Object[] {f.getAbsolutePath()}));
        }

        super.processIDataXML(f, p);
    }

    /**
     * Method processes and returns variables in the IData objects.
     */
    @Override
    protected boolean processVariables(IData data, Properties dynamicProperties, String fileName) throws DynamicVariablesException {

        boolean routingModified = false;
        boolean mappingModified = false;

        IDataCursor cursor = data.getCursor();

        IData inboundRouting = IDataUtil.getIData(cursor, ROUTING_MAPPING_INBOUND);
        IData outboundMapping = IDataUtil.getIData(cursor, ROUTING_MAPPING_OUTBOUND);

        // The groups named inbound and outbound are taken here and each is grouped again by IDoc
        // type in processIDocServiceVariables, matching the direction.idocType.field keys built by
        // getTemplateProperties.
        Map<String, Properties> routingmappingMap = DynamicVariablesHelper.groupProperties(dynamicProperties);
        Properties routingProps = routingmappingMap.get(ROUTING_MAPPING_INBOUND);
        Properties mappingProps = routingmappingMap.get(ROUTING_MAPPING_OUTBOUND);

        // Both directions are always processed, even when the first reports a change, and the
        // result is the OR of the two; a direction with no properties returns false.
        routingModified = processIDocServiceVariables(routingProps, inboundRouting);
        mappingModified = processIDocServiceVariables(mappingProps, outboundMapping);

        cursor.destroy();

        return (routingModified || mappingModified);
    }

    /**
     * Applies the service and active values per IDoc type to the user exit services in the IData.
     *
     * @return true if any user exit service was added or changed
     */
    private boolean processIDocServiceVariables(Properties props, IData idata) throws DynamicVariablesException {
        boolean modified = false;

        if (props != null) {

            // Each group key is an IDoc type whose Properties hold the service and active fields;
            // null or empty keys are skipped below.
            Map<String, Properties> iDocServiceMap = DynamicVariablesHelper.groupProperties(props);
            Set<String> iDocTypes = iDocServiceMap.keySet();

            for (String iDocType : iDocTypes) {

                if (iDocType != null && !iDocType.isEmpty()) {

                    IDataCursor cursor = idata.getCursor();
                    // A null result means no services are registered yet for this IDoc type, which
                    // is handled further down by creating a new vector.
                    Vector<UserExitService> userExitServices = (Vector<UserExitService>) IDataUtil.get(cursor, iDocType);

                    Properties serviceProps = iDocServiceMap.get(iDocType);

                    if (serviceProps == null) {
                        cursor.destroy();
                        continue;
                    }

                    // Missing service or active fields are passed to processVariable as an empty
                    // string; an empty resolved value then throws, naming the IDoc type, before
                    // anything is changed for this type.
                    DynamicVariable serviceNameVariable = processVariable(serviceProps.getProperty(ROUTING_MAPPING_SERVICE, ""));

                    String serviceName = serviceNameVariable.getValue();

                    DynamicVariable activeVariable = processVariable(serviceProps.getProperty(ROUTING_MAPPING_ACTIVE, ""));

                    String active = activeVariable.getValue();

                    if (serviceName != null && serviceName.isEmpty())
                        throw new DynamicVariablesException(ROUTING_MAPPING_SERVICE_EMPTY_ERROR_MESSAGE + iDocType);

                    if (active != null && active.isEmpty())
                        throw new DynamicVariablesException(ROUTING_MAPPING_ACTIVE_EMPTY_ERROR_MESSAGE + iDocType);

                    if (userExitServices != null) {
                        // If the service exists in the existing service vector just modify it.
                        int index = -1;
                        // Services are matched by exact name and the first match is used.
                        for (int i = 0, size = userExitServices.size(); i < size; i++) {
                            String existingServiceName = userExitServices.get(i).getService();
                            if (serviceName.equals(existingServiceName)) {
                                index = i;
                                break;
                            }
                        }

                        if (index != -1) {
                            UserExitService existingService = userExitServices.elementAt(index);

                            // When the name and the yes or no value already match, the vector is
                            // left as is and is not put back.
                            if (existingService.getService().equals(serviceName) && active.equals(existingService.isActive() ? ACTIVE_YES : ACTIVE_NO)) {
                                cursor.destroy();
                                continue;
                            } else if (!active.equals(existingService.isActive() ? ACTIVE_YES : ACTIVE_NO)) {
                                // Example: with vector [A yes, B no], setting B to yes deactivates
                                // A and then activates B, giving [A no, B yes]; setting A to no
                                // instead changes only A.
                                if (ACTIVE_YES.equals(active)) {
                                    deactivateAllUserExitServices(userExitServices);
                                }

                                existingService.setActive(active.equals(ACTIVE_YES));
                                modified = true;
                            }
                        } else {
                            // Add new exit if does not already exist
                            UserExitService newService = new UserExitService(serviceName, active.equals(ACTIVE_YES));

                            // A new service set to yes deactivates all existing services first, so
                            // it is the only active one; a new service set to no is appended
                            // without touching the others.
                            if (ACTIVE_YES.equals(active)) {
                                deactivateAllUserExitServices(userExitServices);
                            }
                            userExitServices.addElement(newService);
                            modified = true;
                        }

                    } else {
                        // Else service exit does not exist ==> create a new service exit vector.
                        userExitServices = new Vector<UserExitService>();
                        UserExitService newService = new UserExitService(serviceName, active.equals(ACTIVE_YES));
                        userExitServices.addElement(newService);
                        modified = true;
                    }

                    // Putting the vector back stores a newly created vector under the IDoc type;
                    // for an existing vector it writes the same object again.
                    IDataUtil.put(cursor, iDocType, userExitServices);
                    cursor.destroy();
                }
            }
        }
        return modified;
    }

    /**
     * Sets every user exit service in the vector to inactive.
     */
    private void deactivateAllUserExitServices(Vector<UserExitService> userExitServices) {
        // Called before activating one service, so that after a yes value that service is the only
        // active one of its IDoc type.
        for (UserExitService service : userExitServices) {
            service.setActive(false);
        }
    }
}
