/*
 * Runs the routing-mapping and user-store processors against real files under
 * packages/WmSAP/config in the working directory. Before each test, cbr.cnf is overwritten from
 * the /cbr.cnf classpath resource and every SAPUserStore alias is removed, so no test sees another
 * test's edits. Routing results are checked by decoding cbr.cnf again, while user-store results
 * are checked by comparing SAPUsers.xml text or by reloading the store.
 */
package com.wm.adapter.sap.externalization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.wm.adapter.sap.mapping.UserExitService;
import com.wm.adapter.sap.util.SAPUserStore;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import host.PbeProvider;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The processors as host.Configurator joins them: properties under their type, the prefix cut off. */
class ConfigurationProcessorsTest {

    /**
     * Relative paths resolve against the working directory, which therefore plays the server home;
     * the folder agrees with Constants.WMSAP_DIR_CONFIG.
     */
    private static final Path CBR = Path.of("packages/WmSAP/config/cbr.cnf");
    private static final Path USERS = Path.of("packages/WmSAP/config/SAPUsers.xml");

    private final RoutingMappingConfigurationProcessor routing = new RoutingMappingConfigurationProcessor();
    private final SAPUserStoreConfigurationProcessor users = new SAPUserStoreConfigurationProcessor();

    static {
        // Security.addProvider returns -1 and adds nothing when a provider of that name is already
        // installed, so SAPUserStoreTest registering the same two in one JVM changes nothing.
        Security.addProvider(PbeProvider.IAIK);
        Security.addProvider(PbeProvider.ENTRUST);
    }

    @BeforeEach
    void freshConfig() throws Exception {
        Files.createDirectories(CBR.getParent());
        try (InputStream in = getClass().getResourceAsStream("/cbr.cnf")) {
            // REPLACE_EXISTING is needed because earlier tests rewrite or delete cbr.cnf; a
            // missing resource gives null here and Files.copy then throws NullPointerException.
            Files.copy(in, CBR, StandardCopyOption.REPLACE_EXISTING);
        }
        // An empty store lets the template test expect exactly the one alias it adds.
        for (SAPUserStore.SAPUser user : SAPUserStore.listEntries()) {
            SAPUserStore.remove(user.getAlias());
        }
    }

    /**
     * Takes keys and values alternately: props("a", "1", "b", "2") gives {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Properties props(String... keysAndValues) {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    /** The services of an IDoc type in cbr.cnf, as "service=active". */
    @SuppressWarnings("unchecked")
    private static List<String> services(String direction, String iDocType) throws Exception {
        // Decodes the file anew on each call, so it shows what was written to disk. A missing
        // direction record or IDoc type ends in a NullPointerException; the result keeps file
        // order, e.g. ["orders.inbound:route=true", "sample.sap.idoc.Mappings:orders=false"].
        IData config = new IDataXMLCoder().readFromFile(CBR.toFile());
        IData routingMapping = IDataUtil.getIData(config.getCursor(), direction);
        List<UserExitService> exits = (List<UserExitService>) IDataUtil.get(routingMapping.getCursor(), iDocType);
        return exits.stream().map(s -> s.getService() + "=" + s.isActive()).collect(Collectors.toList());
    }

    @Test
    void routingTemplateListsEveryIDocTypeWithRoutingServiceNamesMapped() throws Exception {
        // Each IDoc type becomes a "service" key and an "active" key under "direction.IDocType",
        // with active given as "yes".
        assertEquals(Map.of(
                "inbound.ORDERS05.service", "sample.sap.idoc.Mappings:orders",
                "inbound.ORDERS05.active", "yes",
                "outbound.ORDRSP.service", "sample.sap.idoc.Mappings:ordrsp",
                "outbound.ORDRSP.active", "yes"), routing.getTemplateProperties());

        // (?s) lets .*? span lines, and the lazy match stops at the first </array>, so only the
        // ORDERS05 list goes; the template then shows only ORDRSP, because it is built from the
        // file as it stands.
        Files.writeString(CBR, Files.readString(CBR).replaceAll("(?s)<array name=\"ORDERS05\">.*?</array>", ""));
        assertEquals(Map.of("outbound.ORDRSP.service", "sample.sap.idoc.Mappings:ordrsp", "outbound.ORDRSP.active", "yes"),
                routing.getTemplateProperties());
    }

