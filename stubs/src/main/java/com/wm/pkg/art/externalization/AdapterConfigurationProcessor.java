// Stand-in for the adapter runtime's (WmART) AdapterConfigurationProcessor: the base of the processors
// that Integration Server's configuration-variables framework calls to externalize an adapter's configuration.
package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariable;
import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AdapterConfigurationProcessor {

    private static final Pattern ENV = Pattern.compile("\\$env\\{([^}]*)\\}");

    public abstract String getType();

    public abstract Properties getTemplateProperties();

    public abstract void process(Properties p) throws DynamicVariablesException;

    /** Applies the properties to the IData read from fileName; true when it changed and must be written back. */
    protected boolean processVariables(IData data, Properties dynamicProperties, String fileName) throws DynamicVariablesException {
        return false;
    }

    protected void processIDataXML(File file, Properties p) throws DynamicVariablesException {
        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            IData data = coder.readFromFile(file);
            if (processVariables(data, p, file.getName())) {
                coder.writeToFile(file, data);
            }
        } catch (IOException e) {
            throw new DynamicVariablesException(e.toString());
        }
    }

    /** The value with each $env{NAME} replaced by that environment variable (empty when unset). */
    protected DynamicVariable processVariable(String value) {
        if (value == null) {
            return new DynamicVariable(null);
        }
        Matcher m = ENV.matcher(value);
        return new DynamicVariable(m.replaceAll(r -> Matcher.quoteReplacement(Objects.toString(System.getenv(r.group(1)), ""))));
    }
}
