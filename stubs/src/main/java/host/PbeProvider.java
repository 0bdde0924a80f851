// Stand-in for the JCE providers "IAIK" (SecretKeyFactory "PBE") and "Entrust" (Cipher "PbeWithMD5AndDES_CBC")
// that SAPUserStore asks for: each offers its one service and hands the work on to the JDK's own PBEWithMD5AndDES.
package host;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class PbeProvider extends Provider {

    public static final Provider IAIK = new PbeProvider("IAIK", "SecretKeyFactory", "PBE");
    public static final Provider ENTRUST = new PbeProvider("Entrust", "Cipher", "PbeWithMD5AndDES_CBC");

    private PbeProvider(String name, String type, String algorithm) {
        super(name, "1.0", "Stand-in: " + type + " " + algorithm + " through the JDK's PBEWithMD5AndDES");
        putService(new Service(this, type, algorithm, PbeProvider.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                return Security.getProvider("SunJCE").getService(type, "PBEWithMD5AndDES").newInstance(parameter);
            }
        });
    }
}