    @Test
    void routingApplyActivatesAddsAndCreates() throws Exception {
        routing.process(props(
                "inbound.ORDERS05.service", "orders.inbound:route", "inbound.ORDERS05.active", "yes",
                "outbound.ORDRSP.service", "ordrsp.outbound:map", "outbound.ORDRSP.active", "no",
                "inbound.DESADV01.service", "desadv.inbound:route", "inbound.DESADV01.active", "yes"));

        // An active new service is expected first, with the previous one turned inactive; an
        // inactive one is expected after the existing active service; an unknown type gets a list
        // of its own.
        assertEquals(List.of("orders.inbound:route=true", "sample.sap.idoc.Mappings:orders=false"), services("inbound", "ORDERS05"));
        assertEquals(List.of("sample.sap.idoc.Mappings:ordrsp=true", "ordrsp.outbound:map=false"), services("outbound", "ORDRSP"));
        assertEquals(List.of("desadv.inbound:route=true"), services("inbound", "DESADV01"));
    }

    @Test
    void routingApplyLeavesTheFileAloneWhenNothingChanges() throws Exception {
        // The byte comparison fails if the processor rewrites cbr.cnf when the given service is
        // already the active one.
        byte[] before = Files.readAllBytes(CBR);
        routing.process(props("inbound.ORDERS05.service", "sample.sap.idoc.Mappings:orders", "inbound.ORDERS05.active", "yes"));
        assertEquals(new String(before), Files.readString(CBR));
    }

    @Test
    void routingApplyRejectsEmptyValuesAndAMissingFile() throws Exception {
        // An empty service and an absent active key are both expected to count as empty.
        assertEquals("Service Name cannot be empty for IDoc type: ORDERS05", assertThrows(DynamicVariablesException.class,
                () -> routing.process(props("inbound.ORDERS05.service", "", "inbound.ORDERS05.active", "yes"))).getMessage());
        assertEquals("Active value cannot be empty for IDoc type: ORDRSP", assertThrows(DynamicVariablesException.class,
                () -> routing.process(props("outbound.ORDRSP.service", "x:y"))).getMessage());

        Files.delete(CBR);
        assertEquals("Configuration file " + CBR.toAbsolutePath() + " not found.", assertThrows(DynamicVariablesException.class,
                () -> routing.process(props("inbound.ORDERS05.active", "yes"))).getMessage());
    }

    @Test
    void userStoreTemplateListsEveryAliasWithItsPasswordHidden() throws Exception {
        SAPUserStore.add("ERP", "erpuser", "erppass");
        assertEquals(Map.of("ERP.userName", "erpuser", "ERP.userPassword", "*****"), users.getTemplateProperties());
    }

    @Test
    void userStoreApplyAddsUpdatesAndLeavesUnchangedUsersAlone() throws Exception {
        // Giving the stored values again must leave SAPUsers.xml text unchanged.
        SAPUserStore.add("QA", "qauser", "qapass");
        SAPUserStore.add("DEV", "devuser", "devpass");
        String savedBefore = Files.readString(USERS);
        users.process(props("DEV.userName", "devuser", "DEV.userPassword", "devpass",
                "QA.userName", "qauser", "QA.userPassword", "qapass"));
        assertEquals(savedBefore, Files.readString(USERS));

        // ERP is new, with $env{PATH} as name and an "{AES}" password; QA changes only its name;
        // DEV is absent and must keep its values.
        users.process(props("ERP.userName", "$env{PATH}", "ERP.userPassword", "{AES}03nWHY61giqu2vSBaOnYIw==",
                "QA.userName", "qa2", "QA.userPassword", "qapass"));
        // Reloading makes the checks read what was saved; the test expects PATH substituted and
        // the password stored as "secret".
        SAPUserStore.load();
        assertEquals(System.getenv("PATH"), SAPUserStore.get("ERP").getName());
        assertEquals("secret", SAPUserStore.get("ERP").getPassword());
        assertEquals("qa2", SAPUserStore.get("QA").getName());
        assertEquals("devpass", SAPUserStore.get("DEV").getPassword());
    }

    @Test
    void userStoreApplyRejectsEmptyValues() {
        // A key such as ".userName" yields an empty alias.
        assertEquals("SAPUserStore cannnot be updated: SAP User Alias cannot be null or empty.", assertThrows(DynamicVariablesException.class,
                () -> users.process(props(".userName", "u", ".userPassword", "p"))).getMessage());
        assertEquals("SAPUserStore cannnot be updated: SAP User Name cannot be empty for User Alias: ERP", assertThrows(DynamicVariablesException.class,
                () -> users.process(props("ERP.userName", "", "ERP.userPassword", "p"))).getMessage());
        assertEquals("SAPUserStore cannnot be updated: SAP User Password cannot be empty for User Alias: ERP", assertThrows(DynamicVariablesException.class,
                () -> users.process(props("ERP.userName", "u", "ERP.userPassword", ""))).getMessage());
    }
}
