// Does Integration Server's part in externalizing the WmSAP adapter's configuration, and no more: installs the
// JCE providers as the server does at boot, then lists the processors' template properties or applies a
// properties file through them. Runs in the server home, the folder that holds packages/WmSAP/config/.
package host;

import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.wm.adapter.sap.externalization.RoutingMappingConfigurationProcessor;
import com.wm.adapter.sap.externalization.SAPUserStoreConfigurationProcessor;
import com.wm.pkg.art.externalization.AdapterConfigurationProcessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;
import java.util.TreeSet;

public final class Configurator {

    private Configurator() {
    }

    public static void main(String[] args) throws IOException {
        Security.addProvider(PbeProvider.IAIK);
        Security.addProvider(PbeProvider.ENTRUST);
        AdapterConfigurationProcessor[] processors = {new RoutingMappingConfigurationProcessor(), new SAPUserStoreConfigurationProcessor()};

        if (args.length == 1 && args[0].equals("template")) {
            TreeSet<String> lines = new TreeSet<>();
            for (AdapterConfigurationProcessor processor : processors) {
                processor.getTemplateProperties().forEach((key, value) -> lines.add(processor.getType() + "." + key + "=" + value));
            }
            lines.forEach(System.out::println);
        } else if (args.length == 2 && args[0].equals("apply")) {
            Properties all = new Properties();
            try (InputStream in = new FileInputStream(args[1])) {
                all.load(in);
            }
            boolean failed = false;
            for (AdapterConfigurationProcessor processor : processors) {
                String prefix = processor.getType() + ".";
                Properties own = new Properties();
                for (String key : all.stringPropertyNames()) {
                    if (key.startsWith(prefix)) {
                        own.setProperty(key.substring(prefix.length()), all.getProperty(key));
                    }
                }
                try {
                    if (!own.isEmpty()) {
                        processor.process(own);
                    }
                } catch (DynamicVariablesException e) {
                    System.out.println(e.getMessage());
                    failed = true;
                }
            }
            if (failed) {
                System.exit(1);
            }
        } else {
            System.err.println("usage: java host.Configurator template | apply FILE");
            System.exit(2);
        }
    }
}
