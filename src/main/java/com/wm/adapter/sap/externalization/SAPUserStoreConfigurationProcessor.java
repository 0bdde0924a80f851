/*
 * Exposes the entries of the SAP user store as dynamic-variable properties and writes substituted
 * values back into the store. getTemplateProperties loads the store and emits alias.userName and
 * alias.userPassword keys for each user, with a fixed placeholder in place of the password.
 * process loads the store, groups the incoming properties by alias and calls updateSAPUserStore
 * for each alias. That method resolves the variables, decrypts the password when it is encrypted,
 * and adds the entry or updates it only when a value differs.
 */
package com.wm.adapter.sap.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariable;
import com.softwareag.is.dynamicvariables.DynamicVariablesEncryptor;
import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.softwareag.is.dynamicvariables.resources.DynamicVariablesMsgBundle;
import com.wm.adapter.sap.util.SAPUserStore;
import com.wm.pkg.art.externalization.AdapterConfigurationProcessor;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SAPUserStoreConfigurationProcessor extends AdapterConfigurationProcessor {

    private static final String SAP_USERSTORE_CONFIG_TYPE = "SAPUserStore";
    private static final String DOT = ".";
    private static final String SAPUSER_USERNAME = "userName";
    private static final String SAPUSER_USER_PASSWORD = "userPassword";
    private static final String SAPUSER_ALIAS_EMPTY_ERROR_MESSAGE = "SAP User Alias cannot be null or empty.";
    private static final String SAPUSER_STORE_UPDATE_ERROR_MESSAGE = "SAPUserStore cannnot be updated: ";
    private static final String SAPUSER_USERNAME_EMPTY_ERROR_MESSAGE = "SAP User Name cannot be empty for User Alias: ";
    private static final String SAPUSER_USERPASSWORD_EMPTY_ERROR_MESSAGE = "SAP User Password cannot be empty for User Alias: ";

    /**
     * Method returns configuration type that needs to be processed by configurator.
     */
    @Override
    public String getType() {
        return SAP_USERSTORE_CONFIG_TYPE;
    }

    /**
     * Method returns all the configuration properties that needs to be parameterized with values
     * from variable substitution.
     */
    @Override
    public Properties getTemplateProperties() {
        Properties p = new Properties();

        try {
            SAPUserStore.load();

            SAPUserStore.SAPUser[] sapUsers = SAPUserStore.listEntries();

            for (SAPUserStore.SAPUser user : sapUsers) {
                p.setProperty(user.getAlias() + DOT + SAPUSER_USERNAME, user.getName());
                // The stored password is not exported; every alias gets the same literal
                // placeholder.
                p.setProperty(user.getAlias() + DOT + SAPUSER_USER_PASSWORD, "*****");
            }
        } catch (Exception e) {
            // Load or listing failures are only logged, and whatever properties were set before
            // the failure are returned.
            DynamicVariablesLogger.logError(DynamicVariablesMsgBundle.DEBUG_MSG, e.getMessage());
        }

        return p;
    }

    /**
     * Method processes the configuration from the create asset and environment attributes and configures those into registered components.
     */
    public void process(Properties p) throws DynamicVariablesException {

        // Grouping yields one Properties per alias, read through the userName and userPassword
        // fields, matching the alias.field keys produced by getTemplateProperties.
        Map<String, Properties> sapUsersMap = DynamicVariablesHelper.groupProperties(p);
        Set<String> sapUserAliases = sapUsersMap.keySet();

        try {
            SAPUserStore.load();

            for (String userAlias : sapUserAliases) {
                if (userAlias == null || userAlias.isEmpty())
                    throw new DynamicVariablesException(SAPUSER_ALIAS_EMPTY_ERROR_MESSAGE);

                Properties sapUserProps = sapUsersMap.get(userAlias);

                updateSAPUserStore(userAlias, sapUserProps);
            }
        } catch (Exception e) {
            // Every failure, including the validation exceptions thrown here and in
            // updateSAPUserStore, is rethrown as a new DynamicVariablesException with a prefixed
            // message, so the original exception type is not passed on; aliases handled before the
            // failure have already been sent to the store.
            throw new DynamicVariablesException(SAPUSER_STORE_UPDATE_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * Takes an individual set of SAP User props and creates or updates the SAP User entry from the props.
     */
    private void updateSAPUserStore(String userAlias, Properties userProps) throws Exception {

        if (userProps == null)
            return;

        // processVariable resolves the raw value; an empty resolved name or password then throws
        // with the alias in the message.
        DynamicVariable userNameVariable = processVariable(userProps.getProperty(SAPUSER_USERNAME));
        String userName = userNameVariable.getValue();

        DynamicVariable userPasswordVariable = processVariable(userProps.getProperty(SAPUSER_USER_PASSWORD));
        String userPassword = decryptPassword(userPasswordVariable.getValue());

        if (userName != null && userName.isEmpty())
            throw new DynamicVariablesException(SAPUSER_USERNAME_EMPTY_ERROR_MESSAGE + userAlias);

        if (userPassword != null && userPassword.isEmpty())
            throw new DynamicVariablesException(SAPUSER_USERPASSWORD_EMPTY_ERROR_MESSAGE + userAlias);

        if (SAPUserStore.exists(userAlias)) {
            SAPUserStore.SAPUser user = SAPUserStore.get(userAlias);

            // The entry is rewritten only when the name or the decrypted password differs, so an
            // unchanged user causes no store write.
            if (!userName.equals(user.getName()) || !userPassword.equals(user.getPassword())) {
                SAPUserStore.put(userAlias, userName, userPassword);
            }
        } else {
            SAPUserStore.add(userAlias, userName, userPassword);
        }
    }

    /**
     * Method returns the decrypted password in plain text.
     */
    private String decryptPassword(String data) throws Exception {
        String password = "";
        DynamicVariablesEncryptor dynamicVariablesEncryptor = DynamicVariablesEncryptor.instance();
        // Values not recognized as encrypted are returned unchanged, so both plain and encrypted
        // passwords are accepted.
        if (dynamicVariablesEncryptor.isEncrypted(data)) {
            password = dynamicVariablesEncryptor.decryptData(data);
        } else {
            password = data;
        }
        return password;
    }
}
